package cn.torrotec.app.ui.compute

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import cn.torrotec.app.core.design.ADPillTone

// ═══════════════════════════════════════════════════════════════
// 数据类
// ═══════════════════════════════════════════════════════════════

internal data class QualityAnalysis(
    val passed: Boolean,
    val status: String,
    val tone: ADPillTone,
    val icon: ImageVector,
    val color: Color,
    val backgroundColor: Color,
    val title: String,
    val conclusion: String,
    val metrics: List<Pair<String, String>>,
    val issues: List<QualityIssue>,
    val advice: String
)

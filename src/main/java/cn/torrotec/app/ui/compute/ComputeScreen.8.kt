package cn.torrotec.app.ui.compute

import androidx.compose.ui.graphics.vector.ImageVector
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADPillTone
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.NetworkMethod
import kotlin.math.max

private fun buildQualityAnalysis(result: AdjustmentResult, scheme: AdjustmentScheme): QualityAnalysis {
    val leveling = result.method == NetworkMethod.Leveling
    val grade = if (leveling) {
        scheme.levelingGradeLabel
    } else {
        scheme.planarGradeLabel
    }
    val detection = if (leveling) {
        scheme.levelingDetectionSigma
    } else {
        scheme.expectedPriorUnitWeight
    }
    val planarLimit = planarRelativePrecisionLimit(scheme.planarGrade)
    // A denominator of 0 means no usable records, so it becomes null and raises the "no valid
    // statistics" warning below.
    val weakestPlanar = weakestRelativeDenominator(result).takeIf { it > 0 }
    val scaleError = result.networkSummary.maxScaleError.takeIf { it > 0.0 }
    // Clamping the divisor to 0.001 keeps a zero or negative reference from dividing by zero. For
    // example, 0.0 becomes 0.001, so postMu 2.0 gives a ratio of 2000.
    val sigmaRatio = result.networkSummary.postMu / max(detection, 0.001)
    val issues = mutableListOf<QualityIssue>()

    fun add(title: String, detail: String, icon: ImageVector, severity: QualitySeverity) {
        issues += QualityIssue(title, detail, icon, severity)
    }

    // A ratio above 1.20 warns and above 1.50 is danger. For example, postMu 3.3 against 2.0 gives
    // 1.65, which is danger.
    if (sigmaRatio > 1.20) {
        add(
            title = "单位权中误差偏大",
            detail = "后验单位权 ${"%.2f".format(result.networkSummary.postMu)}，验前/等级参考 ${"%.2f".format(detection)}，比值 ${"%.2f".format(sigmaRatio)}。",
            icon = ADIcons.scope,
            severity = if (sigmaRatio > 1.50) QualitySeverity.Danger else QualitySeverity.Warning,
        )
    }
    // Grades without a known limit skip both checks and show "自定义" as the reference.
    if (!leveling && planarLimit != null) {
        if (weakestPlanar == null) {
            add(
                title = "相对精度未形成有效统计",
                detail = "当前结果没有可用于等级判定的最弱边相对精度，建议检查观测边和点位误差输出。",
                icon = ADIcons.arrowForward,
                severity = QualitySeverity.Warning,
            )
        } else if (weakestPlanar < planarLimit) {
            add(
                title = "最弱相对精度未满足等级",
                detail = "当前最弱相对精度 1/$weakestPlanar，${grade} 参考要求不低于 1/$planarLimit。",
                icon = ADIcons.arrowForward,
                severity = QualitySeverity.Danger,
            )
        }
    }
    issues += closureDeviationIssues(result)
    val suspects = result.grossErrorRecords
    // Counts depend on exact level titles. When any highly suspect observation exists, only that
    // count is reported.
    val danger = suspects.count { it.level.title == "高度可疑" }
    val warning = suspects.count { it.level.title == "可疑" }
    if (danger > 0 || warning > 0) {
        add(
            title = if (danger > 0) "存在高度可疑观测" else "存在可疑观测",
            detail = if (danger > 0) {
                "粗差探测发现 $danger 条高度可疑观测，建议优先复核后重新平差。"
            } else {
                "粗差探测发现 $warning 条可疑观测，可结合残差和外业记录复核。"
            },
            icon = ADIcons.warning,
            severity = if (danger > 0) QualitySeverity.Danger else QualitySeverity.Warning,
        )
    }
    // The verdict is taken from all issues before they are truncated to five at the return.
    val hasDanger = issues.any { it.severity == QualitySeverity.Danger }
    val hasWarning = issues.any { it.severity == QualitySeverity.Warning }
    val verdictTone = when {
        hasDanger -> ADPillTone.Red
        hasWarning -> ADPillTone.Orange
        else -> ADPillTone.Green
    }
    val icon = when {
        hasDanger -> ADIcons.filledClose
        hasWarning -> ADIcons.warning
        else -> ADIcons.checkCircle
    }
    val accent = when {
        hasDanger -> ADColors.danger
        hasWarning -> ADColors.warning
        else -> ADColors.success
    }
    val bg = when {
        hasDanger -> ADColors.dangerSoft
        hasWarning -> ADColors.warningSoft
        else -> ADColors.successSoft
    }
    val title = when {
        hasDanger -> "$grade 等级符合性不足"
        hasWarning -> "$grade 等级基本可用"
        else -> "满足 $grade 精度要求"
    }
    val badge = when {
        hasDanger -> "不满足"
        hasWarning -> "需复核"
        else -> "满足"
    }
    val fallbackSummary = when {
        hasDanger -> "当前平差结果存在超过等级要求的关键指标，需要复核观测和参数后重新计算。"
        hasWarning -> "主要等级指标未出现严重超限，但存在需要人工确认的边界项或可疑观测。"
        else -> "当前项目的单位权、闭合差和主要精度统计满足已设置控制网等级要求。"
    }
    val advice = when {
        hasDanger -> "建议先处理红色偏差项，优先检查点号、单位、粗差观测和控制点约束；修正后重新执行平差并再次查看本卡片。"
        hasWarning -> "建议结合闭合差、粗差探测和外业记录复核黄色偏差项；确认无误后可采用结果，重要工程建议补测或提高冗余度。"
        else -> "结果可进入成果整理流程；若用于正式提交，建议同时核对报告中的观测残差、控制点来源和外业记录。"
    }
    // The leveling branch overwrites indices 2 and 3 by position, so reordering these rows changes
    // which rows get replaced.
    val metrics = mutableListOf(
        "控制网等级" to grade,
        "验后单位权中误差" to "%.2f%s".format(result.networkSummary.postMu, if (leveling) "mm" else "\""),
        "验前单位权中误差" to "%.2f%s".format(detection, if (!leveling) "\"" else "mm"),
        "最大点位误差" to "%.4fm".format(result.networkSummary.maxPointError),
        "平均点位误差" to "%.4fm".format(result.networkSummary.avgPointError),
    )
    if (leveling) {
        // Leveling replaces the prior sigma and max point error rows with the grade reference and sigma ratio.
        metrics[2] = "等级参考" to "%.2fmm".format(detection)
        metrics[3] = "单位权比" to "%.2f".format(sigmaRatio)
    } else {
        metrics += "最弱相对精度" to (weakestPlanar?.let { "1/$it" } ?: "-")
        metrics += "等级参考" to (planarLimit?.let { "1/$it" } ?: "自定义")
        metrics += "边长比例误差" to (scaleError?.let { "%.4f ppm".format(it) } ?: "-")
    }

    return QualityAnalysis(
        !(hasDanger || hasWarning),
        badge,
        verdictTone,
        icon,
        accent,
        bg,
        title,
        fallbackSummary,
        metrics,
        issues.take(5),
        advice,
    )
}

/**
 * Normalized grades not listed here return null, which disables the planar relative-precision
 * check.
 */
private fun planarRelativePrecisionLimit(planarGrade: String): Int? =
    when (AdjustmentScheme.normalizedPlanarGrade(planarGrade)) {
        "P0", "P1" -> 55000
        "P2" -> 35000
        "P3" -> 15000
        "P4" -> 10000
        "P5" -> 5000
        "P6" -> 2000
        "P8" -> 100000
        else -> null
    }

// Smallest positive relative precision denominator among the point error records, or 0 if none.
private fun weakestRelativeDenominator(result: AdjustmentResult): Int =
    result.pointErrorRecords
        .map { it.relativeDenominator }
        .filter { it > 0 }
        .minOrNull() ?: 0

package cn.torrotec.app.ui.compute

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADRadius
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.core.design.ADIconBox
import cn.torrotec.app.core.design.ADMetricTile
import cn.torrotec.app.core.design.ADSectionCard
import cn.torrotec.app.core.design.ADStatusPill
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme

// Result analysis card: shows the quality analysis of an adjustment, with icon, title,
// conclusion, metrics, deviation items and advice.
@Composable
private fun ResultAnalysisCard(result: AdjustmentResult?, scheme: AdjustmentScheme) {
    ADSectionCard("平差结果分析") {
        if (result == null) {
            ComputeEmptyState(ADIcons.chart, "完成平差后显示等级符合性分析")
            // This return leaves only the card's content lambda, so the card still draws with its
            // title and nothing below renders. Past this point result is smart-cast to non-null.
            return@ADSectionCard
        }
        val analysis = buildQualityAnalysis(result, scheme)
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(ADSpacing.md)) {
            ADIconBox(analysis.icon, Modifier.size(42.dp), analysis.color, analysis.backgroundColor)
            // The weight lets the text column take whatever width the fixed 42dp icon and the pill
            // leave, so long conclusions wrap instead of pushing the pill out.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(analysis.title, style = MaterialTheme.typography.titleMedium)
                Text(analysis.conclusion, color = ADColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
            ADStatusPill(analysis.status, analysis.tone)
        }
        // Metrics are laid out two per row as label/value pairs. Five metrics give rows of 2, 2
        // and 1, and the last row gets the spacer.
        analysis.metrics.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm)) {
                row.forEach { metric ->
                    ADMetricTile(metric.first, metric.second)
                }
                // Keep a lone tile at half width
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(ADSpacing.sm)) {
            Text("偏差项", color = ADColors.textSecondary, style = MaterialTheme.typography.labelLarge)
            // With no issues, a single placeholder line replaces the issue rows.
            if (analysis.issues.isEmpty()) Text(
                "未发现超过当前等级要求的关键指标。",
                Modifier.fillMaxWidth()
                    .background(ADColors.surfaceMuted, RoundedCornerShape(ADRadius.md))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                color = ADColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            ) else analysis.issues.forEach { AdjustmentAnalysisIssueRow(it) }
        }
        Text(
            analysis.advice,
            Modifier.fillMaxWidth()
                .background(analysis.color.copy(alpha = 0.08f), RoundedCornerShape(ADRadius.md))
                .padding(ADSpacing.md),
            color = ADColors.textPrimary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

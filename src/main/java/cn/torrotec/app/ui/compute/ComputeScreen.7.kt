package cn.torrotec.app.ui.compute

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADIconBox
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADMetricTile
import cn.torrotec.app.core.design.ADPillTone
import cn.torrotec.app.core.design.ADRadius
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.core.design.ADStatusPill
import cn.torrotec.app.domain.model.GrossErrorRecord

/**
 * Card for one gross-error observation: a header, two rows of three metric tiles, then advice with
 * a button that hands the whole record to onSelect.
 */
@Composable
private fun GrossErrorObservationRow(record: GrossErrorRecord, onSelect: (GrossErrorRecord) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ADColors.surfaceMuted, RoundedCornerShape(ADRadius.md))
            .padding(ADSpacing.md),
        verticalArrangement = Arrangement.spacedBy(ADSpacing.sm)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(ADSpacing.md)
        ) {
            // Highly suspicious observations are shown in the danger palette, others as warnings
            ADIconBox(
                ADIcons.gpsFixed,
                Modifier.size(34.dp),
                if (record.level.title == "高度可疑") ADColors.danger else ADColors.warning,
                if (record.level.title == "高度可疑") ADColors.dangerSoft else ADColors.warningSoft
            )
            // Weight makes the text column take the leftover width, so the pill stays at the
            // trailing edge and long titles are cut to one line.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = grossErrorTitle(record),
                    color = ADColors.textPrimary,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleSmall
                )
                Text(
                    text = "估计粗差 " + "%.2f".format(record.estimatedGrossError) + record.residualUnit,
                    color = ADColors.textSecondary,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Tone comes from the same literal title test as the icon colours, so a changed level
            // title turns both orange together.
            ADStatusPill(
                record.level.title,
                if (record.level.title == "高度可疑") ADPillTone.Red else ADPillTone.Orange
            )
        }
        // Only residual and MDB carry residualUnit. Values use the default locale with two
        // decimals, so 0.0123 with unit "m" shows as "0.01m".
        listOf(
            listOf(
                "残差" to "%.2f%s".format(record.residual, record.residualUnit),
                "标准残差" to "%.2f".format(record.standardizedResidual),
                "冗余度" to "%.2f".format(record.redundancy)
            ),
            listOf(
                "Pope τ" to "%.2f".format(record.popeTau),
                "MDB" to "%.2f%s".format(record.mdb, record.residualUnit),
                "鲁棒权" to "%.2f".format(record.robustWeightFactor)
            )
        ).forEach { metrics ->
            Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm)) {
                metrics.forEach { (label, value) ->
                    ADMetricTile(label, value)
                }
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm)
        ) {
            // The advice takes the leftover width so the button keeps its full size.
            Text(
                text = grossErrorAdvice(record),
                modifier = Modifier.weight(1f),
                color = ADColors.textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
            TextButton(onClick = { onSelect(record) }) {
                Text("查看")
            }
        }
    }
}

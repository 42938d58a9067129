/*
 * Renders the body of the detail dialog for one gross error record. A header row shows a warning
 * icon coloured by severity, the kind title with the station -> target pair, and a close button
 * that calls onDismiss. Below it come a severity pill, labelled rows of formatted statistics and
 * one line of advice. Each severity choice is an if/else on Severe, so any other level gets the
 * warning or orange styling and the milder advice.
 */
package cn.torrotec.app.ui.results

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.torrotec.app.core.design.ADCircleIconButton
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADIconBox
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADPillTone
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.core.design.ADStatusPill
import cn.torrotec.app.domain.model.GrossErrorLevel
import cn.torrotec.app.domain.model.GrossErrorRecord

// Body of the gross error detail dialog.
@Composable
internal fun GrossErrorDetailContent(record: GrossErrorRecord, onDismiss: () -> Unit) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm)) {
            // Severe passes the danger and dangerSoft colours, and any other level passes the
            // warning pair.
            ADIconBox(
                ADIcons.warning,
                Modifier.size(42.dp),
                if (record.level == GrossErrorLevel.Severe) ADColors.danger else ADColors.warning,
                if (record.level == GrossErrorLevel.Severe) ADColors.dangerSoft else ADColors.warningSoft
            )
            // weight(1f) gives this text column all the width left over in the row, which pushes
            // the close button to the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("粗差观测", style = MaterialTheme.typography.titleMedium, color = ADColors.textPrimary)
                Text(
                    "${record.kind.title} ${record.station} -> ${record.target}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = ADColors.textSecondary
                )
            }
            ADCircleIconButton(ADIcons.close, "关闭", onClick = onDismiss)
        }
        ADStatusPill(record.level.title, if (record.level == GrossErrorLevel.Severe) ADPillTone.Red else ADPillTone.Orange)
        // Residual, MDB and estimated gross error use four decimals with residualUnit appended
        // directly, so 0.012345 shows as "0.0123" followed by the unit. format uses the default
        // locale, so the decimal separator can vary.
        StationInfoRow("残差", "${"%.4f".format(record.residual)}${record.residualUnit}")
        // Dimensionless values get two decimals and no unit, so 3.456 shows as "3.46".
        StationInfoRow("标准残差", "%.2f".format(record.standardizedResidual))
        StationInfoRow("Pope Tau", "%.2f".format(record.popeTau))
        StationInfoRow("MDB", "${"%.4f".format(record.mdb)}${record.residualUnit}")
        StationInfoRow("冗余度", "%.2f".format(record.redundancy))
        StationInfoRow("估计粗差", "${"%.4f".format(record.estimatedGrossError)}${record.residualUnit}")
        StationInfoRow("抗差权", "%.2f".format(record.robustWeightFactor))
        // Severe advice is to recheck this observation first and fix one at a time, largest
        // standardized residual first, then re-adjust. Other levels are told to check input, units
        // and point links.
        Text(
            if (record.level == GrossErrorLevel.Severe) {
                "建议优先复核该观测，按最大标准化残差原则一次处理一条并重新平差。"
            } else {
                "建议检查该观测输入、单位和点号关联，必要时复测或暂时禁用后重算。"
            },
            style = MaterialTheme.typography.bodySmall,
            color = ADColors.textSecondary
        )
    }
}

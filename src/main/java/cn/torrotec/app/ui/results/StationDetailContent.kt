/*
 * Builds a Compose detail panel for one survey station from values fixed at construction, with no
 * state of its own. A header row shows an icon box, the station name with a type pill, and a close
 * button that calls onDismiss. Below it come the X/Y/H coordinates, a thin divider, and then one
 * accuracy section. That section shows the error ellipse if there is one, otherwise the levelling
 * result, otherwise a placeholder row.
 */
package cn.torrotec.app.ui.results

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import cn.torrotec.app.domain.model.ErrorEllipse
import cn.torrotec.app.domain.model.LevelingResultRecord
import cn.torrotec.app.domain.model.StationResult

/**
 * All four values are read-only, so a new instance is needed to show different data; ellipse is
 * checked before levelingResult, so when both are given the levelling figures are never shown.
 */
internal class StationDetailContent(
    private val station: StationResult,
    private val ellipse: ErrorEllipse?,
    private val levelingResult: LevelingResultRecord?,
    private val onDismiss: () -> Unit
) {
    /**
     * As an operator, an instance is called like a composable function, e.g.
     * StationDetailContent(s, e, r, close)(), from inside another composable.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Neither plan nor elevation known: an unknown point
                val isUnknownPoint = !station.isKnown && !station.isElevationKnown
                // Only the unknown case gets the scope icon in success colours; a station with
                // plan or elevation known, e.g. isKnown=false and isElevationKnown=true, gets the
                // flag in danger colours.
                ADIconBox(
                    icon = if (isUnknownPoint) ADIcons.scope else ADIcons.flagFill,
                    tint = if (isUnknownPoint) ADColors.success else ADColors.danger,
                    background = if (isUnknownPoint) ADColors.successSoft else ADColors.dangerSoft,
                    modifier = Modifier.size(42.dp)
                )
                // weight(1f) gives this column all width left in the row, which pushes the close
                // button to the far end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(station.name, style = MaterialTheme.typography.titleMedium)
                        // An empty or whitespace-only typeLabel falls back to the unknown-point
                        // text even for a known station, while the tone still follows
                        // isUnknownPoint.
                        ADStatusPill(
                            text = station.typeLabel.ifBlank { "未知点" },
                            tone = if (isUnknownPoint) ADPillTone.Green else ADPillTone.Blue
                        )
                    }
                }
                ADCircleIconButton(
                    icon = ADIcons.close,
                    contentDescription = "关闭",
                    onClick = onDismiss
                )
            }
            // A null coordinate shows "-"; otherwise it is rounded to four decimals, e.g.
            // 1234.56789 becomes "1234.5679 m".
            StationInfoRow("X", station.x?.let { "%.4f m".format(it) } ?: "-")
            StationInfoRow("Y", station.y?.let { "%.4f m".format(it) } ?: "-")
            // The H row reads station.z.
            StationInfoRow("H", station.z?.let { "%.4f m".format(it) } ?: "-")
            // A full-width 1dp box in the stroke colour acts as a divider between coordinates and
            // accuracy.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(ADColors.stroke)
            )
            if (ellipse != null) {
                StationInfoRow("mx", "%.4f m".format(ellipse.mx))
                StationInfoRow("my", "%.4f m".format(ellipse.my))
                StationInfoRow("mp", "%.4f m".format(ellipse.mp))
                StationInfoRow("E", "%.4f m".format(ellipse.e))
                StationInfoRow("F", "%.4f m".format(ellipse.f))
                // Angle T uses two decimals and a degree sign, unlike the metre rows above.
                StationInfoRow("T", "%.2f°".format(ellipse.t))
            } else if (levelingResult != null) {
                StationInfoRow("平差高程", "%.4f m".format(levelingResult.height))
                // rmse is printed as stored under a mm label, with no scaling, while the correction
                // and heights stay in metres.
                StationInfoRow("高程中误差", "%.2f mm".format(levelingResult.rmse))
                // Only correction and adjustedHeightDiff are nullable here and fall back to "-";
                // height and rmse are formatted directly.
                StationInfoRow("改正数", levelingResult.correction?.let { "%.4f m".format(it) } ?: "-")
                StationInfoRow("平差高差", levelingResult.adjustedHeightDiff?.let { "%.4f m".format(it) } ?: "-")
            } else {
                // Reached only when neither an ellipse nor a levelling result was supplied.
                StationInfoRow("点位误差", "暂无")
            }
        }
    }
}

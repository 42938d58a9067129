package cn.torrotec.app.ui.compute

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADMetricTile
import cn.torrotec.app.core.design.ADSectionCard
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.core.design.minimumTouchTarget
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.RawProjectFile

// Action card of the compute screen: shows the current computation status,
// the button that starts a local adjustment, and metric tiles for the project.
@Composable
private fun ComputeActionCard(
    project: RawProjectFile?,
    result: AdjustmentResult?,
    scheme: AdjustmentScheme,
    isComputing: Boolean,
    currentStepTitle: String?,
    onCompute: () -> Unit,
) {
    ADSectionCard {
        Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.md), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(project?.projectName ?: "未选择项目", style = MaterialTheme.typography.titleMedium, maxLines = 1)
                Text(
                    when {
                        // The result message takes precedence, so while a recomputation runs over
                        // an existing result, the old message stays in place of the step title.
                        result != null -> result.message
                        isComputing -> "正在执行：${currentStepTitle ?: "本地计算"}..."
                        // hasInputData() is called on a nullable receiver, so a null project falls
                        // into this branch too.
                        !project.hasInputData() -> "请先在录入页新建或打开项目，再执行本地平差"
                        else -> "当前项目按本地计算参数执行闭合差与平差"
                    },
                    color = ADColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Disabling the click while computing keeps a second run from starting before the
            // first finishes.
            val ready = project.hasInputData() && !isComputing
            val buttonColor = if (ready) ADColors.primary else ADColors.primary.copy(alpha = 0.48f)
            Row(
                modifier = Modifier
                    .height(52.dp)
                    .minimumTouchTarget()
                    .clip(CircleShape)
                    .background(color = buttonColor)
                    .clickable(enabled = ready, onClick = onCompute)
                    .padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // The spinner has the same 18dp size as the play icon, so the button does not
                // change height when computing starts.
                if (isComputing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = ADColors.surface,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(ADIcons.play, contentDescription = null, modifier = Modifier.size(18.dp))
                }
                Spacer(Modifier.width(6.dp))
                Text(
                    if (isComputing) "计算中" else "开始平差",
                    color = ADColors.surface,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Before a result, the a priori value comes from the scheme with one decimal, e.g. 2.5
            // gives 2.5". After a result, the a posteriori value shows four decimals, e.g.
            // 0.123456 gives 0.1235". With no project, it shows a fixed 8.0".
            ADMetricTile(
                title = if (result == null) "验前单位权" else "验后单位权",
                value = if (result != null) "%.4f\"".format(result.unitWeight) else "%.1f\"".format(if (project == null) 8.0 else scheme.unitWeightError),
                modifier = Modifier.weight(1.25f),
            )
            // Prefers the count from the adjustment summary, then the project's own count, and
            // falls back to "0".
            ADMetricTile("已知点", result?.networkSummary?.knownPoints?.toString() ?: project?.knownPointCount?.toString() ?: "0")
            ADMetricTile("测站", project?.stations?.size?.toString() ?: "0")
            ADMetricTile("观测", project?.observations?.size?.toString() ?: "0")
        }
    }
}

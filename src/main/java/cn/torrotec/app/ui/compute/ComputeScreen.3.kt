package cn.torrotec.app.ui.compute

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.domain.model.AdjustmentResult

@Composable
private fun WorkflowProgressBar(
    result: AdjustmentResult?,
    isComputing: Boolean,
    currentStep: Int
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        workflowSteps.forEachIndexed { index, step ->
            val state = when {
                // The first branch wins, so a result shown while not computing marks every step
                // done whatever currentStep holds.
                !isComputing && result != null -> WorkflowState.Done
                // While computing, steps before currentStep are done, the one at currentStep is
                // active and later ones wait; a currentStep past the last index leaves none
                // active.
                isComputing && index < currentStep -> WorkflowState.Done
                isComputing && index == currentStep -> WorkflowState.Active
                isComputing -> WorkflowState.Waiting
                else -> WorkflowState.Idle
            }

            WorkflowNode(
                step = step,
                state = state
            )

            // Connector between consecutive steps
            if (index != workflowSteps.lastIndex) {
                // The connector takes the colour of the step on its left, so the one after the
                // active step stays grey until that step is done.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 4.dp)
                        .width(18.dp)
                        .height(4.dp)
                        .background(
                            color = if (state == WorkflowState.Done) ADColors.success else ADColors.stroke,
                            shape = CircleShape
                        )
                )
            }
        }
    }
}

@Composable
private fun RowScope.WorkflowNode(
    step: WorkflowStepModel,
    state: WorkflowState
) {
    val done = state == WorkflowState.Done
    val active = state == WorkflowState.Active

    // Nodes share the row width equally; each connector takes a fixed 18dp plus 8dp of padding.
    Column(
        modifier = Modifier.weight(1f),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Only waiting and idle nodes get the 1dp stroke; done and active nodes are filled
        // instead.
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(
                    color = when {
                        done -> ADColors.success
                        active -> ADColors.primary
                        else -> Color(0xFFE9EEF5)
                    },
                    shape = CircleShape
                )
                .border(
                    width = if (!done && !active) 1.dp else 0.dp,
                    color = if (!done && !active) ADColors.stroke else Color.Transparent,
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            when {
                // The icon has no content description because the status label below gives the
                // same state as text.
                done -> Icon(
                    imageVector = ADIcons.check,
                    contentDescription = null,
                    tint = ADColors.surface
                )
                active -> CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = ADColors.surface,
                    strokeWidth = 2.dp
                )
                else -> Text(
                    text = step.index,
                    style = MaterialTheme.typography.labelLarge,
                    color = ADColors.textSecondary.copy(alpha = 0.95f)
                )
            }
        }

        Text(
            text = step.title,
            style = MaterialTheme.typography.labelMedium,
            color = ADColors.textPrimary,
            maxLines = 1
        )
        // There is one status label per state, coloured to match the node fill.
        Text(
            text = when (state) {
                WorkflowState.Done -> "完成"
                WorkflowState.Active -> "进行中"
                WorkflowState.Waiting -> "等待"
                WorkflowState.Idle -> "待开始"
            },
            style = MaterialTheme.typography.labelMedium,
            color = when {
                done -> ADColors.success
                active -> ADColors.primary
                else -> ADColors.textTertiary
            },
            maxLines = 1
        )
    }
}

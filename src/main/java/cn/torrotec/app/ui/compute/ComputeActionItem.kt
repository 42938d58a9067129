/*
 * Renders the recompute card as a lazy-list item. Project, result and scheme pass straight
 * through, and the computing flag and step index are read from shared state holders on each
 * composition. A compute request only increments the shared run token and calls no computation
 * itself.
 */
package cn.torrotec.app.ui.compute

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.RawProjectFile

/**
 * 重新计算卡片
 */
internal class ComputeActionItem(
    private val project: RawProjectFile?,
    private val result: AdjustmentResult?,
    private val scheme: AdjustmentScheme,
    private val isComputingState: MutableState<Boolean>,
    private val currentStepIndexState: MutableIntState,
    private val runTokenState: MutableIntState
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        // The step title is null whenever the index falls outside workflowSteps, for example a
        // negative index.
        ComputeActionCard(
            project = project,
            result = result,
            scheme = scheme,
            isComputing = isComputingState.value,
            currentStepTitle = workflowSteps.getOrNull(currentStepIndexState.intValue)?.title,
            onCompute = {
                // 计算进行中时不重复触发
                if (!isComputingState.value) {
                    // Each accepted press raises the token by one, for example 3 to 4.
                    runTokenState.intValue = runTokenState.intValue + 1
                }
            }
        )
    }
}

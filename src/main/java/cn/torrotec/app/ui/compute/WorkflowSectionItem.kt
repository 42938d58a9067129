/*
 * Shows workflow progress as a lazy-list item. A section card with a fixed title wraps the
 * progress bar, which receives the result plus the computing flag and step index from shared state
 * holders.
 */
package cn.torrotec.app.ui.compute

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.torrotec.app.core.design.ADSectionCard
import cn.torrotec.app.domain.model.AdjustmentResult

/**
 * 计算流程进度卡片
 */
internal class WorkflowSectionItem(
    private val result: AdjustmentResult?,
    private val isComputingState: MutableState<Boolean>,
    private val currentStepIndexState: MutableIntState
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        ADSectionCard(
            title = "计算流程"
        ) {
            // Reading both state values here makes this item recompose whenever either holder
            // changes.
            WorkflowProgressBar(
                result = result,
                isComputing = isComputingState.value,
                currentStep = currentStepIndexState.intValue
            )
        }
    }
}

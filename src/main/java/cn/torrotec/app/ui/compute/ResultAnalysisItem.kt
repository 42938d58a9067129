/*
 * Renders the result-analysis card as a lazy-list item, passing the possibly null result and the
 * scheme through unchanged.
 */
package cn.torrotec.app.ui.compute

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme

/**
 * 结果分析卡片
 */
internal class ResultAnalysisItem(
    private val result: AdjustmentResult?,
    private val scheme: AdjustmentScheme
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        ResultAnalysisCard(
            result = result,
            scheme = scheme
        )
    }
}

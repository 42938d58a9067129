/*
 * Renders the gross-error detection card as a lazy-list item, forwarding result and scheme and
 * deriving the disabled-observation count and treatment list from the project. Both callbacks are
 * handed through unchanged, so disabling a record or restoring disabled observations is handled by
 * whoever built this item.
 */
package cn.torrotec.app.ui.compute

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.GrossErrorRecord
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.domain.model.disabledObservationCount
import cn.torrotec.app.domain.model.grossErrorTreatments

/**
 * 粗差检测卡片
 */
internal class GrossErrorItem(
    private val result: AdjustmentResult?,
    private val scheme: AdjustmentScheme,
    private val project: RawProjectFile?,
    private val onDisableGrossObservation: Function1<GrossErrorRecord, Unit>,
    private val onRestoreDisabledObservations: Function0<Unit>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        // With no project the card gets zero disabled observations and an empty treatment list.
        GrossErrorDetectionCard(
            result = result,
            scheme = scheme,
            disabledObservationCount = project?.disabledObservationCount ?: 0,
            treatments = project?.grossErrorTreatments ?: emptyList(),
            onDisableGrossObservation = onDisableGrossObservation,
            onRestoreDisabledObservations = onRestoreDisabledObservations
        )
    }
}

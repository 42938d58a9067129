package cn.torrotec.app.ui.profile

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import cn.torrotec.app.data.remote.ManualPaymentOrderDto
import kotlin.jvm.functions.Function2

/**
 * Stores one billing section call's arguments so the call can be replayed as a (Composer, Int) ->
 * Unit callback.
 */
class BillingSectionRecomposer(
    val state: ProfileUserState,
    val items: List<*>,
    val title: String,
    val option: BillingPlanOption,
    val reference: String,
    val dto: ManualPaymentOrderDto,
    val enabled: Boolean,
    val onClick: () -> Unit,
    val onSelectOption: (Any?) -> Unit,
    val onReferenceChange: (Any?) -> Unit,
    val onCopyText: (Any?) -> Unit,
    val onSubmit: () -> Unit,
    val onRefresh: () -> Unit,
    val onCancel: () -> Unit,
    val onDismiss: () -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int) {
        // Passed by position. title and reference are both String, and five () -> Unit callbacks
        // share one type, so a reorder here compiles yet sends values to the wrong parameter.
        recomposeBillingSection(
            state,
            items,
            title,
            option,
            reference,
            dto,
            enabled,
            onClick,
            onSelectOption,
            onReferenceChange,
            onCopyText,
            onSubmit,
            onRefresh,
            onCancel,
            onDismiss,
            modifier,
            changed,
            changed1,
            defaults,
            composer,
            force,
        )
    }
}

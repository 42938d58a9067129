/*
 * Callback that forwards a new AdjustmentScheme, together with the scheme and result holders, to
 * updateScheme.
 */
package cn.torrotec.app.ui.shell

import androidx.compose.runtime.MutableState
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme

internal class UpdateSchemeAction(
    private val activeSchemeState: MutableState<AdjustmentScheme>,
    private val activeResultState: MutableState<AdjustmentResult?>,
) : (AdjustmentScheme) -> Unit {
    /**
     * The argument becomes newScheme, while the holder is what updateScheme receives as scheme.
     */
    override fun invoke(scheme: AdjustmentScheme) = updateScheme(
        scheme = activeSchemeState,
        result = activeResultState,
        newScheme = scheme
    )
}

/*
 * Captures the arguments of one compute-screen call, including its changed and defaults masks, as
 * a function of a Composer and change flags. invoke forwards them in the same order to
 * computeScreenWithComposer.
 */
package cn.torrotec.app.ui.compute

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.RawProjectFile

/**
 * 重组时重新调用 ComputeScreen
 */
class ComputeScreenContent(
    val project: RawProjectFile?,
    val result: AdjustmentResult?,
    val scheme: AdjustmentScheme,
    val onCompute: Function2<*, *, *>,
    val onGrossError: Function1<*, *>,
    val onClear: Function0<*>,
    val onOpenParameters: Function0<*>,
    val modifier: Modifier,
    val changed: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {

    /**
     * Rebuilds the ComputeScreen call from the captured arguments, so recomposition can run it
     * again with the same inputs and fresh Composer and change flags.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        // The callbacks are stored as star-projected function types, so this class only passes
        // them on and never calls them.
        return computeScreenWithComposer(project, result, scheme, onCompute, onGrossError, onClear, onOpenParameters, modifier, changed, defaults, composer, changedFlags)
    }
}

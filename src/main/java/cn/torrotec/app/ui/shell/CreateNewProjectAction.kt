/*
 * Packages project creation as a no-argument callback. It holds the Android context and the shared
 * Compose state holders, and hands them all to createNewProject on each call. The holders
 * themselves are passed, not their values, so the callee works with whatever state is current when
 * the callback fires.
 */
package cn.torrotec.app.ui.shell

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.torrotec.app.core.navigation.AppDestination
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.RawProjectFile

internal class CreateNewProjectAction(
    private val activeProjectState: MutableState<ActiveProject?>,
    private val activeBaselineState: MutableState<RawProjectFile?>,
    private val pendingProjectReplacementState: MutableState<(() -> Unit)?>,
    private val context: Context,
    private val activeSchemeState: MutableState<AdjustmentScheme>,
    private val activeResultState: MutableState<AdjustmentResult?>,
    private val selectedDestinationState: MutableState<AppDestination>,
) : () -> Unit {
    /**
     * Named arguments keep each holder tied to its parameter regardless of constructor field
     * order.
     */
    override fun invoke() = createNewProject(
        activeProjectState = activeProjectState,
        activeBaselineState = activeBaselineState,
        pendingProjectReplacementState = pendingProjectReplacementState,
        context = context,
        activeSchemeState = activeSchemeState,
        activeResultState = activeResultState,
        selectedDestinationState = selectedDestinationState
    )
}

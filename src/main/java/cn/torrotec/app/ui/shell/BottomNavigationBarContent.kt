/*
 * Content for the shell's bottom-bar slot, drawing ADBottomNavigationBar from the
 * selected-destination holder unless one of two visibility flags is up.
 */
package cn.torrotec.app.ui.shell

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import cn.torrotec.app.core.navigation.AppDestination

internal class BottomNavigationBarContent(
    private val selectedDestination: MutableState<AppDestination>,
    private val showParameterScreen: MutableState<Boolean>,
    private val hideBottomNavigation: MutableState<Boolean>
) : (Composer, Int) -> Unit {
    /**
     * Returning without drawing leaves the bottom-bar slot empty. Reading both flags here brings
     * the bar back on recomposition once both are false.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // The bottom bar is hidden while the parameter screen is open or navigation is hidden.
        if (showParameterScreen.value || hideBottomNavigation.value) {
            return
        }
        // A tab choice is written back into the same holder the bar reads, so the highlighted tab
        // follows on the next recomposition; 0 is passed as changed, not the incoming value.
        ADBottomNavigationBar(selectedDestination.value, { selectedDestination.value = it }, composer, 0)
    }
}

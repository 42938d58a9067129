/*
 * A no-argument callback that switches to the local file manager by passing the destination holder
 * and the Int signal holder to openLocalFileManager.
 */
package cn.torrotec.app.ui.shell

import androidx.compose.runtime.MutableState
import cn.torrotec.app.core.navigation.AppDestination

internal class OpenLocalFileManagerAction(
    private val selectedDestination: MutableState<AppDestination>,
    private val openLocalFilesSignal: MutableState<Int>
) : () -> Unit {
    /**
     * openLocalFilesSignal is passed as a holder, so openLocalFileManager can change it.
     */
    override fun invoke() {
        openLocalFileManager(selectedDestination, openLocalFilesSignal)
    }
}

/*
 * No-argument callback that passes the destination holder and the Int signal holder to
 * openCloudFileManager on each call.
 */
package cn.torrotec.app.ui.shell

import androidx.compose.runtime.MutableState
import cn.torrotec.app.core.navigation.AppDestination

internal class OpenCloudFileManagerAction(
    private val selectedDestinationState: MutableState<AppDestination>,
    private val openCloudFilesSignalState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() = openCloudFileManager(selectedDestinationState, openCloudFilesSignalState)
}

/*
 * No-argument callback forwarding the Boolean holder showInstrumentConnectorState to
 * openInstrumentConnector on each call.
 */
package cn.torrotec.app.ui.shell

import androidx.compose.runtime.MutableState

internal class OpenInstrumentConnectorAction(
    private val showInstrumentConnectorState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = openInstrumentConnector(showInstrumentConnectorState)
}

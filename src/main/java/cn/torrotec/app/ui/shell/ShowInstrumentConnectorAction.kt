/*
 * A no-argument callback that opens the instrument connector by passing its visibility flag holder
 * to openInstrumentConnector.
 */
package cn.torrotec.app.ui.shell

import androidx.compose.runtime.MutableState

internal class ShowInstrumentConnectorAction(
    private val showInstrumentConnector: MutableState<Boolean>
) : () -> Unit {
    /**
     * Only the visibility flag is passed, and no project state goes along.
     */
    override fun invoke() {
        openInstrumentConnector(showInstrumentConnector)
    }
}

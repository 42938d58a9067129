/*
 * Adds a single lazy-list item holding a titled section card around the feedback form, and
 * forwards the sender and both caller-owned states unchanged.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import cn.torrotec.app.core.design.ADSectionCard

internal fun LazyListScope.FeedbackSectionCard(
    onSend: (content: String, onDone: (String) -> Unit) -> Unit,
    contentState: MutableState<String>,
    statusState: MutableState<String>,
) {
    item {
        ADSectionCard(title = "问题反馈") {
            FeedbackFormCardContent(onSend, contentState, statusState)
        }
    }
}

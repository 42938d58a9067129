/*
 * Shows the shared secondary header with the feedback title and passes onBack through unchanged.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.runtime.Composable

@Composable
internal fun FeedbackPageHeader(
    onBack: () -> Unit,
) {
    SecondaryPageHeader("问题反馈", onBack)
}

/*
 * Builds the feedback form body: an intro row, a multi-line field bound to contentState, a submit
 * button and a status line bound to statusState. Both states belong to the caller, so the draft
 * and status last as long as the caller keeps them. On submit, the trimmed text either sets a
 * local validation message or goes to onSend, which later writes its result into the same status
 * line.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADFormTextField
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADPrimaryButton
import cn.torrotec.app.core.design.ADSpacing

@Composable
internal fun FeedbackFormCardContent(
    onSend: (content: String, onDone: (String) -> Unit) -> Unit,
    contentState: MutableState<String>,
    statusState: MutableState<String>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(ADIcons.feedback, contentDescription = null, tint = ADColors.textSecondary)
        Text(
            "感谢您使用 iAdjust，欢迎提交问题或建议。",
            style = MaterialTheme.typography.bodySmall,
            color = ADColors.textSecondary,
        )
    }
    ADFormTextField(
        value = contentState.value,
        onValueChange = { contentState.value = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = "请描述您遇到的问题或建议...",
        singleLine = false,
        minHeight = 140.dp,
    )
    // Only trimmed text is sent, so "  bug  " goes out as "bug", and input made only of spaces
    // counts as blank and never reaches onSend.
    ADPrimaryButton(
        text = "提交反馈",
        modifier = Modifier.fillMaxWidth(),
        onClick = {
            val text = contentState.value.trim()
            if (text.isBlank()) {
                // The draft is left as typed, and this code never clears contentState, even after
                // a send.
                statusState.value = "请填写反馈内容。"
            } else {
                // The sender reports its result back as the status text.
                onSend(text) { result ->
                    statusState.value = result
                }
            }
        },
    )
    // Shows the last status set, whether from validation or from onSend's callback.
    Text(
        statusState.value,
        style = MaterialTheme.typography.bodySmall,
        color = ADColors.textSecondary,
    )
}

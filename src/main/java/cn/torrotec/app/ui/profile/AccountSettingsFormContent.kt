/*
 * Supplies column content for editing a profile. Three text fields write straight into
 * caller-owned MutableState holders, and the button runs saveProfile on their current values.
 * saveProfile either writes a local error into statusState or hands the values to onSaveProfile,
 * whose result callback also writes into statusState.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import cn.torrotec.app.core.design.ADFormTextField
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADPrimaryButton

internal fun accountSettingsFormContent(
    usernameState: MutableState<String>,
    emailState: MutableState<String>,
    phoneState: MutableState<String>,
    onSaveProfile: (String, String, String, (String) -> Unit) -> Unit,
    statusState: MutableState<String>,
): @Composable ColumnScope.() -> Unit = {
    ADFormTextField(
        value = usernameState.value,
        onValueChange = { usernameState.value = it },
        placeholder = "用户名",
        modifier = Modifier.fillMaxWidth(),
    )
    ADFormTextField(
        value = emailState.value,
        onValueChange = { emailState.value = it },
        placeholder = "邮箱",
        modifier = Modifier.fillMaxWidth(),
    )
    ADFormTextField(
        value = phoneState.value,
        onValueChange = { phoneState.value = it },
        placeholder = "手机号（选填）",
        modifier = Modifier.fillMaxWidth(),
    )
    ADPrimaryButton(
        "保存个人信息",
        modifier = Modifier.fillMaxWidth(),
        icon = ADIcons.checkCircle,
        onClick = {
            saveProfile(onSaveProfile, usernameState, emailState, phoneState, statusState)
        },
    )
}

/**
 * Checks run in order, so only the first failing rule sets the status, and onSaveProfile is not
 * called when any check fails.
 */
private fun saveProfile(
    onSaveProfile: (String, String, String, (String) -> Unit) -> Unit,
    usernameState: MutableState<String>,
    emailState: MutableState<String>,
    phoneState: MutableState<String>,
    statusState: MutableState<String>,
) {
    // Values are trimmed first, so " a " counts as one character and fails the two-character
    // minimum.
    val username = usernameState.value.trim()
    val email = emailState.value.trim()
    val phone = phoneState.value.trim()
    when {
        username.length < 2 -> statusState.value = "用户名至少 2 个字符。"
        // A blank email passes, because only a non-blank value without @ is rejected; for example,
        // "a@" is accepted.
        email.isNotBlank() && !email.contains("@") -> statusState.value = "请输入有效的邮箱地址。"
        else -> onSaveProfile(username, email, phone, { statusState.value = it })
    }
}

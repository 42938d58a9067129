/*
 * Renders the profile screen's sign-in area as one of three forms (password reset, registration or
 * login), chosen by the isResetMode and isRegisterMode flags. Every field is backed by a
 * MutableState owned by the caller, so typed values outlive mode switches. Buttons pass the
 * current field values to caller-supplied callbacks, and each callback reports back through a
 * lambda whose message is written into the status state shown under the form. The switching links
 * only write authModeState and a hint. The visible form depends solely on the two flags, so a mode
 * change shows only once the caller derives them from that mode.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADFormTextField
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADPrimaryButton

@Composable
internal fun ColumnScope.AuthSectionContent(
    isResetMode: Boolean,
    onSendResetCode: (String, (String) -> Unit) -> Unit,
    passwordVisualTransformation: PasswordVisualTransformation,
    passwordKeyboardOptions: KeyboardOptions,
    onResetPassword: (String, String, String, (String) -> Unit) -> Unit,
    authModeState: MutableState<ProfileAuthMode>,
    isRegisterMode: Boolean,
    onRegister: (String, String, String, String, String, (String) -> Unit) -> Unit,
    onLogin: (String, String, (String) -> Unit) -> Unit,
    emailState: MutableState<String>,
    resetCodeSentState: MutableState<Boolean>,
    statusState: MutableState<String>,
    resetCodeState: MutableState<String>,
    resetPasswordState: MutableState<String>,
    resetConfirmPasswordState: MutableState<String>,
    usernameState: MutableState<String>,
    phoneState: MutableState<String>,
    passwordState: MutableState<String>,
    confirmPasswordState: MutableState<String>,
) {
    // Delegating to the caller's states makes every read and assignment below go straight to those
    // states, so a write recomposes anything else that reads them.
    var authMode by authModeState
    var username by usernameState
    var email by emailState
    var phone by phoneState
    var password by passwordState
    var confirmPassword by confirmPasswordState
    var resetCode by resetCodeState
    var resetPassword by resetPasswordState
    var resetConfirmPassword by resetConfirmPasswordState
    var resetCodeSent by resetCodeSentState
    var status by statusState

    // Any result string replaces status, but only one containing the sent marker sets
    // resetCodeSent, so a failure message keeps the code and new-password fields hidden. Nothing
    // here sets resetCodeSent back to false.
    fun sendResetCode() {
        onSendResetCode(email) { result ->
            status = result
            // Reveal the code and new-password fields once the server reports the code as sent
            if (result.contains("已发送")) {
                resetCodeSent = true
            }
        }
    }

    fun confirmPasswordReset() {
        // The mismatch check runs locally and skips the callback. Two empty fields compare equal,
        // so blank new passwords still reach onResetPassword.
        if (resetPassword != resetConfirmPassword) {
            status = "两次输入的新密码不一致。"
        } else {
            onResetPassword(email, resetCode, resetPassword) { status = it }
        }
    }

    // Registration forwards all five fields with no local password comparison, unlike the reset
    // path. Login forwards only username and password, so an email or phone typed in register mode
    // is ignored.
    fun submitAuth() {
        if (isRegisterMode) {
            onRegister(username, email, phone, password, confirmPassword) { status = it }
        } else {
            onLogin(username, password) { status = it }
        }
    }

    if (isResetMode) {
        Text("通过绑定邮箱接收 6 位验证码，验证码 10 分钟内有效。", color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        ADFormTextField(email, { email = it }, Modifier.fillMaxWidth(), placeholder = "邮箱")
        // After the first successful send, the label changes to the resend text, but the click
        // still runs the same sendResetCode.
        ADPrimaryButton(
            text = if (resetCodeSent) "重新发送验证码" else "发送验证码",
            icon = ADIcons.mail,
            modifier = Modifier.fillMaxWidth(),
            onClick = { sendResetCode() },
        )
        if (resetCodeSent) {
            ADFormTextField(resetCode, { resetCode = it }, Modifier.fillMaxWidth(), placeholder = "验证码")
            ADFormTextField(
                resetPassword,
                { resetPassword = it },
                Modifier.fillMaxWidth(),
                placeholder = "新密码",
                visualTransformation = passwordVisualTransformation,
                keyboardOptions = passwordKeyboardOptions,
            )
            ADFormTextField(
                resetConfirmPassword,
                { resetConfirmPassword = it },
                Modifier.fillMaxWidth(),
                placeholder = "确认新密码",
                visualTransformation = passwordVisualTransformation,
                keyboardOptions = passwordKeyboardOptions,
            )
            ADPrimaryButton(
                text = "确认重置",
                icon = ADIcons.lock,
                modifier = Modifier.fillMaxWidth(),
                onClick = { confirmPasswordReset() },
            )
        }
        // Leaving reset mode always goes to Login and uses the same label as the register form's
        // back link, RegisterLabel(true).
        TextButton(
            onClick = {
                authMode = ProfileAuthMode.Login
                status = "登录前会先检查服务器状态。"
            },
        ) { RegisterLabel(true) }
    } else {
        ADFormTextField(username, { username = it }, Modifier.fillMaxWidth(), placeholder = "用户名")
        if (isRegisterMode) {
            ADFormTextField(email, { email = it }, Modifier.fillMaxWidth(), placeholder = "邮箱（必填）")
            ADFormTextField(phone, { phone = it }, Modifier.fillMaxWidth(), placeholder = "手机号（选填）")
        }
        ADFormTextField(
            password,
            { password = it },
            Modifier.fillMaxWidth(),
            placeholder = "密码",
            visualTransformation = passwordVisualTransformation,
            keyboardOptions = passwordKeyboardOptions,
        )
        if (isRegisterMode) {
            ADFormTextField(
                confirmPassword,
                { confirmPassword = it },
                Modifier.fillMaxWidth(),
                placeholder = "确认密码",
                visualTransformation = passwordVisualTransformation,
                keyboardOptions = passwordKeyboardOptions,
            )
        }
        ADPrimaryButton(
            text = if (isRegisterMode) "注册并登录" else "登录",
            icon = if (isRegisterMode) ADIcons.personAdd else ADIcons.login,
            modifier = Modifier.fillMaxWidth(),
            onClick = { submitAuth() },
        )
        // Toggles between Login and Register. Each branch overwrites status with a hint,
        // discarding any earlier callback message.
        TextButton(
            onClick = {
                if (isRegisterMode) {
                    authMode = ProfileAuthMode.Login
                    status = "登录前会先检查服务器状态。"
                } else {
                    authMode = ProfileAuthMode.Register
                    status = "注册后会自动登录。"
                }
            },
        ) { RegisterLabel(isRegisterMode) }
        // The forgot-password link is offered only from the login form, so ForgotPassword can be
        // reached only after passing through Login.
        if (!isRegisterMode) {
            TextButton(
                onClick = {
                    authMode = ProfileAuthMode.ForgotPassword
                    status = "请输入绑定邮箱获取验证码。"
                },
            ) { ForgotPasswordLabel() }
        }
    }

    // Shown in every mode. It holds whichever write came last, a switching hint, the local
    // mismatch text, or a callback result.
    Text(status, color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall)
}

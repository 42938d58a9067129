/*
 * Renders the profile page's sign-in card as one lazy-list item. The card title follows the
 * current value of authModeState, and everything inside the card is delegated to
 * AuthSectionContent. The class only holds the MutableState objects and callbacks given to it by
 * its creator and forwards them unchanged, so whatever is typed into the card is written to state
 * that the caller owns.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.PasswordVisualTransformation
import cn.torrotec.app.core.design.ADSectionCard

/**
 * AuthSectionContent reads and writes these states; nothing here does. The isResetMode and
 * isRegisterMode flags are fixed when the object is built and are not recomputed from
 * authModeState in this class.
 */
internal class AuthSectionItem(
    private val isResetMode: Boolean,
    private val onSendResetCode: (String, (String) -> Unit) -> Unit,
    private val passwordVisualTransformation: PasswordVisualTransformation,
    private val passwordKeyboardOptions: KeyboardOptions,
    private val onResetPassword: (String, String, String, (String) -> Unit) -> Unit,
    private val authModeState: MutableState<ProfileAuthMode>,
    private val isRegisterMode: Boolean,
    private val onRegister: (String, String, String, String, String, (String) -> Unit) -> Unit,
    private val onLogin: (String, String, (String) -> Unit) -> Unit,
    private val emailState: MutableState<String>,
    private val resetCodeSentState: MutableState<Boolean>,
    private val statusState: MutableState<String>,
    private val resetCodeState: MutableState<String>,
    private val resetPasswordState: MutableState<String>,
    private val resetConfirmPasswordState: MutableState<String>,
    private val usernameState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val confirmPasswordState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading authModeState.value during composition subscribes this item, so a mode change
        // recomposes it and swaps the title.
        val authMode = authModeState.value
        ADSectionCard(
            title = when (authMode) {
                ProfileAuthMode.Login -> "登录账号"
                ProfileAuthMode.Register -> "注册 APP 账号"
                ProfileAuthMode.ForgotPassword -> "找回密码"
            },
        ) {
            // Every argument is passed straight through, so the content sees the same state
            // instances and callbacks that the caller created.
            AuthSectionContent(
                isResetMode = isResetMode,
                onSendResetCode = onSendResetCode,
                passwordVisualTransformation = passwordVisualTransformation,
                passwordKeyboardOptions = passwordKeyboardOptions,
                onResetPassword = onResetPassword,
                authModeState = authModeState,
                isRegisterMode = isRegisterMode,
                onRegister = onRegister,
                onLogin = onLogin,
                emailState = emailState,
                resetCodeSentState = resetCodeSentState,
                statusState = statusState,
                resetCodeState = resetCodeState,
                resetPasswordState = resetPasswordState,
                resetConfirmPasswordState = resetConfirmPasswordState,
                usernameState = usernameState,
                phoneState = phoneState,
                passwordState = passwordState,
                confirmPasswordState = confirmPasswordState,
            )
        }
    }
}

/*
 * Three auth modes: login, register and password recovery.
 */
package cn.torrotec.app.ui.profile

internal enum class ProfileAuthMode {
    Login,
    Register,
    ForgotPassword
}

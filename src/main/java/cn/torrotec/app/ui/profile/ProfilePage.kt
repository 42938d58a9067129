/*
 * Eight constants naming the pages of the profile section.
 */
package cn.torrotec.app.ui.profile

internal enum class ProfilePage {
    Main,
    Auth,
    AccountSettings,
    LocalFiles,
    CloudFiles,
    Billing,
    Feedback,
    About
}

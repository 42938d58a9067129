/*
 * Renders the profile header as a lazy-list item and wires the header's actions to the shared
 * profile state. Each call reads the current settings-menu and login flags. It then builds or
 * reuses remembered callbacks, each inside its own replace group, and passes them to
 * ProfileHeader. The callbacks act by writing to the MutableState holders given to the
 * constructor, such as page and authMode, rather than by navigating directly. Logout hands the
 * session store and the user, project and status states to logout.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.UserSessionStore
import kotlin.jvm.functions.Function3

/**
 * Holds the states the header reads and writes. The instance is invoked as the item content with
 * the item scope, composer and changed flags.
 */
internal class ProfileHeaderItem(
    private val sessionStore: UserSessionStore,
    private val showSettingsMenu: MutableState<Boolean>,
    private val authMode: MutableState<ProfileAuthMode>,
    private val page: MutableState<ProfilePage>,
    private val userSession: MutableState<UserSession?>,
    private val userState: MutableState<ProfileUserState>,
    private val cloudProjects: MutableState<List<CloudProjectDto>>,
    private val cloudStatus: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // When the changed flags match this masked pattern and the composer reports it may skip,
        // the item's previous output is kept and nothing below runs.
        if ((changed and 0x11) == 0x10) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) {
            traceEventStart(1139655888, changed, -1, "cn.torrotec.app.ui.profile.ProfileScreen.<anonymous>.<anonymous>.<anonymous> (ProfileScreen.kt:877)")
        }
        // Reading the value during composition ties this item to the menu state, so toggling the
        // menu recomposes the header.
        val settingsMenuExpanded = showSettingsMenu.value
        // Callbacks are remembered so recompositions reuse the same instances.
        composer.startReplaceGroup(-548141099)
        val onSettingsMenuExpandedChange: (Boolean) -> Unit = composer.cache(false) {
            { expanded: Boolean -> showSettingsMenu.value = expanded }
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-548139393)
        val onOpenAuth: () -> Unit = composer.cache(false) {
            { authMode.openAuth(page, ProfileAuthMode.Login) }
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-548137278)
        val onOpenRegister: () -> Unit = composer.cache(false) {
            { authMode.openAuth(page, ProfileAuthMode.Register) }
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-548135160)
        // Unlike the other callbacks, this one is rebuilt when a different sessionStore instance
        // arrives, so logout uses the current store.
        val onLogout: () -> Unit = composer.cache(composer.changedInstance(sessionStore)) {
            {
                logout(
                    sessionStore = sessionStore,
                    userSession = userSession,
                    userState = userState,
                    cloudProjects = cloudProjects,
                    cloudStatus = cloudStatus,
                )
            }
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-548133563)
        val onOpenAccountSettings: () -> Unit = composer.cache(false) {
            {
                // Account settings need a session, so a logged-out user is sent to openAuth in
                // Login mode instead. The check runs at click time, not at composition.
                if (userState.value.isLoggedIn) {
                    page.value = ProfilePage.AccountSettings
                } else {
                    authMode.openAuth(page, ProfileAuthMode.Login)
                }
            }
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-548128194)
        val onOpenFeedback: () -> Unit = composer.cache(false) {
            {
                // Feedback uses the same login gate as account settings.
                if (userState.value.isLoggedIn) {
                    page.value = ProfilePage.Feedback
                } else {
                    authMode.openAuth(page, ProfileAuthMode.Login)
                }
            }
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-548123240)
        val onOpenAbout: () -> Unit = composer.cache(false) {
            {
                page.value = ProfilePage.About
            }
        }
        composer.endReplaceGroup()
        // isLoggedIn is read again here, so the header's logged-in layout follows userState on
        // each recomposition.
        ProfileHeader(
            settingsMenuExpanded = settingsMenuExpanded,
            onSettingsMenuExpandedChange = onSettingsMenuExpandedChange,
            onOpenAuth = onOpenAuth,
            onOpenRegister = onOpenRegister,
            onLogout = onLogout,
            onOpenAccountSettings = onOpenAccountSettings,
            onOpenFeedback = onOpenFeedback,
            onOpenAbout = onOpenAbout,
            isLoggedIn = userState.value.isLoggedIn,
            composer = composer,
            changed = 14355888,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

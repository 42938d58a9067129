/*
 * Renders the user card as a lazy-list item from the current ProfileUserState and makes the card a
 * login entry point. The card's click callback is remembered once and checks the login state at
 * tap time. It calls openAuth in Login mode with authMode and page only for a logged-out user.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

internal class UserCardItem(
    private val userState: MutableState<ProfileUserState>,
    private val authMode: MutableState<ProfileAuthMode>,
    private val page: MutableState<ProfilePage>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skips recomposition when the changed flags match and the composer allows skipping.
        if ((changed and 0x11) == 0x10) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) {
            traceEventStart(1575412743, changed, -1, "cn.torrotec.app.ui.profile.ProfileScreen.<anonymous>.<anonymous>.<anonymous> (ProfileScreen.kt:894)")
        }
        // Snapshot of the user state passed to the card. Reading it here recomposes the item when
        // userState changes.
        val state = userState.value
        // The callback is remembered so recompositions reuse the same instance.
        composer.startReplaceGroup(-548116742)
        val onOpenAuth: () -> Unit = composer.cache(false) {
            {
                // A tap by a logged-in user does nothing.
                if (!userState.value.isLoggedIn) {
                    authMode.openAuth(page, ProfileAuthMode.Login)
                }
            }
        }
        composer.endReplaceGroup()
        UserCard(
            state = state,
            onClick = onOpenAuth,
            composer = composer,
            changed = 48,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

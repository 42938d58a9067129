/*
 * Keeps at most one UserSession as JSON in private SharedPreferences under a single key. Save
 * overwrites it, load reads it back and clear removes it.
 */
package cn.torrotec.app.data.user

import android.content.Context
import kotlinx.serialization.json.Json

internal class UserSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("user_session", Context.MODE_PRIVATE)
    /**
     * Stored JSON with extra keys still decodes, and null fields are left out when encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    fun load(): UserSession? {
        val raw = prefs.getString(KEY_SESSION, null) ?: return null
        // Stored data that cannot be decoded returns null, the same as having no saved session.
        return runCatching { json.decodeFromString<UserSession>(raw) }.getOrNull()
    }

    fun save(session: UserSession) {
        prefs.edit().putString(KEY_SESSION, json.encodeToString(UserSession.serializer(), session)).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_SESSION).apply()
    }

    private companion object {
        const val KEY_SESSION = "session"
    }
}

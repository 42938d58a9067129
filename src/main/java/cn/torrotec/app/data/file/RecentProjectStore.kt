/*
 * Keeps the recent-project list as one JSON array string under a single key in private
 * preferences. remember reads the stored list through load, merges the new record in with
 * mergeRecentProjects, writes the result back and returns it, so callers get the saved list
 * without loading again.
 */
package cn.torrotec.app.data.file

import android.content.Context
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Persists and retrieves the list of recently opened projects via SharedPreferences. */
class RecentProjectStore(context: Context) {
    private val prefs = context.getSharedPreferences("recent_projects", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    fun load(): List<RecentProjectRecord> {
        val text = prefs.getString(KEY_RECENTS, null) ?: return emptyList()
        // A stored string that fails to decode gives an empty list instead of throwing.
        return runCatching {
            json.decodeFromString(ListSerializer(RecentProjectRecord.serializer()), text)
        }.getOrDefault(emptyList())
    }

    fun remember(record: RecentProjectRecord): List<RecentProjectRecord> {
        val next = mergeRecentProjects(record, load())
        // apply() writes to disk in the background, but a load made straight after already sees
        // the new value in memory.
        prefs.edit().putString(
            KEY_RECENTS,
            json.encodeToString(ListSerializer(RecentProjectRecord.serializer()), next)
        ).apply()
        return next
    }

    private companion object {
        const val KEY_RECENTS = "items"
    }
}

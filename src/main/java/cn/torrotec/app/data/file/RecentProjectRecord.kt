package cn.torrotec.app.data.file

import android.net.Uri
import kotlinx.serialization.Serializable

/** Serializable record of a recently opened project file (URI + display metadata). */
@Serializable
data class RecentProjectRecord(
    val uri: String,
    val fileName: String,
    val projectName: String,
    val openedAt: Long
) {
    /**
     * Re-parsed on each access; the stored string stays the source of truth.
     */
    val androidUri: Uri get() = Uri.parse(uri)
}

/*
 * Writes a project as JSON into a cloud-projects folder under the app's files directory and
 * returns a recent-project record that points at that file. The file name is the given name, or
 * the project name when the given name is blank. Saving under an existing name overwrites that
 * file.
 */
package cn.torrotec.app.data.file

import android.content.Context
import android.net.Uri

import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.RawProjectFile

import java.io.File

class CloudProjectCacheStore(context: Context) {
    private val cacheDir = File(context.filesDir, "cloud-projects").apply {
        mkdirs()
    }

    fun save(
        fileName: String,
        project: RawProjectFile,
        scheme: AdjustmentScheme = project.calculationScheme(),
    ): RecentProjectRecord {
        val safeName = safeJsonFileName(fileName.ifBlank { project.projectName })
        val target = File(cacheDir, safeName)
        target.writeText(ProjectJsonCodec.encode(project, scheme), Charsets.UTF_8)
        return RecentProjectRecord(
            uri = Uri.fromFile(target).toString(),
            fileName = safeName,
            projectName = project.projectName,
            openedAt = System.currentTimeMillis(),
        )
    }

    private fun safeJsonFileName(name: String): String {
        val base = name.replace(Regex("""[\\/:*?"<>|]"""), "_")
        // Invalid characters become underscores, e.g. "a/b:c" becomes "a_b_c.json", while
        // "Plan.JSON" is kept as is.
        return if (base.endsWith(".json", ignoreCase = true)) base else "$base.json"
    }
}

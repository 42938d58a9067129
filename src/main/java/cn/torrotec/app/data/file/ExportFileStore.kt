/*
 * Manages result files in an "exports" folder under the app's external files directory, or under
 * the internal files directory when that is unavailable. list() reports files with supported
 * extensions, and rename() moves one to a sanitized name that does not collide. uriFor() exposes a
 * file through the FileProvider for sharing. Every operation finds its file by the absolute path
 * kept in ExportedResultFile.
 */
package cn.torrotec.app.data.file

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

class ExportFileStore(
    private val context: Context,
) {
    private val exportDir: File
        get() = File(context.getExternalFilesDir(null) ?: context.filesDir, "exports").apply { mkdirs() }

    fun list(): List<ExportedResultFile> {
        // Files are listed newest first by modification time, and a null from listFiles becomes an
        // empty list.
        return exportDir
            .listFiles { file -> file.isFile && file.extension.lowercase(Locale.ROOT) in supportedExtensions }
            .orEmpty()
            .sortedByDescending { it.lastModified() }
            .map { file ->
                ExportedResultFile(
                    name = file.name,
                    path = file.absolutePath,
                    byteSize = file.length(),
                    modifiedAt = file.lastModified(),
                    extension = file.extension.lowercase(Locale.ROOT),
                )
            }
    }

    fun delete(file: ExportedResultFile) {
        // Returns nothing, and whether File.delete succeeded is not reported.
        file.asFile().delete()
    }

    fun rename(file: ExportedResultFile, displayName: String): ExportedResultFile {
        val source = file.asFile()
        // Only a supported extension is taken from the name: "report.txt" gives base "report" and
        // extension "txt", while "report.v2" and a name without a dot keep the source's extension.
        val extension = displayName.substringAfterLast('.', "").takeIf { it.lowercase(Locale.ROOT) in supportedExtensions } ?: source.extension
        val targetBaseName = displayName.removeSuffix(".$extension").ifBlank { source.nameWithoutExtension }
        // If "report.pdf" already exists, the base "report" becomes "report-1.pdf".
        val target = uniqueFile(safeFileName(targetBaseName), extension)
        // A failed renameTo raises IllegalStateException through error().
        if (!source.renameTo(target)) {
            error("无法重命名文件")
        }
        return ExportedResultFile(
            name = target.name,
            path = target.absolutePath,
            byteSize = target.length(),
            modifiedAt = target.lastModified(),
            extension = target.extension.lowercase(Locale.ROOT),
        )
    }

    fun uriFor(file: ExportedResultFile): Uri {
        // The authority must match a FileProvider declared under that name, and the file must lie
        // under a path it shares.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file.asFile())
    }

    /**
     * Tries base.ext, then base-1.ext, base-2.ext and so on, returning the first name that does
     * not exist yet.
     */
    internal fun uniqueFile(baseName: String, extension: String): File {
        var candidate = File(exportDir, "$baseName.$extension")
        var index = 1
        while (candidate.exists()) {
            candidate = File(exportDir, "$baseName-$index.$extension")
            index += 1
        }
        return candidate
    }

    private fun ExportedResultFile.asFile(): File = File(path)

    internal companion object {
        val supportedExtensions = setOf("pdf", "docx", "txt", "csv")

        // Replaces characters that are not allowed in file names
        fun safeFileName(name: String): String {
            // For example, "a/b:c" becomes "a-b-c", and a blank result falls back to the fixed
            // default name.
            return name.replace(Regex("[\\\\/:*?\"<>|]"), "-").ifBlank { "ADJUST-成果" }
        }
    }
}

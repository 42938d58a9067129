/*
 * Describes one exported file as plain values and derives a display name and a MIME type from
 * them.
 */
package cn.torrotec.app.data.file

data class ExportedResultFile(
    val name: String,
    val path: String,
    val byteSize: Long,
    val modifiedAt: Long,
    val extension: String,
) {
    val displayName: String
        get() = name.substringBeforeLast('.', name)

    val mimeType: String
        get() = when (extension) {
            "pdf" -> "application/pdf"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "txt" -> "text/plain"
            "csv" -> "text/csv"
            else -> "text/plain"
        }
}

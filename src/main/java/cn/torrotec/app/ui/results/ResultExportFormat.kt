/*
 * Lists the result export formats, each pairing a user-facing label, a file extension stored
 * without a leading dot, and an icon.
 */
package cn.torrotec.app.ui.results

import androidx.compose.ui.graphics.vector.ImageVector
import cn.torrotec.app.core.design.ADIcons

internal enum class ResultExportFormat(
    val title: String,
    val extension: String,
    val icon: ImageVector,
) {
    Pdf("导出 PDF", "pdf", ADIcons.pdf),
    Word("导出 Word", "docx", ADIcons.word),
    Text("导出 TXT", "txt", ADIcons.textDoc),
    /**
     * The label also names Excel, but this format's file extension is csv.
     */
    Csv("导出 Excel/CSV", "csv", ADIcons.tableCells),
}

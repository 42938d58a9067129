/*
 * Suspending wrapper returning the export file list the given function supplies.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.file.ExportedResultFile

suspend fun loadLocalExports(exportFiles: () -> List<ExportedResultFile>): List<ExportedResultFile> {
        return exportFiles()
}

/*
 * Callback that takes an exported result file, ignores it and always returns null.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.file.ExportedResultFile
import kotlin.jvm.functions.Function1

internal object IgnoreExportedResult : Function1<ExportedResultFile, Nothing?> {
    override fun invoke(file: ExportedResultFile): Nothing? {
        return null
    }
}

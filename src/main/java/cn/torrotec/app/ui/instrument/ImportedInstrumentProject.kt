/*
 * Pairs a file name with a RawProjectFile; equality compares both fields.
 */
package cn.torrotec.app.ui.instrument

import cn.torrotec.app.domain.model.RawProjectFile

data class ImportedInstrumentProject(
    val fileName: String,
    val project: RawProjectFile
)

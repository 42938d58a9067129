/*
 * Immutable station–target pair tagged with a free-text type and note.
 */
package cn.torrotec.app.domain.model

data class GrossErrorTreatmentRecord(
    val station: String,
    val target: String,
    val type: String,
    val note: String
)

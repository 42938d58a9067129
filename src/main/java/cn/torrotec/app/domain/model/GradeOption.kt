package cn.torrotec.app.domain.model

/**
 * One grade choice: label is shown to the user, value is the grade code stored in the scheme.
 */
data class GradeOption(
    val label: String,
    val value: String,
)

/*
 * Immutable step data; index is a String, so it carries no numeric ordering.
 */
package cn.torrotec.app.ui.compute

internal data class WorkflowStepModel(
    val index: String,
    val title: String,
    val subtitle: String,
)

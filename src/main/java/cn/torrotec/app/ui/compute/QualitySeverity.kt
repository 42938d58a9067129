/*
 * Severity levels; only Danger moves QualityIssue's color off warning.
 */
package cn.torrotec.app.ui.compute

internal enum class QualitySeverity {
    Warning,
    Danger,
}

/*
 * Four workflow states as plain constants with no data or logic.
 */
package cn.torrotec.app.ui.compute

internal enum class WorkflowState { Done, Active, Waiting, Idle }

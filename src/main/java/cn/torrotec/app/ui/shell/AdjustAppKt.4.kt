package cn.torrotec.app.ui.shell

import androidx.compose.runtime.MutableState
import cn.torrotec.app.core.navigation.AppDestination
import cn.torrotec.app.data.file.RecentProjectRecord
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.RawProjectFile
import java.security.MessageDigest

/** Builds a header line followed by the issues as a numbered list, one per line. */
private fun validationMessage(issues: List<String>): String {
  // Numbering starts at 1. With an empty list only the header and a trailing newline remain.
  return "数据检查未通过：\n" + issues.mapIndexed { index, issue -> "${index + 1}. $issue" }.joinToString("\n")
}

/**
 * A null type is never in the set, so it counts as unknown.
 */
private fun isKnownPointType(type: Int?): Boolean = type in setOf(1, 3, 4, 10, 11, 13, 14)

/** Lowercase hex SHA-256 of the UTF-8 bytes of [text]. */
private fun sha256(text: String): String {
  val bytes = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
  // "%02x" zero-pads each byte to two digits and prints a negative byte as unsigned, so -1 becomes
  // "ff". The 32-byte digest therefore gives exactly 64 characters.
  return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
}

/**
 * Assigning to a MutableState value makes composables that read it recompose.
 */
private fun setDestination(state: MutableState<AppDestination>, destination: AppDestination) {
  state.value = destination
}

private fun setActiveProject(state: MutableState<ActiveProject?>, project: ActiveProject) {
  state.value = project
}

private fun setRawProjectFile(state: MutableState<RawProjectFile?>, file: RawProjectFile) {
  state.value = file
}

private fun setAdjustmentScheme(state: MutableState<AdjustmentScheme?>, scheme: AdjustmentScheme) {
  state.value = scheme
}

private fun setAdjustmentResult(state: MutableState<AdjustmentResult?>, result1: AdjustmentResult) {
  state.value = result1
}

private fun setUserSession(state: MutableState<UserSession?>, session: UserSession) {
  state.value = session
}

private fun setCloudProjects(state: MutableState<List<CloudProjectDto>?>, list: List<CloudProjectDto>) {
  state.value = list
}

private fun setMessage(state: MutableState<String?>, string: String) {
  state.value = string
}

/**
 * Only stores the function; it is not called here.
 */
private fun setPendingAction(state: MutableState<(() -> Unit)?>, function: () -> Unit) {
  state.value = function
}

private fun setRecentProjects(state: MutableState<List<RecentProjectRecord>?>, list: List<RecentProjectRecord>) {
  state.value = list
}

private fun setSecondaryMessage(state: MutableState<String?>, string: String) {
  state.value = string
}

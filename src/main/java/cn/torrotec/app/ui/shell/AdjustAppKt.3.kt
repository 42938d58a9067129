package cn.torrotec.app.ui.shell

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import cn.torrotec.app.data.file.ProjectImportParser
import cn.torrotec.app.data.file.ProjectJsonCodec
import cn.torrotec.app.data.file.RecentProjectRecord
import cn.torrotec.app.data.sample.SampleProjectEntry
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.ui.profile.CloudUploadPayload
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File

private fun SampleProjectEntry.toActiveProject(): ActiveProject {
    val displayName = sampleDisplayName(fileName)
    return ActiveProject(fileName, project.withDisplayName(displayName), true)
}

private fun RawProjectFile.withDisplayName(name: String): RawProjectFile {
    // Plus overwrites any existing NAME or Name key, so the sample's file name always wins over
    // the name stored inside the sample.
    return copy(net = net.orEmpty() + mapOf("NAME" to JsonPrimitive(name), "Name" to JsonPrimitive(name)))
}

private fun ActiveProject.toRecentRecord(uri: String): RecentProjectRecord =
    RecentProjectRecord(uri, fileName, project.projectName, System.currentTimeMillis())

private fun setActiveProject(
    next: ActiveProject,
    updateProject: (ActiveProject) -> Unit,
    updateScheme: (AdjustmentScheme) -> Unit,
    updateResult: (AdjustmentResult?) -> Unit
) {
    // The scheme is computed before any update, so if it throws, no state changes; the old result
    // is cleared because it belongs to the previous project.
    val scheme = next.project.calculationScheme()
    updateProject(next)
    updateScheme(scheme)
    updateResult(null)
}

private fun documentFileName(context: Context, uri: Uri): String? {
    // File URIs have no provider to query, so the last path segment serves as the name.
    if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.lastPathSegment
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null).use { cursor ->
        if (cursor?.moveToFirst() == true) {
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0) return cursor.getString(index)
        }
    }
    return null
}

private fun readProjectFromUri(context: Context, uri: Uri): ActiveProject {
    val fileName = documentFileName(context, uri) ?: "导入项目.json"
    val bytes = if (uri.scheme == ContentResolver.SCHEME_FILE) {
        File(uri.path ?: throw IllegalStateException("无效文件路径")).readBytes()
    } else {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IllegalStateException("无法读取文件")
    }
    val project = ProjectImportParser.parse(fileName, bytes)
    return ActiveProject(safeJsonFileName(fileName.ifBlank { project.projectName }), project, false)
}

private fun cloudUploadPayload(
    fileName: String,
    project: RawProjectFile,
    scheme: AdjustmentScheme,
    result: AdjustmentResult? = null
): CloudUploadPayload {
    val content = ProjectJsonCodec.encode(project, scheme, result)
    val safeName = safeJsonFileName(fileName.ifBlank { project.projectName })
    return CloudUploadPayload(
        safeName,
        content,
        content.toByteArray(Charsets.UTF_8).size.toLong(),
        sha256(canonicalJson(Json.parseToJsonElement(content)))
    )
}

private fun safeJsonFileName(name: String): String {
    // Each of \ / : * ? " < > | becomes "_", so "a/b:c" gives "a_b_c.json"; "X.JSON" keeps its
    // suffix.
    val cleaned = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    return if (cleaned.endsWith(".json", true)) cleaned else "$cleaned.json"
}

// Renders JSON with object keys sorted so the hash does not depend on key order.
private fun canonicalJson(element: JsonElement): String = when (element) {
    is JsonObject -> element.entries
        .sortedBy { it.key }
        .joinToString(prefix = "{", postfix = "}") { (key, value) ->
            "${JsonPrimitive(key)}:${canonicalJson(value)}"
        }
    is JsonArray -> element.joinToString(prefix = "[", postfix = "]") { canonicalJson(it) }
    else -> element.toString()
}

/**
 * "samples/demo.json" gives "demo"; only ".json" or ".JSON" is removed, so "a.Json" stays whole.
 */
private fun sampleDisplayName(fileName: String): String {
    return fileName
        .substringAfterLast('/')
        .removeSuffix(".json")
        .removeSuffix(".JSON")
        .trim()
        .ifBlank { "未命名项目" }
}

private fun validateAdjustmentInput(project: RawProjectFile): List<String> {
    val messages = mutableListOf<String>()
    if (project.stations.isEmpty()) messages += "至少需要录入 1 个测站。"
    if (project.observations.isEmpty()) messages += "至少需要录入 1 条观测。"

    val stationNames = project.stations.map { it.name.trim() }
    if (stationNames.any { it.isBlank() }) messages += "测站点号不能为空。"
    // Names are compared trimmed and case-insensitively; each group reports its first spelling,
    // and at most 4 are shown.
    val duplicates = stationNames
        .filter { it.isNotBlank() }
        .groupBy { it.lowercase() }
        .values
        .filter { it.size > 1 }
        .map { it.first() }
        .sorted()
    if (duplicates.isNotEmpty()) messages += "测站点号重复：${duplicates.take(4).joinToString("、")}。"

    val stationKeys = stationNames.map { it.lowercase() }.toSet()
    // If two table entries share a name, associateBy keeps the last one.
    val coordinateStations = project.stationsCoordinates.orEmpty().associateBy { it.name.trim().lowercase() }
    val knownStations = project.stations.filter { isKnownPointType(it.type) }
    if (knownStations.isEmpty()) {
        messages += "至少需要 1 个已知点。"
    }
    knownStations.forEach { station ->
        val name = station.name.trim().ifBlank { "未命名点" }
        val coords = coordinateStations[station.name.trim().lowercase()]
        // A station's own coordinate overrides the coordinate-table entry one axis at a time, so
        // the two sources can mix.
        val x = station.x ?: coords?.x
        val y = station.y ?: coords?.y
        val z = station.z ?: coords?.z
        // A known point passes with a full XY pair, with H alone, or with both; X without Y is
        // still flagged.
        if ((x == null || y == null) && z == null) {
            messages += "已知点 $name 缺少坐标，请至少录入 XY 或 H。"
        } else if ((x == null) != (y == null)) {
            messages += "已知点 $name 的平面坐标不完整，X/Y 需同时填写。"
        }
    }
    project.observations.forEach { observation ->
        val station = observation.station.trim()
        val target = observation.target.trim()
        val label = if (station.isBlank() || target.isBlank()) "观测记录" else "$station -> $target"
        if (station.isBlank() || target.isBlank()) messages += "$label 的测站或目标点不能为空。"
        if (station.isNotBlank() && station.lowercase() !in stationKeys) messages += "观测 $label 引用了不存在的测站 $station。"
        if (target.isNotBlank() && target.lowercase() !in stationKeys) messages += "观测 $label 引用了不存在的目标点 $target。"
        if (station.isNotBlank() && station.equals(target, true)) messages += "观测 $label 的测站和目标点不能相同。"
        observation.distance?.let { if (it <= 0.0) messages += "观测 $label 的距离必须大于 0。" }
        observation.direction?.let { if (it < 0.0 || it >= 360.0) messages += "观测 $label 的方向值应在 0 到 360 之间。" }
        observation.height?.let { if (kotlin.math.abs(it) > 10_000.0) messages += "观测 $label 的高差数值异常，请检查单位。" }
    }
    // At most 8 messages are returned, so later checks can be dropped when earlier ones fill the
    // list.
    return messages.take(8)
}

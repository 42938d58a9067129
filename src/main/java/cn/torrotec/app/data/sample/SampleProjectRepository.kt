/*
 * Reads JSON sample projects bundled in the app's assets and summarizes them with the adjustment
 * engine. listFileNames supplies ordered names and loadProject parses one file; the list methods
 * run both for every file, rereading all samples on each call. loadEntries also renames each
 * summary and reclassifies its network type.
 */
package cn.torrotec.app.data.sample

import android.content.Context
import cn.torrotec.app.domain.adjustment.AdjustmentSummary
import cn.torrotec.app.domain.adjustment.LocalAdjustmentEngine
import cn.torrotec.app.domain.model.RawProjectFile
import java.text.Collator
import java.util.Locale
import kotlinx.serialization.json.Json

class SampleProjectRepository(
    private val context: Context,
    private val engine: LocalAdjustmentEngine = LocalAdjustmentEngine(),
) {
    /**
     * PRIMARY strength lets case and accent differences compare equal while sorting names.
     */
    private val fileNameCollator = Collator.getInstance(Locale.CHINA).apply {
        strength = Collator.PRIMARY
    }
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
    }

    /**
     * Null asset listings become an empty list; the suffix filter is case-sensitive.
     */
    fun listFileNames(): List<String> =
        context.assets.list(SAMPLE_DIR)
            ?.filter { it.endsWith(".json") }
            ?.sortedWith { left, right -> fileNameCollator.compare(left, right) }
            ?: emptyList()

    /**
     * Throws if the asset is missing or fails to decode; use closes the stream either way.
     */
    fun loadProject(fileName: String): RawProjectFile =
        context.assets.open("$SAMPLE_DIR/$fileName").use { input ->
            json.decodeFromString<RawProjectFile>(input.readBytes().decodeToString())
        }

    /**
     * Unlike loadEntries, leaves the summary's projectName and networkType as the engine set them.
     */
    fun loadSummaries(): List<AdjustmentSummary> =
        listFileNames().map { fileName -> engine.summarize(loadProject(fileName)) }

    fun loadEntries(): List<SampleProjectEntry> =
        listFileNames().map { fileName ->
            val project = loadProject(fileName)
            val displayName = sampleDisplayName(fileName)
            SampleProjectEntry(
                fileName = fileName,
                project = project,
                summary = engine.summarize(project).copy(
                    projectName = displayName,
                    networkType = classifyProject(displayName, project),
                ),
            )
        }

    fun loadFirstLevelingProject(): RawProjectFile? {
        // First match in sorted order; null, with nothing loaded, when no name has the prefix.
        val fileName = listFileNames().firstOrNull { it.startsWith("水准网") }
        return fileName?.let(::loadProject)
    }

    private companion object {
        const val SAMPLE_DIR = "sample-projects"

        /**
         * For example, "x/水准网1.json" becomes "水准网1"; blank results fall back to the placeholder.
         */
        fun sampleDisplayName(fileName: String): String =
            fileName.substringAfterLast('/')
                .removeSuffix(".json")
                .removeSuffix(".JSON")
                .trim()
                .ifBlank { "未命名项目" }

        /**
         * Keywords are checked in order and the first match wins; otherwise any observation
         * carrying a distance selects the mixed type.
         */
        fun classifyProject(name: String, project: RawProjectFile): String =
            when {
                name.contains("水准") -> "水准网"
                name.contains("测角") -> "测角网"
                name.contains("导线") -> "导线水准网"
                name.contains("图根") -> "图根控制网"
                project.observations.any { it.distance != null } -> "边角混合控制网"
                else -> "平面控制网"
            }
    }
}

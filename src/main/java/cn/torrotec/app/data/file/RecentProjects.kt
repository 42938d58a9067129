/*
 * Maintains the recent-projects list. Sample projects are recorded under a "sample:" URI built
 * from their file name and real files under their own URI. Each opened project moves to the front,
 * with older entries for its URI removed.
 */
package cn.torrotec.app.data.file

/** Prefix marking recent-project URIs that refer to sample projects. */
const val SAMPLE_PROJECT_URI_PREFIX = "sample:"

/**
 * Example: "a.json" becomes "sample:a.json"; isSampleProjectRecord checks only this prefix, so
 * other uris count as real files.
 */
fun sampleProjectRecentUri(fileName: String): String = "$SAMPLE_PROJECT_URI_PREFIX$fileName"

fun RecentProjectRecord.isSampleProjectRecord(): Boolean = uri.startsWith(SAMPLE_PROJECT_URI_PREFIX)

/** Most-recent-first list: [opened] replaces any prior entry with the same uri, then capped at [maxSize] (at least 1). */
fun mergeRecentProjects(
    opened: RecentProjectRecord,
    existing: List<RecentProjectRecord>,
    maxSize: Int = 8
): List<RecentProjectRecord> =
    (listOf(opened) + existing.filterNot { it.uri == opened.uri }).take(maxSize.coerceAtLeast(1))

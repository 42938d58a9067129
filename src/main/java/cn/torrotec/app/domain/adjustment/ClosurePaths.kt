/*
 * Rebuilds a path from a predecessor matrix as point indices ordered from start to end.
 */
package cn.torrotec.app.domain.adjustment

internal data class ClosurePaths(
    val previous: Array<IntArray>,
    val distance: Array<IntArray>
) {
    fun path(from: Int, to: Int): List<Int> {
        // Out-of-range indices, or a distance of 99999 or more, give an empty list.
        if (
            from !in previous.indices ||
            to !in previous.indices ||
            distance[from][to] >= 99999
        ) {
            return emptyList()
        }
        val path = mutableListOf(to)
        var current = to
        var guard = 0
        // Walks the predecessors back from the end point, and the guard bounds the number of
        // steps.
        while (current != from && guard < previous.size + 2) {
            val next = previous[from][current]
            if (next < 0) return emptyList()
            path += next
            current = next
            guard += 1
        }
        return path.reversed()
    }
}

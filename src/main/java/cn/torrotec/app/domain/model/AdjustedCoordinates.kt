/*
 * Copies the plane coordinates of an adjustment result into the project's stationsCoordinates,
 * taking each point's type and fallback height from the project. A null result, or fewer than two
 * usable points, leaves the project unchanged.
 */
package cn.torrotec.app.domain.model

fun RawProjectFile.withAdjustmentCoordinates(result: AdjustmentResult?): RawProjectFile {
    val adjustedCoordinates =
        result
            ?.stations
            .orEmpty()
            .mapNotNull { station ->
                val x = station.x
                val y = station.y
                // A missing axis or the pair (0, 0) means no usable result, so the station is
                // dropped.
                if (x == null || y == null || x == 0.0 && y == 0.0) {
                    return@mapNotNull null
                }
                // Searches stations before stationsCoordinates; a missing z falls back to the
                // match.
                val original =
                    stations.firstOrNull { it.name == station.name }
                        ?: stationsCoordinates.orEmpty().firstOrNull { it.name == station.name }
                // Only the name, type and coordinates are filled. Example: result points A (10,
                // 20), B (0, 0) and C with no y leave only A, so the project is returned
                // unchanged.
                RawStation(
                    name = station.name,
                    type = original?.type,
                    x = x,
                    y = y,
                    z = station.z ?: original?.z,
                )
            }
    // Below two points, returns the receiver unchanged.
    if (adjustedCoordinates.size < 2) {
        return this
    }
    return copy(stationsCoordinates = adjustedCoordinates)
}

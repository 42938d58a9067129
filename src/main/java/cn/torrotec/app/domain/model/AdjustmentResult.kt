/*
 * Bundles the outcome of one network adjustment: station results, per-type observation records,
 * graph edges, error ellipses, gross-error findings, unit weights and summaries.
 */
package cn.torrotec.app.domain.model

data class AdjustmentResult(
    val projectName: String,
    val message: String,
    val method: NetworkMethod,
    val stations: List<StationResult>,
    val closureRecords: List<ClosureRecord>,
    val directionRecords: List<DirectionRecord>,
    val distanceRecords: List<DistanceRecord>,
    val pointErrorRecords: List<PointErrorRecord>,
    val heightRecords: List<HeightRecord>,
    val levelingResults: List<LevelingResultRecord>,
    val graphEdges: List<GraphEdge>,
    val ellipses: List<ErrorEllipse>,
    val grossErrorRecords: List<GrossErrorRecord>,
    val unitWeight: Double,
    val levelingUnitWeight: Double? = null,
    val networkSummary: NetworkSummary,
    val precision: PrecisionSummary?,
) {
    /**
     * Linear search by exact name; returns the first match, or null when none matches.
     */
    fun station(name: String): StationResult? = stations.firstOrNull { it.name == name }
}

/*
 * Holds the point counts, error extremes, distance statistics, iteration count and redundancy for
 * one network as immutable values, with no derived fields.
 */
package cn.torrotec.app.domain.model

data class NetworkSummary(
    val knownPoints: Int,
    val unknownPoints: Int,
    val unknownEdges: Int,
    val maxPointError: Double,
    val minPointError: Double,
    val avgPointError: Double,
    val maxInterError: Double,
    val maxScaleError: Double,
    val postMu: Double,
    val totalDistance: Double,
    val averageDistance: Double,
    val minDistance: Double,
    val maxDistance: Double,
    val iterations: Int,
    val redundancy: Int
)

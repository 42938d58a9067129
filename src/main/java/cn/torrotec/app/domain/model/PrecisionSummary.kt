/*
 * Bundles mu, vtpv, observation counts, unknown points and redundancy as immutable values.
 */
package cn.torrotec.app.domain.model

data class PrecisionSummary(
    val mu: Double,
    val vtpv: Double,
    val r: Int,
    val directionObservations: Int,
    val distanceObservations: Int,
    val unknownPoints: Int,
    val redundancy: Int
)

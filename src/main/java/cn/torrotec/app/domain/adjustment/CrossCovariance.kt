/*
 * Immutable value holder for four Double terms, compared structurally.
 */
package cn.torrotec.app.domain.adjustment

public data class CrossCovariance(
    val xx: Double,
    val yy: Double,
    val x1y2: Double,
    val x2y1: Double,
)

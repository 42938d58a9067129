/*
 * Holds one station-to-target error row supplied by the caller.
 */
package cn.torrotec.app.domain.model

import kotlin.math.hypot

/**
 * m defaults to hypot(mt, md): mt 3 and md 4 give 5.
 */
data class PointErrorRecord(
    val station: String,
    val target: String,
    val azimuth: Double,
    val mt: Double,
    val md: Double,
    val m: Double = hypot(mt, md),
    val ppm: Double = 0.0,
    val relativePrecision: Double,
    val relativeDenominator: Int = 0,
    val t: Double,
    val distance: Double,
    val ma: Double
)

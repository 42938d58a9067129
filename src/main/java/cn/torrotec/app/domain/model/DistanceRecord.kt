/*
 * One station-to-target distance with numeric observed, correction and adjusted values; the
 * statistics default to null.
 */
package cn.torrotec.app.domain.model

data class DistanceRecord(
    val station: String,
    val target: String,
    val observed: Double,
    val correction: Double,
    val adjusted: Double,
    val azimuth: String,
    val rms: Double? = null,
    val rmsPerKm: Double? = null,
    val redundancy: Double? = null
)

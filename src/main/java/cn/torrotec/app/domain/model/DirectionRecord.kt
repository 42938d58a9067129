/*
 * One station-to-target direction observation, with its correction and adjusted value all kept as
 * strings.
 */
package cn.torrotec.app.domain.model

data class DirectionRecord(
    val station: String,
    val target: String,
    val observed: String,
    val correction: String,
    val adjusted: String,
    val isZero: Boolean,
    val rms: Double? = null,
    val azimuth: String? = null,
    val redundancy: Double? = null
)

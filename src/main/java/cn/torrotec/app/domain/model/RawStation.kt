/*
 * Serializable station record in which only the name is required; absent type, coordinates and
 * instrument height decode as null.
 */
package cn.torrotec.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class RawStation(
    val name: String,
    val type: Int? = null,
    val x: Double? = null,
    val y: Double? = null,
    val z: Double? = null,
    val instrumentHeight: Double? = null
)

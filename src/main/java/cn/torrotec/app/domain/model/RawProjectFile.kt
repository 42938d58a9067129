/*
 * Holds a deserialized project file, with stations, observations and loose JSON maps for network
 * and parameters, and derives the known-point count, the project name and the adjustment scheme
 * from them.
 */
package cn.torrotec.app.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class RawProjectFile(
    val version: String? = "1.0",
    val format: String? = "ADJUST-App",
    val net: Map<String, JsonElement>? = null,
    val stations: List<RawStation> = emptyList(),
    val observations: List<RawObservation> = emptyList(),
    val para: Map<String, JsonElement>? = null,
    @SerialName("stations_coordinates") val stationsCoordinates: List<RawStation>? = null,
) {
    val knownPointCount: Int
        get() = stations.count { isKnownPointType(it.type) }
    val projectName: String
        get() = net.stringValue("NAME", "Name") ?: "当前项目"

    /**
     * Without para the caller's fallback is returned; with para a fresh default scheme takes the
     * parameters and the fallback is ignored.
     */
    fun calculationScheme(fallback: AdjustmentScheme = AdjustmentScheme()): AdjustmentScheme =
        if (para == null) fallback else AdjustmentScheme().applyingProjectParameters(para)

    private fun isKnownPointType(type: Int?): Boolean {
        val value = type ?: 0
        // Type 12 matches by tens digit, 21 by units digit, 4 and 14 by the set; null counts as 0,
        // never known.
        return value / 10 == 1 || value % 10 == 1 || value in setOf(4, 14)
    }
}

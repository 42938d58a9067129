/*
 * A named station whose x and y can be updated; z is optional.
 */
package cn.torrotec.app.domain.adjustment

internal data class MutablePlanarStation(
    val name: String,
    val type: Int,
    var x: Double,
    var y: Double,
    var z: Double?,
)

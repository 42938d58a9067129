package cn.torrotec.app.domain.adjustment

/**
 * A named station with an integer type and mutable, nullable x, y and z.
 */
internal data class IosEngineStation(
    val name: String,
    val type: Int,
    var x: Double?,
    var y: Double?,
    var z: Double?
)

/*
 * Three network kinds, each pairing an integer code with a display title.
 */
package cn.torrotec.app.domain.model

enum class NetworkMethod(val code: Int, val title: String) {
    Leveling(0, "水准网"),
    Planar(1, "平面网"),
    Mixed(2, "混合控制网")
}

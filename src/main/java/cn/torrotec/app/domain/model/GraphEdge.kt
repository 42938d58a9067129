/*
 * Immutable value pairing a station and target with a known-line flag.
 */
package cn.torrotec.app.domain.model

data class GraphEdge(
    val station: String,
    val target: String,
    val isKnownLine: Boolean
)

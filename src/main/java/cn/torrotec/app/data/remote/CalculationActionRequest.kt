/*
 * Serializes to a JSON body with one "action" string field.
 */
package cn.torrotec.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class CalculationActionRequest(val action: String)

/*
 * Manual payment claim reply; missing JSON fields decode as empty strings.
 */
package cn.torrotec.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ManualPaymentClaimResponse(
    val msg: String = "",
    val status: String = ""
)

/*
 * Manual payment creation body; both fields are required and serialize as snake_case keys.
 */
package cn.torrotec.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ManualPaymentCreateRequest(
    @SerialName("plan_type")
    val planType: String,
    @SerialName("pay_method")
    val payMethod: String
)

/*
 * Wraps the billing status, which arrives nested under a JSON "billing" key.
 */
package cn.torrotec.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class BillingStatusResponse(val billing: BillingStatusDto)

/*
 * Serializable payload holding a Google Play product ID, purchase token and package name.
 */
package cn.torrotec.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GooglePlayPurchaseVerifyRequest(
    val productId: String,
    val purchaseToken: String,
    val packageName: String
)

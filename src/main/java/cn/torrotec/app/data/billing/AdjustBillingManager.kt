package cn.torrotec.app.data.billing

import com.android.billingclient.api.ProductDetails

/**
 * Prefers the one-time offer price, then the first subscription phase; empty string when neither
 * exists.
 */
private fun ProductDetails.priceText(): String {
    return oneTimePurchaseOfferDetailsList?.firstOrNull()?.formattedPrice
        ?: subscriptionOfferDetails?.firstOrNull()
            ?.pricingPhases
            ?.pricingPhaseList
            ?.firstOrNull()
            ?.formattedPrice
        ?: ""
}

/**
 * Null when the product has neither offer kind.
 */
private fun ProductDetails.offerToken(): String? {
    return oneTimePurchaseOfferDetailsList?.firstOrNull()?.offerToken
        ?: subscriptionOfferDetails?.firstOrNull()?.offerToken
}

// Hex form of the string's hash code, read as unsigned.
private fun String.stableBillingId(): String {
    return hashCode().toUInt().toString(16)
}

/*
 * One plan as displayed, with price and title taken from Play or the fallbacks.
 */
package cn.torrotec.app.data.billing

data class BillingPlanProduct(
    val item: BillingProductItem,
    val priceText: String,
    val title: String,
    val available: Boolean,
)

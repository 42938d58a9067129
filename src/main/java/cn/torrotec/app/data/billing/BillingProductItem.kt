/*
 * Local definition of a purchasable plan, with its Play product type and fallback price.
 */
package cn.torrotec.app.data.billing

data class BillingProductItem(
    val productId: String,
    val productType: String,
    val title: String,
    val subtitle: String,
    val fallbackPriceText: String,
)

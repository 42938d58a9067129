/*
 * Local catalogue of the two plans on sale: a monthly subscription and a one-time lifetime
 * purchase. Its IDs and types drive the Play product query, and its titles and prices are shown
 * when Play data is missing.
 */
package cn.torrotec.app.data.billing

import com.android.billingclient.api.BillingClient

object AdjustBillingProducts {
    const val MONTHLY_PRODUCT_ID = "iadjust_monthly"
    const val LIFETIME_PRODUCT_ID = "iadjust_lifetime"

    val items = listOf(
        BillingProductItem(
            productId = MONTHLY_PRODUCT_ID,
            productType = BillingClient.ProductType.SUBS,
            title = "月租版",
            subtitle = "50 元/月，到期后自动降级为免费用户",
            fallbackPriceText = "50 元/月",
        ),
        BillingProductItem(
            productId = LIFETIME_PRODUCT_ID,
            productType = BillingClient.ProductType.INAPP,
            title = "一次性购买",
            subtitle = "500 元永久授权",
            fallbackPriceText = "500 元",
        ),
    )

}

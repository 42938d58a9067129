/*
 * Plan data for a billing screen: display strings, highlights, and an optional linked product.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.billing.BillingPlanProduct

internal data class BillingPlanOption(
    val code: String,
    val name: String,
    val quota: String,
    val fallbackPrice: String,
    val actionTitle: String,
    val highlights: List<String>,
    val product: BillingPlanProduct? = null
)

/*
 * Turns the Play catalogue into plan options and draws one card per option. billingPlanOptions
 * walks AdjustBillingProducts.items and joins each item with any loaded Play product that has the
 * same productId. planCode maps each item to the server's plan code. A card compares that code
 * with currentPlan to decide on the current-plan pill and hands the whole option to onBuy.
 * playItem recovers the Play item even before product details arrive.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADPillTone
import cn.torrotec.app.core.design.ADPrimaryButton
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.core.design.ADStatusPill
import cn.torrotec.app.data.billing.AdjustBillingProducts
import cn.torrotec.app.data.billing.BillingPlanProduct
import cn.torrotec.app.data.billing.BillingProductItem

/**
 * The two plans in store order, each with its loaded Play product when there is one. The Play
 * price wins over the fallback price once products are loaded.
 */
internal fun billingPlanOptions(products: List<BillingPlanProduct>): List<BillingPlanOption> =
    AdjustBillingProducts.items.map { item ->
        val product = products.firstOrNull { it.item.productId == item.productId }
        // With no products loaded, product is null, so the name is the item's own title and the
        // card later shows fallbackPrice. Once the matching product loads, its title replaces the
        // name. Only the lifetime plan gets the purchase action title; every other plan gets the
        // subscription one.
        BillingPlanOption(
            code = item.planCode(),
            name = product?.title ?: item.title,
            quota = "不限次计算",
            fallbackPrice = item.fallbackPriceText,
            actionTitle = if (item.planCode() == "lifetime") "Google Play 购买" else "Google Play 订阅",
            highlights = listOf(item.subtitle),
            product = product,
        )
    }

// Play product IDs and the server's plan codes name the same two plans.
internal fun BillingProductItem.planCode(): String =
    if (productId == AdjustBillingProducts.LIFETIME_PRODUCT_ID) "lifetime" else "monthly"

/** The Play item of a plan, whether or not its product details have loaded. */
internal fun BillingPlanOption.playItem(): BillingProductItem =
    product?.item ?: AdjustBillingProducts.items.first { it.planCode() == code }

/**
 * currentPlan is compared with option.code, so it must hold a plan code such as "lifetime" or
 * "monthly", not a display name.
 */
@Composable
internal fun BillingPlanOptionCard(
    option: BillingPlanOption,
    currentPlan: String,
    onBuy: (BillingPlanOption) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(ADSpacing.md),
        verticalArrangement = Arrangement.spacedBy(ADSpacing.xs),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                option.name,
                modifier = Modifier.weight(1f),
                color = ADColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            // The pill sits between the weighted name and the price, so when the row runs short of
            // space the name gives way and the price keeps its width.
            if (option.code == currentPlan) ADStatusPill("当前套餐", ADPillTone.Green)
            Text(
                option.product?.priceText ?: option.fallbackPrice,
                color = ADColors.primary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(option.quota, color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        // Loaded but not offered by Play (no Play Store, or the product is missing there).
        if (option.product?.available == false) {
            Text("Google Play 暂不可用，可扫码付款", color = ADColors.warning, style = MaterialTheme.typography.bodySmall)
        }
        // Each highlight becomes its own bullet line. billingPlanOptions supplies exactly one, the
        // item's subtitle.
        option.highlights.forEach { line ->
            Text("· $line", color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        // The buy button is shown even when Play does not offer the product; onBuy receives the
        // full option and handles that case.
        ADPrimaryButton(
            text = option.actionTitle,
            icon = ADIcons.creditCard,
            modifier = Modifier.fillMaxWidth(),
            onClick = { onBuy(option) },
        )
    }
}

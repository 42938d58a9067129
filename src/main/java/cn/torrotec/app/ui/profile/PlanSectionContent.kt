/*
 * Renders the plan-purchase section of the profile list inside a section card. A muted rounded
 * surface stacks one billing option card per plan, and each card is compared against the user's
 * current plan. 1dp separators sit between neighbouring cards, and an optional status line appears
 * below the surface. Purchases flow back up through onBuy, and the composable keeps no state
 * beyond the remembered wrapper around that callback.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADRadius
import cn.torrotec.app.core.design.ADSectionCard
import cn.torrotec.app.core.design.ADSpacing

@Composable
internal fun LazyItemScope.planSectionContent(
    state: ProfileUserState,
    planOptions: List<BillingPlanOption>,
    onBuy: (BillingPlanOption) -> Unit,
    status: String
) {
    ADSectionCard("套餐购买") {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(ADRadius.sm),
            color = ADColors.surfaceMuted
        ) {
            Column {
                // A separator follows an option only when index < lastIndex. With three options,
                // indices 0 and 1 get a line after them and index 2 does not, and an empty list
                // draws nothing.
                planOptions.forEachIndexed { index, option ->
                    BillingPlanOptionCard(
                        option = option,
                        currentPlan = state.plan,
                        onBuy = remember(onBuy) { { product: BillingPlanOption -> onBuy(product) } }
                    )
                    // Thin separator line between consecutive plan options
                    if (index < planOptions.lastIndex) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = ADSpacing.md)
                                .height(1.dp)
                                .background(ADColors.stroke)
                        )
                    }
                }
            }
        }
        // isNotBlank hides an empty or whitespace-only status, so "  " adds no text.
        if (status.isNotBlank()) Text(status, color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

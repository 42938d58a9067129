/*
 * Small building blocks of the manual QR payment flow: a selectable method chip, a label-and-value
 * row, the QR panel for the chosen method, and two formatters. The payment method travels between
 * chips and panel as a plain string. formatManualPaymentAmount uses Locale.US, so the separator is
 * always a dot; for example, 12.5 becomes "12.50". manualPaymentStatusText maps three server
 * statuses to one confirmed message. The composables hold no state and take their data and
 * callbacks from the caller.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.torrotec.app.R
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.core.design.minimumTouchTarget
import java.util.Locale

/** "alipay" or "wechat" as a chip in the method's own colour when selected. */
@Composable
internal fun ManualPayMethodChip(
    text: String,
    selected: Boolean,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // When selected, the chip tints its background with the method colour at 12% alpha and draws
    // the border and text in the full colour. When not selected, it uses the neutral surface,
    // stroke and primary text colour.
    Surface(
        modifier = modifier.minimumTouchTarget().clickable(onClick = onClick),
        shape = CircleShape,
        color = if (selected) color.copy(alpha = 0.12f) else ADColors.surface,
        border = BorderStroke(1.dp, if (selected) color else ADColors.stroke),
    ) {
        Box(modifier = Modifier.padding(horizontal = 15.dp, vertical = 9.dp), contentAlignment = Alignment.Center) {
            Text(
                text = text,
                color = if (selected) color else ADColors.textPrimary,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }
}

/**
 * The value takes all remaining width, so a long value wraps beside the label instead of pushing
 * the label out of the row.
 */
@Composable
internal fun ManualPaymentInfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = ADColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        Text(
            value,
            modifier = Modifier.weight(1f),
            color = ADColors.textPrimary,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The personal collection code of the chosen method: WeChat for "wechat", Alipay for anything
 * else. compact gives the smaller code used inside the payment dialog.
 */
@Composable
internal fun ADPersonalPaymentQrPanel(
    payMethod: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    showCollectionLabel: Boolean = true,
) {
    // Only the exact, case-sensitive "wechat" selects WeChat. This one flag picks the drawable,
    // the content description and the instruction text together.
    val wechat = payMethod == "wechat"
    val methodName = if (wechat) "微信" else "支付宝"
    Column(
        modifier = modifier.padding(ADSpacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(ADSpacing.sm),
    ) {
        if (showCollectionLabel) {
            Text("个人收款码", color = ADColors.textPrimary, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        }
        // compact draws the code at 180 dp square; otherwise it is 240 dp.
        Image(
            painter = painterResource(if (wechat) R.drawable.qr_wechat else R.drawable.qr_alipay),
            contentDescription = "${methodName}收款码",
            modifier = Modifier
                .size(if (compact) 180.dp else 240.dp)
                .border(1.dp, ADColors.stroke),
        )
        // methodName also fills the image's content description, so a screen reader hears the same
        // method as the caption.
        Text("请使用${methodName}扫码付款", color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

/** Two decimals, as the server's order amount is shown after "¥". */
internal fun formatManualPaymentAmount(amount: Double): String = String.format(Locale.US, "%.2f", amount)

/** Review status of a manual order as the user reads it; an unknown status is shown as it is. */
internal fun manualPaymentStatusText(status: String): String = when (status) {
    "pending" -> "订单待付款，请扫码付款后点击“我已付款”。"
    "claimed" -> "已提交付款确认，等待管理员审核。"
    "verified", "paid", "completed" -> "付款已确认，正在刷新套餐..."
    "expired" -> "订单已过期，请重新创建订单。"
    else -> "订单状态：$status"
}

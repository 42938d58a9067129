/*
 * Draws the body of a manual QR-code payment dialog for one billing plan option: the plan and
 * price, two pay-method chips, a QR panel for the chosen method, the server order details and four
 * action buttons. The class keeps no state of its own. Every value comes in through the
 * constructor, and every user action goes out through a callback. The caller must therefore feed
 * back the new payMethod, order, busy and status values for the screen to change. The expected
 * flow is to pick a method, create an order, pay, claim it, and then refresh the review status.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import cn.torrotec.app.core.design.ADCapsuleButton
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADPrimaryButton
import cn.torrotec.app.core.design.ADRadius
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.data.remote.ManualPaymentOrderDto

/**
 * A null order means no order exists yet, and the order-dependent rows and buttons react to that.
 * When busy is true, all four buttons are disabled.
 */
internal class ManualPaymentDialogContent(
    private val option: BillingPlanOption,
    private val order: ManualPaymentOrderDto?,
    private val status: String,
    private val payMethod: String,
    private val onPayMethodChange: (String) -> Unit,
    private val busy: Boolean,
    private val onCreateOrder: () -> Unit,
    private val onClaimOrder: () -> Unit,
    private val onRefreshOrder: () -> Unit,
    private val onClose: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // The column scrolls vertically, so the QR panel and buttons stay reachable when the
        // dialog is shorter than its content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(ADSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(ADSpacing.md)
        ) {
            Text(
                text = "扫码付款",
                color = ADColors.textPrimary,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            // This header shows the option's fallbackPrice. The amount the server actually charges
            // appears separately, in the order rows, once an order exists.
            Text(
                text = "${option.name} · ${option.fallbackPrice}",
                color = ADColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "个人收款码人工确认模式：创建订单后扫码付款，付款备注建议填写订单号，提交确认后等待管理员审核。",
                color = ADColors.textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm),
                verticalAlignment = Alignment.Top
            ) {
                // Selection is a plain string match against "alipay" or "wechat". Any other
                // payMethod value leaves both chips unselected. Clicking a chip only reports the
                // choice, and the highlight moves once the caller passes the new payMethod back.
                ManualPayMethodChip(
                    text = "支付宝",
                    selected = payMethod == "alipay",
                    color = Color(0xFF1677FF),
                    modifier = Modifier.weight(1f),
                    onClick = { onPayMethodChange("alipay") }
                )
                ManualPayMethodChip(
                    text = "微信",
                    selected = payMethod == "wechat",
                    color = Color(0xFF07C160),
                    modifier = Modifier.weight(1f),
                    onClick = { onPayMethodChange("wechat") }
                )
            }
            // The white surface gives the QR panel a fixed white background whatever the theme
            // colours are.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(ADRadius.sm),
                color = Color.White
            ) {
                // The QR image follows payMethod, so switching chips swaps the code shown. It uses
                // the compact layout without its collection label.
                ADPersonalPaymentQrPanel(
                    payMethod = payMethod,
                    modifier = Modifier.fillMaxWidth(),
                    compact = true,
                    showCollectionLabel = false
                )
            }
            // These three info rows appear only after an order has been created.
            order?.let {
                ManualPaymentInfoRow("订单号", it.orderNo)
                // The amount is the order's server-side value passed through
                // formatManualPaymentAmount, with a ¥ prefix added.
                ManualPaymentInfoRow("服务端应付金额", "¥${formatManualPaymentAmount(it.amount)}")
                ManualPaymentInfoRow(
                    "套餐",
                    it.planLabel.ifBlank {
                        option.name
                    }
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm),
                verticalAlignment = Alignment.Top
            ) {
                // The label changes to re-create once an order exists, and the button stays usable
                // whenever nothing is busy.
                ADPrimaryButton(
                    text = if (order == null) "创建订单" else "重新创建",
                    icon = ADIcons.creditCard,
                    enabled = !busy,
                    modifier = Modifier.weight(1f),
                    onClick = onCreateOrder
                )
                // Claiming payment needs an existing order and no request in progress.
                ADPrimaryButton(
                    text = "我已付款",
                    icon = ADIcons.checkCircle,
                    enabled = !busy && order != null,
                    modifier = Modifier.weight(1f),
                    onClick = onClaimOrder
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm),
                verticalAlignment = Alignment.Top
            ) {
                // Refreshing the review status also requires an order, because there is nothing to
                // check before one is created.
                ADCapsuleButton(
                    icon = ADIcons.refresh,
                    text = "刷新审核状态",
                    enabled = !busy && order != null,
                    modifier = Modifier.weight(1f),
                    onClick = onRefreshOrder
                )
                // Close is disabled while busy, so this button cannot dismiss the dialog during an
                // in-flight request.
                ADCapsuleButton(
                    icon = ADIcons.filledClose,
                    text = "关闭付款",
                    enabled = !busy,
                    modifier = Modifier.weight(1f),
                    onClick = onClose
                )
            }
            // A blank status hides the message line entirely rather than leaving an empty text
            // row.
            if (status.isNotBlank()) {
                Text(
                    text = status,
                    color = ADColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

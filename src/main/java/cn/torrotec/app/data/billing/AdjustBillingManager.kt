/*
 * Wraps the Play Billing client to load the plan catalogue, start purchases, restore past ones and
 * sync each completed purchase with the backend. Callers set the user session first, then call
 * loadProducts so productDetailsById is filled, then launchPurchase. Purchase results arrive
 * through purchaseListener or restorePurchases, and both paths lead into processPurchase. That
 * method verifies the purchase through AdjustApiClient on the IO dispatcher, replaces the stored
 * session with the server's answer, reports it via onSessionUpdated and only then acknowledges the
 * purchase. Every outcome, failures included, is reported as text through onStatus rather than
 * thrown.
 */
package cn.torrotec.app.data.billing

import android.app.Activity
import android.content.Context

import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.toUserSession

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class AdjustBillingManager(
  context: Context,
  private val apiClient: AdjustApiClient,
  private val packageName: String,
  private val scope: CoroutineScope,
  private val onStatus: (String) -> Unit,
  private val onSessionUpdated: (UserSession) -> Unit
) {
  private val appContext = context.applicationContext
  /**
   * Receives purchases started by launchPurchase. An OK code with a null list falls to the else
   * branch and reports the debug message or raw response code.
   */
  private val purchaseListener = PurchasesUpdatedListener { result, purchases ->
    when {
      result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null -> {
        purchases.forEach(::processPurchase)
      }
      result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED ->
        onStatus("已取消购买")
      else ->
        onStatus(result.debugMessage.ifBlank { "购买失败：${result.responseCode}" })
    }
  }

  /**
   * Pending purchases are enabled for one-time products and prepaid plans, so processPurchase can
   * receive PENDING purchases and has to hold off on them.
   */
  private val billingClient = BillingClient.newBuilder(appContext)
    .setListener(purchaseListener)
    .enablePendingPurchases(
      PendingPurchasesParams.newBuilder()
        .enableOneTimeProducts()
        .enablePrepaidPlans()
        .build()
    )
    .build()

  /**
   * Filled only by loadProducts and keyed by product ID; launchPurchase refuses items missing
   * here, so products must be loaded before buying.
   */
  private var productDetailsById: Map<String, ProductDetails> = emptyMap()
  /**
   * Set by setUserSession and replaced after each successful verification; launchPurchase and
   * processPurchase read it for login state and the token.
   */
  private var userSession: UserSession? = null

  fun setUserSession(session: UserSession?) {
    userSession = session
  }

  fun loadProducts(onLoaded: (List<BillingPlanProduct>) -> Unit) {
    scope.launch {
      // Without a connection the fallback catalogue is returned with every item unavailable, so
      // the caller still gets a list.
      if (!ensureConnected()) {
        onLoaded(defaultPlanProducts("Play 服务未连接"))
        return@launch
      }
      val details = queryProductDetails()
      productDetailsById = details.associateBy { it.productId }
      // Built from the local item list, not the Play response, so order and count always match
      // AdjustBillingProducts.items; Play values override price and title when present.
      val mapped = AdjustBillingProducts.items.map { item ->
        val product = productDetailsById[item.productId]
        BillingPlanProduct(
          item = item,
          priceText = product?.priceText().orEmpty().ifBlank { item.fallbackPriceText },
          title = product?.title?.substringBefore(" (").orEmpty().ifBlank { item.title },
          available = product != null
        )
      }
      onLoaded(mapped)
    }
  }

  fun launchPurchase(activity: Activity, item: BillingProductItem) {
    val session = userSession
    if (session == null || !session.isLoggedIn) {
      onStatus("请先登录账号")
      return
    }
    val product = productDetailsById[item.productId]
    if (product == null) {
      onStatus("商品信息未加载，请刷新后重试")
      return
    }

    val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
      .setProductDetails(product)
    // An offer token is attached only when one exists and is non-blank; offerToken decides which
    // offer is used.
    product.offerToken()?.takeIf { it.isNotBlank() }?.let(productParams::setOfferToken)

    val flowParams = BillingFlowParams.newBuilder()
      .setProductDetailsParamsList(listOf(productParams.build()))
      .setObfuscatedAccountId(session.email.ifBlank { session.displayName }.stableBillingId())
      .build()

    // Only the launch result is checked here; the purchase outcome itself arrives later through
    // purchaseListener.
    val result = billingClient.launchBillingFlow(activity, flowParams)
    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
      onStatus(result.debugMessage.ifBlank { "无法启动购买：${result.responseCode}" })
    }
  }

  fun restorePurchases() {
    scope.launch {
      if (!ensureConnected()) {
        onStatus("Play 服务未连接")
        return@launch
      }
      // Both product types are queried in turn; a failed query yields an empty list, so an error
      // looks the same as having nothing to restore.
      val inAppPurchases = queryPurchases(BillingClient.ProductType.INAPP)
      val subscriptionPurchases = queryPurchases(BillingClient.ProductType.SUBS)
      val purchases = inAppPurchases + subscriptionPurchases
      if (purchases.isEmpty()) {
        onStatus("没有可恢复的购买")
        return@launch
      }
      onStatus("正在恢复 ${purchases.size} 个购买...")
      purchases.forEach(::processPurchase)
    }
  }

  fun endConnection() {
    // Guarded by isReady so calling it without an active connection does nothing.
    if (billingClient.isReady) billingClient.endConnection()
  }

  private suspend fun ensureConnected(): Boolean {
    if (billingClient.isReady) return true
    // Suspends until setup finishes and resumes with true only for an OK code; a later disconnect
    // is only reported, and the next call starts a new connection because isReady is then false.
    return suspendCancellableCoroutine { continuation ->
      billingClient.startConnection(object : BillingClientStateListener {
        override fun onBillingSetupFinished(result: BillingResult) {
          continuation.resume(result.responseCode == BillingClient.BillingResponseCode.OK)
        }

        override fun onBillingServiceDisconnected() {
          onStatus("Play 服务连接已断开")
        }
      })
    }
  }

  private suspend fun queryProductDetails(): List<ProductDetails> {
    val products = AdjustBillingProducts.items.map { item ->
      QueryProductDetailsParams.Product.newBuilder()
        .setProductId(item.productId)
        .setProductType(item.productType)
        .build()
    }
    val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
    // On failure the error is reported and an empty list returned, so loadProducts marks every
    // item unavailable.
    return suspendCancellableCoroutine { continuation ->
      billingClient.queryProductDetailsAsync(params) { result, queryResult ->
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
          continuation.resume(queryResult.productDetailsList)
        } else {
          onStatus(result.debugMessage.ifBlank { "商品查询失败：${result.responseCode}" })
          continuation.resume(emptyList())
        }
      }
    }
  }

  private suspend fun queryPurchases(productType: String): List<Purchase> {
    val params = QueryPurchasesParams.newBuilder().setProductType(productType).build()
    return suspendCancellableCoroutine { continuation ->
      billingClient.queryPurchasesAsync(params) { result, purchases ->
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
          continuation.resume(purchases)
        } else {
          continuation.resume(emptyList())
        }
      }
    }
  }

  private fun processPurchase(purchase: Purchase) {
    // Pending purchases are reported but neither verified nor acknowledged.
    if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
      onStatus("购买待完成，请完成付款后再使用权益")
      return
    }
    // Any other state that is not PURCHASED is dropped without a status.
    if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
    val session = userSession
    if (session == null || !session.isLoggedIn) {
      onStatus("购买成功，请登录后恢复购买")
      return
    }
    // Only the first product ID is sent as the plan code; an empty product list gives a blank code
    // and stops here.
    val planCode = purchase.products.firstOrNull().orEmpty()
    if (planCode.isBlank()) {
      onStatus("购买记录缺少商品 ID")
      return
    }
    scope.launch {
      onStatus("正在校验购买...")
      when (
        val result = withContext(Dispatchers.IO) {
          apiClient.verifyGooglePlayPurchase(
            session.token,
            planCode,
            purchase.purchaseToken,
            packageName
          )
        }
      ) {
        is ApiResult.Success -> {
          // The server response replaces the whole session, and acknowledgement happens only after
          // this step, so a purchase the backend rejects is not acknowledged here.
          val updatedSession = result.value.toUserSession()
          userSession = updatedSession
          onSessionUpdated(updatedSession)
          acknowledgeIfNeeded(purchase)
        }
        is ApiResult.Failure -> onStatus(result.message)
      }
    }
  }

  private fun acknowledgeIfNeeded(purchase: Purchase) {
    // Purchases that are already acknowledged only get a sync status.
    if (purchase.isAcknowledged) {
      onStatus("购买权益已同步")
      return
    }
    val params = AcknowledgePurchaseParams.newBuilder()
      .setPurchaseToken(purchase.purchaseToken)
      .build()
    billingClient.acknowledgePurchase(params) { result ->
      if (result.responseCode == BillingClient.BillingResponseCode.OK) {
        onStatus("购买成功，套餐已更新")
      } else {
        onStatus(result.debugMessage.ifBlank { "购买确认失败：${result.responseCode}" })
      }
    }
  }

  /**
   * Reports the reason first, then returns the local catalogue with fallback prices and every item
   * unavailable.
   */
  private fun defaultPlanProducts(status: String): List<BillingPlanProduct> {
    onStatus(status)
    return AdjustBillingProducts.items.map { item ->
      BillingPlanProduct(
        item = item,
        priceText = item.fallbackPriceText,
        title = item.title,
        available = false
      )
    }
  }
}

/**
 * Prefers the first one-time offer's price, then the first pricing phase of the first subscription
 * offer, else an empty string that loadProducts replaces with the fallback.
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
 * Uses the same order as priceText; null when neither offer list has an entry.
 */
private fun ProductDetails.offerToken(): String? {
    return oneTimePurchaseOfferDetailsList?.firstOrNull()?.offerToken
        ?: subscriptionOfferDetails?.firstOrNull()?.offerToken
}

// Hex form of the string's hash code, read as unsigned.
private fun String.stableBillingId(): String {
    return hashCode().toUInt().toString(16)
}

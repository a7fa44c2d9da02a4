package com.soltetia.app.feature.monetization

import android.app.Activity
import android.content.Context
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Google Play Billing for the "soltetia_pro" product: subscription base plans (monthly, yearly)
 * and the lifetime plan as a one-time product. The connection starts at construction; while Play
 * or the product is unavailable, launchPurchase answers false and nothing is bought.
 */
class PlayBillingManager(
    context: Context,
    private val onPurchasePurchased: suspend (basePlanId: String, purchaseToken: String) -> Unit,
) : PurchasesUpdatedListener {
    // Purchases are verified over the network, so they run off the main thread and outlive screens.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val client: BillingClient = BillingClient.newBuilder(context.applicationContext)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    @Volatile
    private var subscriptionDetails: ProductDetails? = null

    @Volatile
    private var lifetimeDetails: ProductDetails? = null

    // A Purchase does not carry its base plan, so the plan of the last launched flow is kept.
    @Volatile
    private var launchedBasePlanId: String? = null

    private val _catalog = MutableStateFlow(BillingCatalog())
    val catalog: StateFlow<BillingCatalog> = _catalog

    init {
        connect()
    }

    private fun connect() {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) queryProducts()
            }

            override fun onBillingServiceDisconnected() {
                // The next launchPurchase reconnects.
            }
        })
    }

    private fun queryProducts() {
        listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP).forEach { type ->
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(PRODUCT_ID)
                            .setProductType(type)
                            .build(),
                    ),
                )
                .build()
            client.queryProductDetailsAsync(params) { result, detailsList ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) return@queryProductDetailsAsync
                val details = detailsList.firstOrNull() ?: return@queryProductDetailsAsync
                if (type == BillingClient.ProductType.SUBS) subscriptionDetails = details else lifetimeDetails = details
                _catalog.value = BillingCatalog(
                    monthlyFormattedPrice = basePlanPrice(MONTHLY_PLAN_ID) ?: _catalog.value.monthlyFormattedPrice,
                    yearlyFormattedPrice = basePlanPrice(YEARLY_PLAN_ID) ?: _catalog.value.yearlyFormattedPrice,
                    lifetimeFormattedPrice = lifetimeDetails?.oneTimePurchaseOfferDetails?.formattedPrice,
                )
            }
        }
    }

    private fun baseOffer(basePlanId: String): ProductDetails.SubscriptionOfferDetails? =
        subscriptionDetails?.subscriptionOfferDetails
            ?.filter { it.basePlanId == basePlanId }
            // The base plan's own offer (no offer id) first; a promotional offer otherwise.
            ?.minByOrNull { if (it.offerId == null) 0 else 1 }

    private fun basePlanPrice(basePlanId: String): String? =
        baseOffer(basePlanId)?.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice

    /**
     * Starts the Play purchase flow for [basePlanId]; false when Play is not connected or the
     * product or plan is unknown to it.
     */
    fun launchPurchase(activity: Activity, basePlanId: String): Boolean {
        if (!client.isReady) {
            connect()
            return false
        }
        val productParams = if (basePlanId == LIFETIME_PLAN_ID) {
            val details = lifetimeDetails ?: return false
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details)
                .build()
        } else {
            val details = subscriptionDetails ?: return false
            val offer = baseOffer(basePlanId) ?: return false
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details)
                .setOfferToken(offer.offerToken)
                .build()
        }
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
            .build()
        launchedBasePlanId = basePlanId
        val result = client.launchBillingFlow(activity, flowParams)
        return result.responseCode == BillingClient.BillingResponseCode.OK
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        if (result.responseCode != BillingClient.BillingResponseCode.OK) return
        val basePlanId = launchedBasePlanId ?: return
        purchases.orEmpty()
            .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            .forEach { purchase -> handlePurchased(basePlanId, purchase) }
    }

    private fun handlePurchased(basePlanId: String, purchase: Purchase) {
        scope.launch {
            // Acknowledged only once the server has taken the purchase; an unacknowledged one is
            // refunded by Play, so a failed verification never keeps the user's money.
            runCatching { onPurchasePurchased(basePlanId, purchase.purchaseToken) }
                .onSuccess {
                    if (!purchase.isAcknowledged) {
                        val params = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                        client.acknowledgePurchase(params) { }
                    }
                }
        }
    }

    companion object {
        const val PRODUCT_ID = "soltetia_pro"
        const val MONTHLY_PLAN_ID = "pro-monthly"
        const val YEARLY_PLAN_ID = "pro-yearly-30off"
        const val LIFETIME_PLAN_ID = "pro-lifetime"
    }
}

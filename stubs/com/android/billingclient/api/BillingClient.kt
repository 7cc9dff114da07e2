// Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api): only the members
// BillingClientLifecycle and GoogleBillingHelper use. Every call is answered by the in-memory
// BillingStore, and every listener is called on the main thread, as the real library does.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun build(): BillingClient =
            BillingClient(listener ?: throw IllegalArgumentException("Please provide a valid listener for purchases updates."))
    }

    // There is no service to bind to, so the stand-in is always connected.
    val isReady: Boolean = true

    private val main = Handler(Looper.getMainLooper())

    /**
     * The flow itself ends through the PurchasesUpdatedListener; the answer here only says it started.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        main.post {
            val (result, purchases) = BillingStore.purchase(params)
            listener.onPurchasesUpdated(result, purchases)
        }
        return BillingStore.result(BillingResponseCode.OK)
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        main.post {
            listener.onSkuDetailsResponse(BillingStore.result(BillingResponseCode.OK), BillingStore.skuDetails(params))
        }
    }

    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {
        main.post {
            listener.onQueryPurchasesResponse(BillingStore.result(BillingResponseCode.OK), BillingStore.purchases(skuType))
        }
    }

    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        main.post {
            listener.onPurchaseHistoryResponse(BillingStore.result(BillingResponseCode.OK), BillingStore.history(skuType))
        }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        main.post { listener.onAcknowledgePurchaseResponse(BillingStore.acknowledge(params.purchaseToken)) }
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        main.post { listener.onConsumeResponse(BillingStore.consume(params.purchaseToken), params.purchaseToken) }
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()
    }
}

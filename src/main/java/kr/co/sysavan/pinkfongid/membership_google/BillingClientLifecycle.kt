/*
 * Wraps the Play Billing client's callback-style calls as suspend functions. Each call suspends on
 * a cancellable continuation that its completion listener resumes with a small result holder
 * pairing the BillingResult with its payload. The purchase flow is the exception:
 * launchBillingFlow parks its continuation in pendingFlow, and the purchases listener installed on
 * the client takes it out and resumes it. queryPurchasesAndAcknowledge and consumeWith check that
 * the client is ready before calling the private queryPurchases, and acknowledge is only reached
 * through queryPurchasesAndAcknowledge. queryPurchaseHistoryAll walks the same two product types
 * against whatever BillingClient it is given.
 */
package kr.co.sysavan.pinkfongid.membership_google

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_NOT_OWNED
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * purchases is null when launchBillingFlow could not start the flow; otherwise it is whatever the
 * purchases listener delivered.
 */
data class BillingFlowResult(val billingResult: BillingResult, val purchases: List<Purchase>?)

data class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

data class PurchaseHistoryResult(
    val billingResult: BillingResult,
    val purchaseHistoryRecordList: List<PurchaseHistoryRecord>?,
)

/**
 * purchaseToken is null when consumeWith stops before consuming, either because the owned-purchase
 * query failed or because no purchase holds the sku.
 */
data class ConsumePurchaseResult(val billingResult: BillingResult, val purchaseToken: String?)

/**
 * associateWith keeps insertion order, so the maps built from this list hold INAPP before SUBS,
 * and each type is queried only after the previous one has resumed.
 */
private val productTypes = listOf(BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS)

/**
 * The billing client's callback calls as suspend functions. Billing listeners are called on the main
 * thread, so each call resumes from there.
 */
class BillingClientLifecycle(context: Context) {

    // The billing flow waiting for its purchases from the PurchasesUpdatedListener.
    private var pendingFlow: CancellableContinuation<BillingFlowResult>? = null

    /**
     * Updates that arrive while no flow is pending are dropped, so purchases completed outside
     * launchBillingFlow never reach a caller.
     */
    val billingClient: BillingClient = BillingClient.newBuilder(context)
        .setListener { billingResult, purchases ->
            val flow = pendingFlow ?: return@setListener
            // Cleared before resuming, so a second update for the same flow finds nothing;
            // resuming a continuation twice would throw.
            pendingFlow = null
            flow.resume(BillingFlowResult(billingResult, purchases))
        }
        .build()

    /**
     * Returns once the flow's outcome arrives through the PurchasesUpdatedListener, or at once when
     * the flow could not start.
     */
    suspend fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingFlowResult =
        suspendCancellableCoroutine { continuation ->
            pendingFlow = continuation
            // pendingFlow is set before the launch so the continuation is already registered
            // whenever the listener fires.
            val billingResult = billingClient.launchBillingFlow(activity, params)
            // When the flow does not start, the listener does not resume this call, so it is
            // resumed here and pendingFlow is cleared so a later update cannot resume it again.
            if (billingResult.responseCode != OK) {
                pendingFlow = null
                continuation.resume(BillingFlowResult(billingResult, null))
            }
        }

    /**
     * The response code is not inspected; callers must check billingResult before trusting
     * skuDetailsList, which may be null.
     */
    suspend fun querySkuDetails(params: SkuDetailsParams): SkuDetailsResult =
        suspendCancellableCoroutine { continuation ->
            billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
                continuation.resume(SkuDetailsResult(billingResult, skuDetailsList))
            }
        }

    /**
     * Owned purchases keyed by product type; the unacknowledged ones are acknowledged. Null when the
     * client is not connected.
     */
    suspend fun queryPurchasesAndAcknowledge(): Map<String, PurchasesResult>? {
        // No connection is attempted here; callers connect through the public billingClient before
        // calling this.
        if (!billingClient.isReady) {
            return null
        }
        // The map holds each type's purchases as queried, before the acknowledgements below are
        // sent.
        return productTypes.associateWith { type ->
            val result = queryPurchases(type)
            // Acknowledgements run one after another, each suspending until its reply, and their
            // results are discarded.
            result.purchasesList.filterNot { it.isAcknowledged }.forEach { acknowledge(it.purchaseToken) }
            result
        }
    }

    /**
     * Consumes the owned purchase of the sku, answering ITEM_NOT_OWNED when there is none. Null when
     * the client is not connected.
     */
    suspend fun consumeWith(sku: String): ConsumePurchaseResult? {
        // Not ready means null, distinct from a non-OK BillingResult, which is still returned in a
        // ConsumePurchaseResult.
        if (!billingClient.isReady) {
            return null
        }
        // Only in-app purchases are searched, so a subscription sku always ends in ITEM_NOT_OWNED.
        val owned = queryPurchases(BillingClient.SkuType.INAPP)
        // A failed query is passed through unchanged with a null token.
        if (owned.billingResult.responseCode != OK) {
            return ConsumePurchaseResult(owned.billingResult, null)
        }
        // A purchase can carry several skus; the first purchase whose skus include this one is
        // consumed.
        val purchase = owned.purchasesList.find { sku in it.skus }
            ?: return ConsumePurchaseResult(
                BillingResult.newBuilder().setResponseCode(ITEM_NOT_OWNED).setDebugMessage("$sku is not owned").build(),
                null
            )
        // Consuming goes by purchase token, not by sku.
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        return suspendCancellableCoroutine { continuation ->
            billingClient.consumeAsync(params) { billingResult, purchaseToken ->
                continuation.resume(ConsumePurchaseResult(billingResult, purchaseToken))
            }
        }
    }

    /**
     * Used by both public query methods; the purchase list is passed on whatever the response code
     * is.
     */
    private suspend fun queryPurchases(type: String): PurchasesResult =
        suspendCancellableCoroutine { continuation ->
            billingClient.queryPurchasesAsync(type) { billingResult, purchases ->
                continuation.resume(PurchasesResult(billingResult, purchases))
            }
        }

    /**
     * Builds the acknowledge params from the token alone and resumes with the raw BillingResult.
     */
    private suspend fun acknowledge(purchaseToken: String): BillingResult =
        suspendCancellableCoroutine { continuation ->
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
            billingClient.acknowledgePurchase(params) { billingResult -> continuation.resume(billingResult) }
        }
}

/**
 * The most recent purchase of each SKU, one entry per product type keyed by the type string.
 */
suspend fun queryPurchaseHistoryAll(billingClient: BillingClient): Map<String, PurchaseHistoryResult> =
    productTypes.associateWith { type ->
        suspendCancellableCoroutine { continuation ->
            billingClient.queryPurchaseHistoryAsync(type) { billingResult, records ->
                continuation.resume(PurchaseHistoryResult(billingResult, records))
            }
        }
    }

/*
 * Wraps Google Play Billing behind callback-style calls: each public method launches a coroutine
 * on a main-thread scope, does its blocking or suspending work through BillingClientLifecycle, and
 * reports one Result to the optional callback in its params. Purchases run in three steps: resolve
 * the SkuDetails for the requested sku, build BillingFlowParams, then launch the billing flow and
 * turn the returned purchases into IAPReceipts.Google. Restore and consume follow the same
 * pattern. Every Play response code is turned into the shared State enum by responseCodeAsState,
 * and any code other than OK counts as a failure. When the callback is null, the work still runs
 * but the result is dropped.
 */
package kr.co.sysavan.pinkfongid.membership_google

import com.android.billingclient.api.BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
import com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
import com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_NOT_OWNED
import com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
import com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipt
import kr.co.sysavan.pinkfongid.membership.data.IAPReceiptData
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.param.SkuDetailParams

/**
 * Holds no billing connection of its own; every query, flow launch, acknowledge and consume goes
 * through the injected lifecycle object, so that object must already be connected for calls to
 * succeed.
 */
class GoogleBillingHelper(private val lifecycle: BillingClientLifecycle) {

    /**
     * Because the scope uses the Main dispatcher, every callback below runs on the main thread,
     * and the withContext(Dispatchers.IO) blocks move only the query itself off it.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Only Subs and NonConsume are handled; any other Google subtype throws NotImplementedError
     * synchronously on the caller's thread, before any coroutine is launched.
     */
    fun purchase(params: MarketPurchaseParams.Google) {
        when (params) {
            is MarketPurchaseParams.Google.Subs -> purchaseSubs(params)
            is MarketPurchaseParams.Google.NonConsume -> purchaseNonConsume(params)
            else -> throw NotImplementedError()
        }
    }

    /**
     * When the SKU lookup fails, its Result.Error is passed straight to the callback, so the
     * caller sees the lookup state, for example InvalidItem, rather than a purchase state.
     */
    private fun purchaseSubs(parameters: MarketPurchaseParams.Google.Subs) =
        scope.launch {
            val result = getSkuDetail(parameters.sku, parameters.type)
            if (result is Result.Error) {
                parameters.callback?.invoke(result)
                return@launch
            }

            val skuDetail = (result as Result.Success).data
            // A non-null oldReceipt turns this into a replacement of an existing subscription;
            // when it is null, it is a plain new subscription.
            val params = createBillingParamsForSubs(skuDetail, parameters.oldReceipt)
            val data = lifecycle.launchBillingFlow(parameters.activity, params)
            val responseCode = data.billingResult.responseCode
            val purchases = data.purchases

            // Only OK maps to State.Ok, so every other code, USER_CANCELED included, reaches the
            // callback as Result.error with its mapped state.
            val state = responseCodeAsState(responseCode)
            val response = when (state) {
                State.Ok -> {
                    if (isBillingResultFail(responseCode)) {
                        Result.error(responseCodeAsState(responseCode))
                    } else {
                        // A successful flow with a null purchase list yields a success holding an
                        // empty receipt list, not an error.
                        val receipts = purchasesAsReceipts(purchases, parameters.type)
                        Result.success(receipts)
                    }
                }
                else -> Result.error(state)
            }

            parameters.callback?.invoke(response)
        }

    /**
     * Follows the same steps as purchaseSubs, but builds plain in-app params with no
     * subscription-update section.
     */
    private fun purchaseNonConsume(parameters: MarketPurchaseParams.Google.NonConsume) =
        scope.launch {
            val result = getSkuDetail(parameters.sku, parameters.type)
            if (result is Result.Error) {
                parameters.callback?.invoke(result)
                return@launch
            }

            val skuDetail = (result as Result.Success).data
            val params = createBillingParamsForInApp(skuDetail)
            val data = lifecycle.launchBillingFlow(parameters.activity, params)
            val responseCode = data.billingResult.responseCode
            val purchases = data.purchases

            val state = responseCodeAsState(responseCode)
            val response = when (state) {
                State.Ok -> {
                    if (isBillingResultFail(responseCode)) {
                        Result.error(responseCodeAsState(responseCode))
                    } else {
                        val receipts = purchasesAsReceipts(purchases, parameters.type)
                        Result.success(receipts)
                    }
                }
                else -> Result.error(state)
            }

            parameters.callback?.invoke(response)
        }

    /**
     * Asks Play for a one-element SKU list and then searches the reply by exact sku string; if
     * Play answers OK but the list lacks that sku (e.g. "a" requested, only "b" returned), the
     * result is InvalidItem.
     */
    private suspend fun getSkuDetail(sku: String, type: String): Result<SkuDetails> {
        val result = getSkuDetails(listOf(sku), type)
        if (result is Result.Error) {
            return result
        }
        val details = (result as Result.Success).data
        val skuDetail = details.find { sku == it.sku } ?: return Result.error(State.InvalidItem)
        return Result.success(skuDetail)
    }

    /**
     * A failing response code is mapped through responseCodeAsState, while an OK response whose
     * list is null becomes UnknownError.
     */
    private suspend fun getSkuDetails(skuList: List<String>, type: String): Result<List<SkuDetails>> {
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(type).build()
        val data = lifecycle.querySkuDetails(params)
        val responseCode = data.billingResult.responseCode

        if (isBillingResultFail(responseCode)) {
            return Result.error(responseCodeAsState(responseCode))
        }

        val skuDetailsList = data.skuDetailsList ?: return Result.error(State.UnknownError)
        return Result.success(skuDetailsList)
    }

    /**
     * Unlike getSkuDetails, any failing response code is reported here as InvalidItem rather than
     * its mapped state, and every returned SKU is passed on, not just one.
     */
    fun getSkuDetailsAsync(params: SkuDetailParams.Google) {
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                val skuDetailsParams = SkuDetailsParams
                        .newBuilder()
                        .setSkusList(params.skuList)
                        .setType(params.type)
                        .build()

                return@withContext lifecycle.querySkuDetails(skuDetailsParams)
            }


            if (isBillingResultFail(result.billingResult.responseCode)) {
                params.callback?.invoke(Result.error(State.InvalidItem))
                return@launch
            }

            val skuDetailsList = result.skuDetailsList ?: run {
                params.callback?.invoke(Result.error(State.UnknownError))
                return@launch
            }

            // Copies each SkuDetails getter into SkuDetail.Google by position, so the argument
            // order must match that constructor's parameter order exactly.
            val detail = skuDetailsList.map {
                SkuDetail.Google(
                        it.description,
                        it.freeTrialPeriod,
                        it.iconUrl,
                        it.introductoryPrice,
                        it.introductoryPriceAmountMicros,
                        it.introductoryPriceCycles,
                        it.introductoryPricePeriod,
                        it.originalJson,
                        it.originalPrice,
                        it.originalPriceAmountMicros,
                        it.price,
                        it.priceAmountMicros,
                        it.priceCurrencyCode,
                        it.sku,
                        it.subscriptionPeriod,
                        it.title,
                        it.type
                )
            }

            params.callback?.invoke(Result.success(detail))
        }
    }

    private fun createBillingParamsForInApp(skuDetail: SkuDetails): BillingFlowParams {
        val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
        billingFlowParamsBuilder.setSkuDetails(skuDetail)
        return billingFlowParamsBuilder.build()
    }

    /**
     * With IMMEDIATE_WITH_TIME_PRORATION, Play replaces the old subscription at once and credits
     * the time left on it toward the new one; the old purchase is identified only by its token.
     */
    private fun createBillingParamsForSubs(skuDetail: SkuDetails, oldReceipt: OldReceipt.Google?): BillingFlowParams {
        val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
        billingFlowParamsBuilder.setSkuDetails(skuDetail)

        oldReceipt?.let {
            billingFlowParamsBuilder.setSubscriptionUpdateParams(
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldSkuPurchaseToken(it.token)
                            .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
                            .build()
            )
        }

        return billingFlowParamsBuilder.build()
    }

    /**
     * Each receipt records only the first entry of purchase.skus, and every receipt is tagged with
     * the requested type rather than a type read from the purchase.
     */
    private fun purchasesAsReceipts(purchases: List<Purchase>?, type: String): IAPReceipts {
        val result = purchases?.map { purchase ->
            IAPReceipt.Google(
                    purchase.skus[0],
                    purchase.purchaseToken,
                    type,
                    purchase.orderId,
                    purchase.purchaseTime,
                    purchase.developerPayload
            )
        } ?: emptyList()

        return IAPReceipts.Google(IAPReceiptData.Google(result))
    }

    /**
     * Restores from the purchases that lifecycle.queryPurchasesAndAcknowledge returns, a map keyed
     * by SKU type whose key becomes each receipt's type. A null map is reported as
     * PurchaseUnavailable.
     */
    fun cachedQueryPurchaseHistory(params: RestoreParams.Google): Job = scope.launch {
        val data = lifecycle.queryPurchasesAndAcknowledge()

        if (data == null) {
            params.callback?.invoke(Result.error(State.PurchaseUnavailable))
            return@launch
        }

        // The restore is all or nothing: if, for example, "inapp" answers OK and "subs" answers
        // BILLING_UNAVAILABLE, the whole result is Result.error(GoogleBillingUnavailable), taken
        // from the first failing entry.
        val fails = data.values.filter { isBillingResultFail(it.billingResult.responseCode) }
        val result = if (fails.isEmpty()) {
            // mapNotNull drops types whose purchasesList is null, so they add no receipts instead
            // of failing the restore.
            val response = data.entries.mapNotNull { entry ->
                entry.value.purchasesList?.map { purchase ->
                    IAPReceipt.Google(
                            purchase.skus[0],
                            purchase.purchaseToken,
                            entry.key,
                            purchase.orderId,
                            purchase.purchaseTime,
                            purchase.developerPayload
                    )
                }
            }.flatten()

            Result.success(IAPReceipts.Google(IAPReceiptData.Google(response)))
        } else {
            Result.error(responseCodeAsState(fails.first().billingResult.responseCode))
        }

        params.callback?.invoke(result)
    }

    /**
     * Reads full purchase history through queryPurchaseHistoryAll on the IO dispatcher, with the
     * same all-or-nothing failure rule as cachedQueryPurchaseHistory.
     */
    fun fullQueryPurchaseHistory(params: RestoreParams.Google): Job = scope.launch {
        val data = withContext(Dispatchers.IO) {
            queryPurchaseHistoryAll(lifecycle.billingClient)
        }

        val fails = data.values.filter { isBillingResultFail(it.billingResult.responseCode) }
        val result = if (fails.isEmpty()) {
            // A null history list for a type counts as empty, and orderId is passed as null
            // because history records carry none.
            val response = data.entries.map { entry ->
                val result = entry.value.purchaseHistoryRecordList ?: emptyList()
                return@map result.map { record ->
                    IAPReceipt.Google(
                            record.skus[0],
                            record.purchaseToken,
                            entry.key,
                            null,
                            record.purchaseTime,
                            record.developerPayload
                    )
                }
            }.flatten()

            Result.success(IAPReceipts.Google(IAPReceiptData.Google(response)))
        } else {
            Result.error(responseCodeAsState(fails.first().billingResult.responseCode))
        }

        params.callback?.invoke(result)
    }

    /**
     * The consume itself runs on the IO dispatcher; a null reply from lifecycle.consumeWith
     * becomes PurchaseUnavailable.
     */
    fun consume(params: ConsumeParams.Google) = scope.launch {
        val data = withContext(Dispatchers.IO) {
            lifecycle.consumeWith(params.sku)
        }

        val result = if (data == null) {
            Result.error(State.PurchaseUnavailable)
        } else {
            val state = responseCodeAsState(data.billingResult.responseCode)
            when (state) {
                // ITEM_NOT_OWNED is reported as success with the token, code and debug message, so
                // the caller can tell it from OK only by the response code inside ConsumeResult.
                State.Ok, State.GoogleItemNotOwned -> {
                    Result.success(ConsumeResult.Google(
                            data.purchaseToken,
                            data.billingResult.responseCode,
                            data.billingResult.debugMessage
                    ))
                }
                else -> Result.error(state)
            }
        }

        params.callback?.invoke(result)
    }

    /**
     * SERVICE_DISCONNECTED and BILLING_UNAVAILABLE both map to GoogleBillingUnavailable, and every
     * code not listed, such as ERROR or DEVELOPER_ERROR, maps to PurchaseUnavailable.
     */
    private fun responseCodeAsState(responseCode: Int): State {
        return when (responseCode) {
            SERVICE_DISCONNECTED -> State.GoogleBillingUnavailable
            OK -> State.Ok
            USER_CANCELED -> State.PurchaseUserCanceled
            BILLING_UNAVAILABLE -> State.GoogleBillingUnavailable
            ITEM_UNAVAILABLE -> State.InvalidItem
            ITEM_ALREADY_OWNED -> State.ItemAlreadyPurchased
            ITEM_NOT_OWNED -> State.GoogleItemNotOwned
            else -> State.PurchaseUnavailable
        }
    }

    /**
     * A cancel by the user is a failure here too, since only OK passes.
     */
    private fun isBillingResultFail(responseCode: Int): Boolean = responseCode != OK

}

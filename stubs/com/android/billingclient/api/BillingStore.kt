// Stand-in for the Play store behind Google Play Billing (no class of the real library): one
// process-wide, in-memory store that BillingClient answers from. Its SKU catalogue is read from
// stubs/billing/skus.json ("skus", plus whatever a test adds); purchases and purchase history are kept here.
// It answers unpaid: a billing flow ends USER_CANCELED and records nothing unless a test called
// completeNextPurchase() first. Everything but the test hooks runs on the main thread.
package com.android.billingclient.api

import com.android.billingclient.api.BillingClient.BillingResponseCode
import java.util.UUID
import org.json.JSONObject

object BillingStore {
    private val catalogue = mutableMapOf<String, SkuDetails>()
    // Owned purchases and the purchase history, each with its product type. Consumed or replaced
    // purchases stay in the history.
    private val purchases = mutableListOf<Pair<String, Purchase>>()
    private val history = mutableListOf<Pair<String, PurchaseHistoryRecord>>()
    private var completeNext = false

    init {
        reset()
    }

    /** Test hook: the next billing flow is paid for and completes. */
    fun completeNextPurchase() {
        completeNext = true
    }

    /** Test hook: adds a SKU to the catalogue, given as one entry in the form of billing/skus.json. */
    fun addSkuDetails(json: String) {
        val details = SkuDetails(json)
        catalogue[details.sku] = details
    }

    /** Test hook: back to the catalogue file alone, with no purchases and no history. */
    fun reset() {
        catalogue.clear()
        purchases.clear()
        history.clear()
        completeNext = false
        val text = javaClass.classLoader!!.getResourceAsStream("billing/skus.json").bufferedReader().use { it.readText() }
        val entries = JSONObject(text).getJSONArray("skus")
        for (i in 0 until entries.length()) {
            addSkuDetails(entries.getJSONObject(i).toString())
        }
    }

    internal fun result(responseCode: Int, debugMessage: String = ""): BillingResult =
        BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build()

    // Unknown SKUs and SKUs of another type are left out.
    internal fun skuDetails(params: SkuDetailsParams): List<SkuDetails> =
        params.skusList.mapNotNull { catalogue[it] }.filter { it.type == params.skuType }

    internal fun purchase(params: BillingFlowParams): Pair<BillingResult, List<Purchase>?> {
        val details = params.skuDetails
        val owned = purchases.any { (_, purchase) ->
            details.sku in purchase.skus && purchase.purchaseToken != params.oldSkuPurchaseToken
        }
        if (owned) {
            return result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.") to null
        }
        if (!completeNext) {
            return result(BillingResponseCode.USER_CANCELED, "User canceled.") to null
        }
        completeNext = false

        // A subscription update replaces the old subscription's purchase.
        params.oldSkuPurchaseToken?.let { token -> purchases.removeAll { it.second.purchaseToken == token } }
        val purchase = Purchase(
            skus = listOf(details.sku),
            purchaseToken = UUID.randomUUID().toString(),
            orderId = "GPA.${UUID.randomUUID()}",
            purchaseTime = System.currentTimeMillis(),
            developerPayload = "",
            isAcknowledged = false,
        )
        purchases += details.type to purchase
        history += details.type to PurchaseHistoryRecord(
            purchase.skus, purchase.purchaseToken, purchase.purchaseTime, purchase.developerPayload
        )
        return result(BillingResponseCode.OK) to listOf(purchase)
    }

    internal fun purchases(type: String): List<Purchase> =
        purchases.filter { it.first == type }.map { it.second }

    // The most recent purchase of each SKU, owned or not.
    internal fun history(type: String): List<PurchaseHistoryRecord> =
        history.filter { it.first == type }.map { it.second }.associateBy { it.skus[0] }.values.toList()

    internal fun acknowledge(purchaseToken: String): BillingResult {
        val index = purchases.indexOfFirst { it.second.purchaseToken == purchaseToken }
        if (index < 0) {
            return result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.")
        }
        val (type, purchase) = purchases[index]
        purchases[index] = type to Purchase(
            purchase.skus, purchase.purchaseToken, purchase.orderId, purchase.purchaseTime,
            purchase.developerPayload, isAcknowledged = true,
        )
        return result(BillingResponseCode.OK)
    }

    internal fun consume(purchaseToken: String): BillingResult =
        if (purchases.removeAll { it.second.purchaseToken == purchaseToken }) {
            result(BillingResponseCode.OK)
        } else {
            result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.")
        }
}

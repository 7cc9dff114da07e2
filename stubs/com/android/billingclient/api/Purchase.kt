// Stand-in for Google Play Billing's Purchase and PurchaseHistoryRecord (com.android.billingclient.api):
// what the in-memory BillingStore records for an owned purchase and for the purchase history.
package com.android.billingclient.api

class Purchase internal constructor(
    val skus: List<String>,
    val purchaseToken: String,
    val orderId: String,
    val purchaseTime: Long,
    val developerPayload: String,
    val isAcknowledged: Boolean,
)

class PurchaseHistoryRecord internal constructor(
    val skus: List<String>,
    val purchaseToken: String,
    val purchaseTime: Long,
    val developerPayload: String,
)

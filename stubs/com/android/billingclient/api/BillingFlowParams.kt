// Stand-in for Google Play Billing's BillingFlowParams (com.android.billingclient.api): the SKU to
// buy and, for a subscription change, the purchase token of the subscription it replaces.
package com.android.billingclient.api

class BillingFlowParams private constructor(
    internal val skuDetails: SkuDetails,
    internal val oldSkuPurchaseToken: String?,
) {

    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null
        private var subscriptionUpdateParams: SubscriptionUpdateParams? = null

        fun setSkuDetails(skuDetails: SkuDetails): Builder = apply { this.skuDetails = skuDetails }

        fun setSubscriptionUpdateParams(params: SubscriptionUpdateParams): Builder =
            apply { this.subscriptionUpdateParams = params }

        fun build(): BillingFlowParams = BillingFlowParams(
            skuDetails ?: throw IllegalArgumentException("SkuDetails must be set"),
            subscriptionUpdateParams?.oldSkuPurchaseToken,
        )
    }

    class SubscriptionUpdateParams private constructor(internal val oldSkuPurchaseToken: String?) {

        class Builder internal constructor() {
            private var oldSkuPurchaseToken: String? = null

            fun setOldSkuPurchaseToken(purchaseToken: String): Builder =
                apply { this.oldSkuPurchaseToken = purchaseToken }

            // The stand-in replaces the old subscription at once, whatever the mode.
            fun setReplaceSkusProrationMode(replaceSkusProrationMode: Int): Builder = this

            fun build(): SubscriptionUpdateParams = SubscriptionUpdateParams(oldSkuPurchaseToken)
        }

        companion object {
            @JvmStatic
            fun newBuilder(): Builder = Builder()
        }
    }

    /**
     * Only this mode is defined here, while the library's ProrationMode has other modes too; the
     * stub ignores whichever mode is passed.
     */
    object ProrationMode {
        const val IMMEDIATE_WITH_TIME_PRORATION = 1
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

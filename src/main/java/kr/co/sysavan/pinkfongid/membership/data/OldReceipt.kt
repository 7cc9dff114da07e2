package kr.co.sysavan.pinkfongid.membership.data

/**
 * The subscription that a new purchase replaces.
 */
sealed class OldReceipt {
    data class Google(val sku: String, val token: String) : OldReceipt() {
        companion object {
            /**
             * Null unless the product names the subscription it replaces and its token.
             */
            fun create(inApp: InApp?): Google? {
                val oldSku = inApp?.oldSku ?: return null
                val oldToken = inApp.oldPurchaseToken ?: return null
                return Google(oldSku, oldToken)
            }
        }
    }
}

/*
 * Groups one store's receipts under the receipts key, and each variant narrows the list to its own
 * receipt type. The Amazon variant also carries the store user id.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.SerializedName

sealed class IAPReceiptData {
    abstract val receipts: List<IAPReceipt>
    data class Google(
        @SerializedName("receipts")     override val receipts: List<IAPReceipt.Google>
    ) : IAPReceiptData()

    data class Amazon(
        @SerializedName("user_id")     val userId: String,
        @SerializedName("receipts")    override val receipts: List<IAPReceipt.Amazon>
    ) : IAPReceiptData()
}

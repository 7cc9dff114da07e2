/*
 * Models one store purchase as a sealed type whose Google and Amazon variants share sku and token.
 * Gson writes only the annotated fields, under store-specific keys, and skips the @Transient ones.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.SerializedName
import java.util.Date

sealed class IAPReceipt {
    abstract val sku: String
    abstract val token: String

    data class Google(
        @SerializedName("iap_id")   override val sku: String,
        @SerializedName("token")    override val token: String,
        @SerializedName("type")     val skuType: String,
        @Transient val orderId: String?,
        @Transient val purchaseTime: Long?,
        @Transient val developerPayload: String?,
    ) : IAPReceipt()

    /**
     * Amazon sends the sku as product_id and the token as receipt_id, where Google uses iap_id and
     * token.
     */
    data class Amazon (
        @SerializedName("product_id")   override val sku: String,
        @SerializedName("receipt_id")   override val token: String,
        @Transient val purchaseDate: Date,
    ) : IAPReceipt()
}

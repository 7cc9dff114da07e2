package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.SerializedName

/**
 * An item the server holds as owned, with the virtual SKUs (permissions) it grants.
 */
data class OwnedItem(
    @SerializedName("iap_id") val sku: String = "",
    @SerializedName("type") val type: String = "",
    @SerializedName("market") val marketName: String = "",
    @SerializedName("v_skus") val vSkus: List<String> = emptyList(),
    @SerializedName("origin_purchase_token") val originPurchaseToken: String? = null,
) {
    fun isSubscription(): Boolean = type == InApp.GoogleType.Subs.value
}

package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * 가장 기본적인 것을 두 개의 스토어가 공유
 * skuId 는 있음
 * skuType 값은 스토어마다 다름
 */
data class InApp(
    @Expose
    @SerializedName(value = "inapp_id")     val sku: String = "",
    @Expose
    @SerializedName(value = "old_inapp_id") val oldSku: String? = null,
    @Expose
    @SerializedName(value = "old_purchase_token") val oldPurchaseToken: String? = null
) {
    /**
     * value is the type string the store uses, not the enum name.
     */
    enum class GoogleType(val value: String) {
        InApp("inapp"),
        Subs("subs")
    }

    /**
     * Amazon has three product types, against Google's two.
     */
    enum class AmazonType(val value: String) {
        Consumable("consumable"),
        Entitled("entitled"),
        Subs("subs")
    }
}

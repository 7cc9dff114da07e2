// Stand-in for Google Play Billing's SkuDetails and SkuDetailsParams (com.android.billingclient.api):
// a SKU's details read from its JSON (one entry of stubs/billing/skus.json or one a test added),
// and the query for a list of SKUs of one type.
package com.android.billingclient.api

import org.json.JSONObject

class SkuDetails(val originalJson: String) {
    private val json = JSONObject(originalJson)

    /**
     * Reads "sku" with getString, so a missing key throws JSONException, whereas the Play Billing
     * class reads "productId" with optString and gives an empty string.
     */
    val sku: String get() = json.getString("sku")
    val type: String get() = json.getString("type")
    val title: String get() = json.optString("title")
    val description: String get() = json.optString("description")
    val iconUrl: String get() = json.optString("iconUrl")
    val price: String get() = json.getString("price")
    /**
     * These keys are camelCase here, whereas the library reads "price_amount_micros" and
     * "price_currency_code".
     */
    val priceAmountMicros: Long get() = json.getLong("priceAmountMicros")
    val priceCurrencyCode: String get() = json.getString("priceCurrencyCode")
    val originalPrice: String get() = json.optString("originalPrice", price)
    val originalPriceAmountMicros: Long get() = json.optLong("originalPriceAmountMicros", priceAmountMicros)
    val subscriptionPeriod: String get() = json.optString("subscriptionPeriod")
    val freeTrialPeriod: String get() = json.optString("freeTrialPeriod")
    val introductoryPrice: String get() = json.optString("introductoryPrice")
    val introductoryPriceAmountMicros: Long get() = json.optLong("introductoryPriceAmountMicros")
    val introductoryPriceCycles: Int get() = json.optInt("introductoryPriceCycles")
    val introductoryPricePeriod: String get() = json.optString("introductoryPricePeriod")
}

class SkuDetailsParams private constructor(internal val skusList: List<String>, internal val skuType: String) {

    class Builder internal constructor() {
        private var skusList: List<String>? = null
        private var skuType: String? = null

        fun setSkusList(skusList: List<String>): Builder = apply { this.skusList = skusList }

        fun setType(type: String): Builder = apply { this.skuType = type }

        fun build(): SkuDetailsParams = SkuDetailsParams(
            skusList ?: throw IllegalArgumentException("SKU list must be set"),
            skuType ?: throw IllegalArgumentException("SKU type must be set"),
        )
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

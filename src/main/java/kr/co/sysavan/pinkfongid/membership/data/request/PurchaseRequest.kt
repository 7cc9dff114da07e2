/*
 * Turns a Product into a store-specific purchase request. For Google, create chooses a Subs or an
 * NcItem request based on the product's kind, and fills the type from InApp.GoogleType. For
 * Amazon, only the SKU is kept. Each factory returns null when the product has no inApp data.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

import android.app.Activity
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Product

sealed class PurchaseRequest : Request {

    sealed class Google : PurchaseRequest() {
        abstract val activity: Activity
        abstract val sku: String
        abstract val type: String

        data class Subs(
            override val activity: Activity,
            override val sku: String,
            val oldReceipt: OldReceipt.Google? = null,
            override val type: String = InApp.GoogleType.Subs.value
        ) : Google()

        data class NcItem(
            override val activity: Activity,
            override val sku: String,
            override val type: String = InApp.GoogleType.InApp.value
        ) : Google()

        companion object {

            fun create(activity: Activity, product: Product): PurchaseRequest? {
                return when (product) {
                    is Product.Interactive -> createForInteractive(activity, product)

                    is Product.Ptv -> createForPtv(activity, product)
                }
            }

            private fun createForInteractive(activity: Activity, product: Product.Interactive): PurchaseRequest? {
                val inApp = product.inApp ?: return null

                // Only the TotalSubs and NcItem type values produce a request. Any other type
                // value returns null.
                return when (product.type) {
                    Product.Interactive.Type.TotalSubs.value -> Subs(activity, inApp.sku, OldReceipt.Google.create(product.inApp))
                    Product.Interactive.Type.NcItem.value -> NcItem(activity, inApp.sku)
                    else -> null
                }
            }

            private fun createForPtv(activity: Activity, product: Product.Ptv): PurchaseRequest? {
                val inApp = product.inApp ?: return null
                val oldReceipt = OldReceipt.Google.create(product.inApp)

                // A Ptv product always becomes a subscription request, carrying an OldReceipt
                // built from the same inApp.
                return Subs(activity, inApp.sku, oldReceipt)
            }
        }
    }

    data class Amazon(
        val sku: String
    ) : PurchaseRequest() {
        companion object {
            fun create(product: Product): PurchaseRequest? {
                // The elvis return exits create with null, before any Amazon is built, when either
                // inApp or its sku is null.
                return Amazon(
                    product.inApp?.sku ?: return null
                )
            }
        }
    }


}

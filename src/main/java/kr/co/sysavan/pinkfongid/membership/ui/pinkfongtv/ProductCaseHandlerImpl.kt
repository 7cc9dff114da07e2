package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import kr.co.sysavan.pinkfongid.membership.data.Product

/**
 * Tells what a tapped product of either page leads to, by its purchase status.
 */
internal class ProductCaseHandlerImpl {
    enum class Case {
        Purchase, PurchasableDialog, UnPurchasableDialog
    }

    fun handle(product: Product): Case = when {
        product.isAvailable() -> Case.Purchase
        product.isPurchasableWithDialog() -> Case.PurchasableDialog
        else -> Case.UnPurchasableDialog
    }
}

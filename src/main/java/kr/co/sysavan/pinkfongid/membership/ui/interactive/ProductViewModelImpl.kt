/*
 * The interactive page's view model: it loads the interactive product page and adds two reset
 * actions, each of which reloads the page afterwards through showOwnedOrError.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductCaseHandlerImpl
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.usecase.ProductUseCase

internal class ProductViewModelImpl(
    productUseCase: ProductUseCase,
    caseHandler: ProductCaseHandlerImpl,
) : ProductViewModel<Product.Interactive>(productUseCase, caseHandler) {
    override suspend fun loadPage() = productUseCase.loadInteractivePage()

    fun deleteOwnedItems() = launchWithProgress {
        showOwnedOrError(productUseCase.deleteOwnedItems())
    }

    /**
     * Consumes the SKU at the market before deleting, then registers the remaining receipts again.
     */
    fun deleteOwnedItemsWithConsume(sku: String) = launchWithProgress {
        showOwnedOrError(productUseCase.deleteOwnedItemsWithConsume(sku))
    }
}

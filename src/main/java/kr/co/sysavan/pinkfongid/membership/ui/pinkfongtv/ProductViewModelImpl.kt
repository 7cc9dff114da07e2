/*
 * The pinkfongtv page's view model: it loads the Ptv product page, and every other state and
 * action comes from ProductViewModel.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.usecase.ProductUseCase

internal class ProductViewModelImpl(
    productUseCase: ProductUseCase,
    caseHandler: ProductCaseHandlerImpl,
) : ProductViewModel<Product.Ptv>(productUseCase, caseHandler) {
    override suspend fun loadPage() = productUseCase.loadPtvPage()
}

/*
 * Builds the requested ViewModel class by reflection from its public constructor that takes a
 * ProductUseCase and a ProductCaseHandlerImpl, passing in the two instances this factory holds.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductCaseHandlerImpl
import kr.co.sysavan.pinkfongid.membership.usecase.ProductUseCase

/**
 * Creates a page's ProductViewModelImpl, whose constructor takes the use case and the case handler.
 */
internal class ProductViewModelFactory(
    private val productUseCase: ProductUseCase,
    private val caseHandler: ProductCaseHandlerImpl,
) : ViewModelProvider.Factory {
    /**
     * A class without that constructor makes getConstructor throw NoSuchMethodException.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        modelClass.getConstructor(ProductUseCase::class.java, ProductCaseHandlerImpl::class.java)
            .newInstance(productUseCase, caseHandler)
}

/*
 * Holds a membership page's state as LiveData and runs its actions in viewModelScope: each load,
 * purchase or sync runs inside launchWithProgress, and its outcome is posted to the matching
 * stream for the activity to observe. Subclasses supply only loadPage. A tap goes through
 * purchaseWithCheck, which asks ProductCaseHandlerImpl whether to buy at once or to show one of
 * two dialogs. After a purchase or sync the page is loaded again, so the list reflects what is now
 * owned.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.NavigationHeader
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductCaseHandlerImpl
import kr.co.sysavan.pinkfongid.membership.usecase.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.util.RequestCode

/**
 * The state and actions of a membership page, shared by both pages; T is the page's product
 * kind.
 */
internal abstract class ProductViewModel<T : Product>(
    protected val productUseCase: ProductUseCase,
    private val caseHandler: ProductCaseHandlerImpl,
) : ViewModel() {
    val progress: LiveData<Boolean> = MutableLiveData(false)
    val productList: LiveData<List<ProductItem>> = MutableLiveData()
    val banner: LiveData<NavigationHeader> = MutableLiveData()
    val noticeList: LiveData<List<Notice>> = MutableLiveData()
    val message: LiveData<String> = MutableLiveData()
    val resMessage: LiveData<Int> = MutableLiveData()
    val error: LiveData<State> = MutableLiveData()
    /**
     * The state to show and the request code of the sign-in that may mend it.
     */
    val restoreError: LiveData<Pair<State, Int>> = MutableLiveData()
    /**
     * Posted instead of error when the page still fails with an HTTP error after the last try.
     */
    val retryOver: LiveData<Unit> = MutableLiveData()
    val purchase: LiveData<T> = MutableLiveData()
    val purchasableDialog: LiveData<T> = MutableLiveData()
    val unPurchasableDialog: LiveData<T> = MutableLiveData()
    val purchaseAfterLogin: LiveData<T> = MutableLiveData()

    /**
     * Changing it reloads the page at once, so the list comes from the newly chosen mode.
     */
    var isPreLiveMode: Boolean
        get() = productUseCase.isPreLiveMode
        set(value) {
            productUseCase.isPreLiveMode = value
            refreshPage()
        }

    val rgToken: String? get() = productUseCase.rgToken

    protected abstract suspend fun loadPage(): Result<ProductUseCase.Page>

    /**
     * Every stream is created as a MutableLiveData, which this cast relies on. Setting value
     * directly needs the main thread, which viewModelScope's dispatcher provides.
     */
    protected fun <V> LiveData<V>.post(value: V) {
        (this as MutableLiveData<V>).value = value
    }

    /**
     * A page that fails with an HTTP error is asked for again, up to MAX_PAGE_TRIES times.
     */
    fun refreshPage(onLoaded: (() -> Unit)? = null) = launchWithProgress {
        var result = loadPage()
        var tries = 1
        // MAX_PAGE_TRIES counts the first load: three HTTP errors in a row end the loop with tries
        // at 3, and a non-HTTP error stops the retries at once.
        while (result is Result.Error && result.state.isHttpError && tries < MAX_PAGE_TRIES) {
            result = loadPage()
            tries++
        }
        when (result) {
            is Result.Success -> {
                productList.post(result.data.products)
                result.data.navigationHeader?.let { banner.post(it) }
                noticeList.post(result.data.notices)
                // Runs only on success and after productList is set, so the callback reads the new
                // list.
                onLoaded?.invoke()
            }
            is Result.Error -> if (result.state.isHttpError) retryOver.post(Unit) else error.post(result.state)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun purchaseWithCheck(item: ProductItem, list: List<ProductItem>) {
        // Data class equality means the item must match both the product and its SKU details in
        // the given list.
        if (item !in list || item.skuDetail == null) {
            error.post(State.InvalidItem)
            return
        }
        // This cast is unchecked: it relies on the page's list holding only products of kind T.
        val product = item.product as T
        when (caseHandler.handle(product)) {
            ProductCaseHandlerImpl.Case.Purchase -> purchase.post(product)
            ProductCaseHandlerImpl.Case.PurchasableDialog -> purchasableDialog.post(product)
            ProductCaseHandlerImpl.Case.UnPurchasableDialog -> unPurchasableDialog.post(product)
        }
    }

    /**
     * Called once the kids lock has passed.
     */
    fun purchase(request: PurchaseRequest) = launchWithProgress {
        showOwnedOrError(productUseCase.purchase(request))
    }

    fun sync() = launchWithProgress {
        val result = productUseCase.sync()
        if (result is Result.Error && result.state == State.HttpRequestUnauthorized) {
            // An unauthorized sync is reported with the Login request code instead of as a plain
            // error.
            restoreError.post(result.state to RequestCode.Login.code)
        } else {
            showOwnedOrError(result)
        }
    }

    fun login(activity: FragmentActivity, requestCode: Int) {
        PinkfongID.login(activity, requestCode)
    }

    @Suppress("UNCHECKED_CAST")
    fun loginAndPurchase(product: Product) {
        purchaseAfterLogin.post(product as T)
    }

    /**
     * After signing in, the page is loaded again for the new account and the kept SKU goes
     * through the same checks as a tap.
     */
    fun refreshAndPurchase(sku: String) = refreshPage {
        val list = productList.value.orEmpty()
        // Matched by the in-app SKU, so a product without in-app data never matches.
        val item = list.find { it.product.inApp?.sku == sku }
        if (item == null) resMessage.post(R.string.membership_item_unavailable) else purchaseWithCheck(item, list)
    }

    /**
     * The page is loaded again within the caller's progress, so the bar stays until it is shown.
     */
    protected suspend fun showOwnedOrError(result: Result<List<String>>) {
        when (result) {
            is Result.Success -> {
                // In test mode the owned vSKUs are also shown as a message.
                if (MembershipManager.isTest) message.post("owned : ${result.data}")
                refreshPage().join()
            }
            is Result.Error -> error.post(result.state)
        }
    }

    /**
     * finally clears the flag even when the block throws or the coroutine is cancelled.
     */
    protected fun launchWithProgress(block: suspend () -> Unit) = viewModelScope.launch {
        progress.post(true)
        try {
            block()
        } finally {
            progress.post(false)
        }
    }

    private companion object {
        const val MAX_PAGE_TRIES = 3
    }
}

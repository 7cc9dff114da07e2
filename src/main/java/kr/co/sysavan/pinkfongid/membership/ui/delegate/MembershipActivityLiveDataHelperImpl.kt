/*
 * Connects a product view model's LiveData streams to the UI of one FragmentActivity: toasts for
 * messages, state dialogs for errors, and purchase or login dialogs for products. Each observe
 * method registers one observer tied to the activity's lifecycle, so each should be called once
 * per activity. Dialog callbacks call back into the view model through login, sync, purchase or
 * loginAndPurchase, which closes the loop that starts when the view model posts a dialog.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import androidx.fragment.app.FragmentActivity

import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.ui.dialog.PurchasableDialogFactory
import kr.co.sysavan.pinkfongid.membership.ui.dialog.StateDialogFactory
import kr.co.sysavan.pinkfongid.membership.ui.dialog.UnPurchasableDialogFactory
import kr.co.sysavan.pinkfongid.membership.util.RequestCode
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

/**
 * It is generic over the product type only to match its view model; the private handlers take
 * plain Product.
 */
internal class MembershipActivityLiveDataHelperImpl<T : Product>(
    val activity: FragmentActivity,
    val viewModel: ProductViewModel<T>
) : MembershipActivityLiveDataHelper {

    override fun observeMessage() {
        // Each posted message becomes a toast, with no deduplication or queueing here.
        viewModel.message.observe(this.activity) {
            activity.toast(it)
        }
    }

    override fun observeResMessage() {
        viewModel.resMessage.observe(activity) {
            activity.toast(it)
        }
    }

    override fun observeRestoreError() {
        viewModel.restoreError.observe(activity) {
            // The pair holds the failed state first and the login request code second. The code is
            // captured so that Retry repeats the same kind of login.
            val requestCode = it.second
            StateDialogFactory.show(
                StateDialogFactory.Params(
                    context = activity,
                    state = it.first,
                    callback = { if (it == StateDialogFactory.Case.Retry) viewModel.login(activity, requestCode) }
                )
            )
        }
    }

    override fun observeRetry() {
        // The emitted value is not used; any emission shows the fixed RetryOver dialog, which has
        // no callback.
        viewModel.retryOver.observe(activity) {
            StateDialogFactory.show(
                StateDialogFactory.Params(
                    context = activity, state = State.RetryOver
                )
            )
        }
    }

    override fun observeError() {
        viewModel.error.observe(activity) {
            when {
                // HTTP and unknown errors get a dialog whose Retry button syncs again. A purchase the
                // user cancelled stays silent. Unlisted states show their raw value only in test
                // mode.
                it.isHttpError || it == State.UnknownError -> StateDialogFactory.show(
                    StateDialogFactory.Params(
                        context = activity,
                        state = it,
                        callback = { if (it == StateDialogFactory.Case.Retry) viewModel.sync() }
                    )
                )
                // The three billing states here map to fixed resource strings and offer no retry.
                it == State.InvalidItem -> activity.toast(activity.getString(R.string.membership_item_unavailable))
                it == State.GoogleBillingUnavailable -> activity.toast(activity.getString(R.string.membership_googleplay_disconnected))
                it == State.AmazonBillingFailed -> activity.toast(activity.getString(R.string.amazon_billing_failed))
                // The empty branch keeps a user's cancel from reaching the else toast.
                it == State.PurchaseUserCanceled -> {}
                else -> activity.toast(if (MembershipManager.isTest) "Handle purchase Error $it" else activity.getString(R.string.membership_unknown_error))
            }
        }
    }

    override fun observePurchasableDialog() {
        viewModel.purchasableDialog.observe(activity) {
            PurchasableDialogFactory.show(
                PurchasableDialogFactory.Params(
                    context = activity,
                    product = it,
                    callback = { returnData ->
                        when (returnData.case) {
                            // Purchase goes straight to building a market request;
                            // LoginWhenPurchase hands off to the login-then-purchase path.
                            PurchasableDialogFactory.Case.Purchase -> handlePurchase(returnData.product)
                            PurchasableDialogFactory.Case.LoginWhenPurchase -> handlePurchaseWithLogin(returnData.product)
                            // Cancel closes the dialog without side effects.
                            PurchasableDialogFactory.Case.Cancel -> {}
                        }
                    }
                )
            )
        }
    }

    private fun handlePurchase(product: Product?) {
        if (product != null) {
            // The request type follows Market.current: the Google request needs the activity,
            // while the Amazon request needs only the product.
            val request = when (Market.current) {
                Market.GOOGLE_PLAY -> PurchaseRequest.Google.create(activity, product)
                Market.AMAZON -> PurchaseRequest.Amazon.create(product)
                else -> TODO()
            }

            // A null request stops here with a generic error toast, before the KidsLock gate is
            // shown.
            if (request == null) {
                activity.toast(R.string.membership_unknown_error)
                return
            }

            // KidsLock 확인 창이 뜨며, 이 창에서 확인 버튼 눌러야 purchase가 호출
            KidsLock(activity, { viewModel.purchase(request) }).show()
        } else {
            // In test mode the toast names the cause; otherwise the user sees the generic error.
            activity.toast(if (MembershipManager.isTest) "Product Null When Purchase" else activity.getString(R.string.membership_unknown_error))
        }
    }

    private fun handlePurchaseWithLogin(product: Product?) {
        if (product != null) {
            // Unlike handlePurchase, this path builds no purchase request and shows no KidsLock
            // check; the product goes to the view model unchanged.
            viewModel.loginAndPurchase(product)
        } else {
            activity.toast(if (MembershipManager.isTest) "Product Null When Purchase" else activity.getString(R.string.membership_unknown_error))
        }
    }

    override fun observeUnPurchasableDialog() {
        viewModel.unPurchasableDialog.observe(activity) {
            // Only the Login button signs in. Its result arrives under
            // RequestCode.Login, which syncs without purchasing.
            UnPurchasableDialogFactory.show(
                UnPurchasableDialogFactory.Params(
                    context = activity,
                    product = it,
                    callback = { if (it == UnPurchasableDialogFactory.Case.Login) viewModel.login(activity, RequestCode.Login.code) }
                )
            )
        }
    }
}

/*
 * Picks and shows a confirmation dialog for a product the user is about to buy, chosen from the
 * product's purchase state. show routes by product subtype to handlePtv or handleInteractive. Each
 * handler tests a fixed series of state predicates in order and builds the dialog for the first
 * one that matches; when none matches, it shows only a toast. Every dialog is non-cancelable and
 * reports the user's choice through Params.callback as a ReturnData, called before the dialog is
 * dismissed. The object holds no state, so everything a dialog needs arrives in Params.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

/**
 * Stateless singleton that implements DialogFactory with its own Params type, so callers use it
 * through show.
 */
object PurchasableDialogFactory : DialogFactory<PurchasableDialogFactory.Params> {

    /**
     * Outcome passed to the callback: Cancel comes from the negative button, and Purchase or
     * LoginWhenPurchase from the positive one, depending on which dialog was shown.
     */
    enum class Case {
        Cancel,
        Purchase,
        LoginWhenPurchase
    }

    /**
     * product stays null for Cancel and holds the dialog's product for the other cases, so callers
     * should check case before reading it.
     */
    data class ReturnData(
        val case: Case,
        val product: Product? = null
    )

    /**
     * callback is the only way results reach the caller, and only a button click calls it. The
     * toast fallbacks never call it, so a caller waiting for a result gets none when no state
     * matches.
     */
    data class Params(
        val context: Context,
        val product: Product,
        val callback: (returnData: ReturnData) -> Unit
    ) : DialogFactory.Params

    /**
     * Dispatches on the runtime subtype of product, because the two handlers check different
     * states in different orders.
     */
    override fun show(params: Params) {
        when (params.product) {
            is Product.Ptv -> {
                handlePtv(params)
            }
            is Product.Interactive -> {
                handleInteractive(params)
            }
        }
    }

    /**
     * The first true predicate decides the dialog, so reordering these branches changes the
     * message for a product with several true states. Both the different-market and the
     * multi-subscribe states lead to the duplicate-subscription dialog.
     */
    private fun handlePtv(params: Params) {
        // Throws IllegalArgumentException for any other subtype and lets the compiler treat
        // product as Product.Ptv in the lines below.
        require(params.product is Product.Ptv)

        params.product.debugForPopup(params.context)

        when {
            params.product.isDifferentMarket() -> {
                createMultiSubscribedDialog(params)
            }
            params.product.isMultiSubscribe() -> {
                createMultiSubscribedDialog(params)
            }
            params.product.isRequireLoginWhenPurchaseSubs() -> {
                createRequireLoginWhenPurchaseSubsDialog(params)
            }
            params.product.isSubscribedTotalSubsByCurrentPidButCanPurchase() -> {
                createSubscribedSubsButCanPurchaseDialog(params)
            }
            else -> {
                // In test mode the toast shows the raw purchaseStatus for diagnosis; otherwise it
                // shows the localized unavailable message.
                toast(params.context, if (MembershipManager.isTest) "구매가능 Dialog error state : ${params.product.purchaseStatus} Invalid product type!"
                else getString(params.context, R.string.membership_item_unavailable))
            }
        }
    }

    /**
     * Checks more states than the Ptv path, and again the first match wins. For example, a product
     * that is both multi-subscribed and needs login gets the duplicate dialog, because
     * isMultiSubscribe is tested before isRequireLoginWhenPurchaseSubs.
     */
    private fun handleInteractive(params: Params) {
        require(params.product is Product.Interactive)

        params.product.debugForPopup(params.context)

        when {
            // For a different-market product, the item kind alone picks the outcome: an nc item
            // gets the subscribed-but-can-purchase dialog, a total-subscription item gets the
            // duplicate dialog, and anything else gets only a toast. None of the later outer
            // branches is tried.
            params.product.isDifferentMarket() -> {
                when {
                    params.product.isNcItem() -> {
                        createSubscribedSubsButCanPurchaseDialog(params)
                    }
                    params.product.isTotalSubs() -> {
                        createMultiSubscribedDialog(params)
                    }
                    else -> {
                        toast(
                            params.context,
                            if (MembershipManager.isTest) "구매가능 Dialog error state : ${params.product.purchaseStatus} Invalid product type!"
                            else getString(params.context, R.string.membership_item_unavailable)
                        )
                    }
                }
            }
            params.product.isMultiSubscribe() -> {
                createMultiSubscribedDialog(params)
            }
            params.product.isSubscribedTotalSubsButCanPurchase() -> {
                createSubscribedSubsButCanPurchaseDialog(params)
            }
            params.product.isSubscribedTotalSubsByOtherPidButCanPurchase() -> {
                createSubscribedSubsByOtherPidButCanPurchaseDialog(params)
            }
            // This branch and the next are the login cases; their positive button reports
            // LoginWhenPurchase instead of Purchase.
            params.product.isRequireLoginWhenPurchaseSubs() -> {
                createRequireLoginWhenPurchaseSubsDialog(params)
            }
            params.product.isUnSubscribedSubsRequireLogin() -> {
                createUnSubscribedRequireLogin(params)
            }
            params.product.isPurchasedNcItemByOtherPidButCanPurchase() -> {
                createPurchasedNcItemByOtherPidButCanPurchase(params)
            }
            else -> {
                // Unlike the Ptv fallback, the test message here leaves out the invalid-type note.
                toast(
                    params.context,
                    if (MembershipManager.isTest) "구매가능 Dialog error state : ${params.product.purchaseStatus}"
                    else getString(params.context, R.string.membership_item_unavailable)
                )
            }
        }
    }

    /**
     * Shows the different-market message. The negative button reports Cancel with no product, and
     * the positive button reports Purchase with it.
     */
    private fun createDifferentMarketDialog(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.different_market)
            .setNegativeButton(R.string.membership_cancel_purchase) { dialogInterface, _ ->
                params.callback(ReturnData(Case.Cancel))
                // The callback runs before dismiss, so the dialog is still on screen while the
                // caller handles the result.
                dialogInterface.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { dialogInterface, _ ->
                params.callback(ReturnData(Case.Purchase, params.product))
                dialogInterface.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Duplicate-subscription dialog, reached from the multi-subscribe branch of both handlers and
     * from their different-market paths. Its negative button uses the cancel-purchase label.
     */
    private fun createMultiSubscribedDialog(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.duplicate_subscribe)
            .setNegativeButton(R.string.membership_cancel_purchase) { dialogInterface, _ ->
                params.callback(ReturnData(Case.Cancel))
                dialogInterface.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { dialogInterface, _ ->
                params.callback(ReturnData(Case.Purchase, params.product))
                dialogInterface.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Same two-button shape as the duplicate dialog, but the negative button uses the plain cancel
     * label; shared by both handlers.
     */
    private fun createSubscribedSubsButCanPurchaseDialog(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.subscribed_subs_but_can_purchase)
            .setNegativeButton(R.string.membership_cancel) { dialogInterface, _ ->
                params.callback(ReturnData(Case.Cancel))
                dialogInterface.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { dialogInterface, _ ->
                params.callback(ReturnData(Case.Purchase, params.product))
                dialogInterface.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Only the Interactive path reaches this dialog, for a total subscription held under another
     * pid that still allows purchase.
     */
    private fun createSubscribedSubsByOtherPidButCanPurchaseDialog(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.subscribed_subs_by_other_pid_but_can_purchase)
            .setNegativeButton(R.string.membership_cancel) { dialogInterface, _ ->
                params.callback(ReturnData(Case.Cancel))
                dialogInterface.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { dialogInterface, _ ->
                params.callback(ReturnData(Case.Purchase, params.product))
                dialogInterface.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Positive button asks the user to log in and reports LoginWhenPurchase with the product; both
     * handlers can reach it.
     */
    private fun createRequireLoginWhenPurchaseSubsDialog(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.require_login_when_purchase_subs)
            .setNegativeButton(R.string.membership_cancel) { dialogInterface, _ ->
                params.callback(ReturnData(Case.Cancel))
                dialogInterface.dismiss()
            }
            .setPositiveButton(R.string.membership_do_login) { dialogInterface, _ ->
                params.callback(ReturnData(Case.LoginWhenPurchase, params.product))
                dialogInterface.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Shown for an unsubscribed subscription that requires login; like the previous dialog, it
     * returns LoginWhenPurchase.
     */
    private fun createUnSubscribedRequireLogin(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.unsubscribed_subs_by_other_pid_and_require_login)
            .setNegativeButton(R.string.membership_cancel) { dialogInterface, _ ->
                params.callback(ReturnData(Case.Cancel))
                dialogInterface.dismiss()
            }
            .setPositiveButton(R.string.membership_do_login) { dialogInterface, _ ->
                params.callback(ReturnData(Case.LoginWhenPurchase, params.product))
                dialogInterface.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Shown for an nc item already bought under another pid but still purchasable; the positive
     * button reports Purchase with the product.
     */
    private fun createPurchasedNcItemByOtherPidButCanPurchase(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.purchased_nc_item_by_other_pid_but_can_purchase)
            .setNegativeButton(R.string.membership_cancel) { dialogInterface, _ ->
                params.callback(ReturnData(Case.Cancel))
                dialogInterface.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { dialogInterface, _ ->
                params.callback(ReturnData(Case.Purchase, params.product))
                dialogInterface.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }
}

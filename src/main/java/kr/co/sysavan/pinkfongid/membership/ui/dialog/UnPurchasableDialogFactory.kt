/*
 * Picks and shows the blocking alert that explains why a product cannot be bought, then reports
 * the user's choice through a callback. show dispatches on the product's subtype to a handler that
 * walks an ordered chain of status checks; the first check that holds selects one of the builder
 * methods, and each builder creates a non-cancelable AlertDialog with a fixed message. Every
 * button handler passes a Case to the callback before dismissing, so callers learn the outcome
 * only through that callback. The object keeps no state of its own, and everything a call needs
 * travels in Params.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.dialog.UnPurchasableDialogFactory.Case.Confirm
import kr.co.sysavan.pinkfongid.membership.ui.dialog.UnPurchasableDialogFactory.Case.Login
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

object UnPurchasableDialogFactory : DialogFactory<UnPurchasableDialogFactory.Params> {

    /**
     * Outcome handed to the callback. Login comes only from the positive button of the two dialogs
     * that offer login. Every other button yields Confirm, including the cancel buttons.
     */
    enum class Case {
        Confirm, Login
    }

    /**
     * The context hosts the dialog or toast, product supplies the status checks, and callback
     * receives the Case after a button press. The callback is not invoked when the Ptv chain
     * matches nothing or when the Interactive fallback toast is shown.
     */
    data class Params(
        val context: Context,
        val product: Product,
        val callback: (Case) -> Unit
    ) : DialogFactory.Params

    /**
     * Routes by product subtype. The two handlers test overlapping conditions in different orders,
     * so the same status can lead to different dialogs for Ptv and Interactive.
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

    private fun handlePtv(params: Params) {
        // Throws IllegalArgumentException for any other subtype. Because require carries a
        // contract, it also smart-casts params.product to Ptv, which lets the with block below
        // call Ptv's status checks.
        require(params.product is Product.Ptv)
        with(params.product) {
            debugForPopup(params.context)
            // The first matching branch wins. For example, a Ptv product that is both scheduled
            // for sale and subscribed from another store gets only the scheduled-sale dialog. Each
            // login-required variant is tested before its plain variant, so when both hold the
            // user is offered login. With no else branch, a status that matches none of these
            // shows nothing and the callback is never called.
            when {
                isScheduledSale() ->
                    createScheduledSaleDialog(params)
                isReadyForDownUpGrade() ->
                    createReadyForDownUpGradeDialog(params)
                isReadyForDownUpGradeFromOtherStore() ->
                    createReadyForDownUpGradeOtherStoreDialog(params)
                isSubscribedFromOtherStores() ->
                    createSubscribedFromOtherStoresDialog(params)
                isNotSupportedCountry() ->
                    createNotSupportedCountry(params)
                isSubscribedSubsTotalByOtherPidAndRequireLogin() ->
                    createSubscribedSubsByOtherPidAndRequireLogin(params)
                // Total and Ptv subscriptions held by another pid share this one message.
                isSubscribedTotalSubsByOtherPid() ->
                    createSubscribedSubsByOtherPid(params)
                isSubscribedPtvSubsByOtherPidAndRequireLogin() ->
                    createSubscribedPtvSubsByOtherPidAndRequireLogin(params)
                isSubscribedPtvSubsByOtherPid() ->
                    createSubscribedSubsByOtherPid(params)
                isAlreadySubsSubscribed() ->
                    createAlreadySubscribed(params)
            }
        }
    }

    private fun handleInteractive(params: Params) {
        require(params.product is Product.Interactive)
        with(params.product) {
            debugForPopup(params.context)
            // Unlike the Ptv chain, the other-store subscription, existing subscription and
            // other-store pending change checks come first. All three share the common subscribed
            // message and take precedence over the scheduled-sale check.
            when {
                isSubscribedFromOtherStores() ->
                    createCommonSubscribedDialog(params)
                isAlreadySubscribed() ->
                    createCommonSubscribedDialog(params)
                isReadyForDownUpGradeFromOtherStore() ->
                    createCommonSubscribedDialog(params)
                isScheduledSale() ->
                    createScheduledSaleDialog(params)
                isReadyForDownUpGrade() ->
                    createReadyForDownUpGradeDialog(params)
                isNotSupportedCountry() ->
                    createNotSupportedCountry(params)
                // Here the plain other-pid check precedes its login-required variant, the reverse
                // of the Ptv order. A product for which both hold therefore gets the Confirm-only
                // dialog.
                isSubscribedTotalSubsByOtherPid() ->
                    createSubscribedSubsByOtherPid(params)
                isSubscribedSubsTotalByOtherPidAndRequireLogin() ->
                    createSubscribedSubsByOtherPidAndRequireLogin(params)
                isPurchasedNcItemByOtherPidAndRequireLogin() ->
                    createPurchasedItemByOtherPidAndRequireLogin(params)
                // Anything unmatched falls through to a toast instead of a dialog, and no callback
                // fires on that path. The toast shows the raw status when MembershipManager.isTest
                // is set and the localized unavailable message otherwise.
                isAlreadyPurchased() ->
                    createAlreadyPurchased(params)
                else ->
                    params.context.toast(
                        if (MembershipManager.isTest) "구매불가 Dialog error state : $status"
                        else getString(params.context, R.string.membership_item_unavailable)
                    )
            }
        }
    }

    /**
     * Shared by three Interactive statuses. As in every builder here, setCancelable(false) blocks
     * back-press and outside-touch dismissal, so the dialog closes only through its button and the
     * callback always runs.
     */
    private fun createCommonSubscribedDialog(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.common_subscribed_text)
            .setNegativeButton(R.string.membership_confirm) { d, _ ->
                params.callback(Confirm)
                // Dismissal follows the callback, so the callback runs while the dialog is still
                // showing.
                d.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Used by both handlers when isScheduledSale holds.
     */
    private fun createScheduledSaleDialog(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.scheduled_for_sale)
            .setNegativeButton(R.string.membership_confirm) { d, _ ->
                params.callback(Confirm)
                d.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Used by both handlers when isReadyForDownUpGrade holds.
     */
    private fun createReadyForDownUpGradeDialog(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.ready_for_down_up_grade)
            .setNegativeButton(R.string.membership_confirm) { d, _ ->
                params.callback(Confirm)
                d.dismiss()
            }.setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Reached only from the Ptv chain; Interactive maps the same check to the common subscribed
     * dialog.
     */
    private fun createReadyForDownUpGradeOtherStoreDialog(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.ready_for_down_up_grade_other_store)
            .setNegativeButton(R.string.membership_confirm) { d, _ ->
                params.callback(Confirm)
                d.dismiss()
            }.setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Reached only from the Ptv chain; Interactive sends other-store subscriptions to the common
     * subscribed dialog.
     */
    private fun createSubscribedFromOtherStoresDialog(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.subscribed_from_other_store)
            .setNegativeButton(R.string.membership_confirm) { d, _ ->
                params.callback(Confirm)
                d.dismiss()
            }.setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Single Confirm button with the plain subscribed message.
     */
    private fun createSubscribedDialog(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.subscribed)
            .setNegativeButton(R.string.membership_confirm) { d, _ ->
                params.callback(Confirm)
                d.dismiss()
            }.setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Used by both handlers when isNotSupportedCountry holds.
     */
    private fun createNotSupportedCountry(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.not_supported_country)
            .setNegativeButton(R.string.membership_confirm) { d, _ ->
                params.callback(Confirm)
                d.dismiss()
            }.setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Shared by the total and Ptv other-pid subscription statuses in Ptv and by the total one in
     * Interactive.
     */
    private fun createSubscribedSubsByOtherPid(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.subscribed_subs_by_other_pid)
            .setNegativeButton(R.string.membership_confirm) { d, _ ->
                params.callback(Confirm)
                d.dismiss()
            }.setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Two-button variant. The negative button is labelled cancel but still reports Confirm, while
     * the positive button reports Login, so the caller can tell the two choices apart.
     */
    private fun createSubscribedSubsByOtherPidAndRequireLogin(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.subscribed_subs_by_other_pid_and_require_login)
            .setNegativeButton(R.string.membership_cancel) { d, _ ->
                params.callback(Confirm)
                d.dismiss()
            }
            .setPositiveButton(R.string.membership_do_login) { d, _ ->
                params.callback(Login)
                d.dismiss()
            }.setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Reached only from the Interactive chain, and it offers a single Confirm button.
     */
    private fun createPurchasedItemByOtherPidAndRequireLogin(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.purchased_nc_item_by_other_pid_and_require_login)
            .setNegativeButton(R.string.membership_confirm) { d, _ ->
                params.callback(Confirm)
                d.dismiss()
            }.setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Ptv's last check; Interactive maps an existing subscription to the common subscribed dialog
     * instead.
     */
    private fun createAlreadySubscribed(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.already_subscribed)
            .setNegativeButton(R.string.membership_confirm) { d, _ ->
                params.callback(Confirm)
                d.dismiss()
            }.setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Interactive's last dialog check, reached only after every earlier status check failed.
     */
    private fun createAlreadyPurchased(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.already_purchased)
            .setNegativeButton(R.string.membership_confirm) { d, _ ->
                params.callback(Confirm)
                d.dismiss()
            }.setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Ptv counterpart of the two-button login dialog, with the same mapping of cancel to Confirm
     * and login to Login.
     */
    private fun createSubscribedPtvSubsByOtherPidAndRequireLogin(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.subscrbied_ptv_subs_by_other_pid_and_require_login)
            .setNegativeButton(R.string.membership_cancel) { d, _ ->
                params.callback(Confirm)
                d.dismiss()
            }.setPositiveButton(R.string.membership_do_login) { d, _ ->
                params.callback(Login)
                d.dismiss()
            }.setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Single Confirm button with the current-pid total subscription message.
     */
    private fun createSubscribedTotalSubsByCurrentPid(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.subscribed_total_subs_by_current_pid)
            .setNegativeButton(R.string.membership_confirm) { d, _ ->
                params.callback(Confirm)
                d.dismiss()
            }.setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }
}

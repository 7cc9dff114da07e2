/*
 * Turns a request State into user feedback. Test builds also toast the raw state. show() picks one
 * of four dialog builders by state, or shows a toast alone for UnknownError. Every dialog is
 * non-cancelable, and each button passes a Case to the optional callback before dismissing. The
 * caller then decides whether to retry, close or carry on.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

object StateDialogFactory : DialogFactory<StateDialogFactory.Params> {

    /**
     * Tells the callback which button was pressed. Retry and Cancel come only from the two-button
     * dialogs, and Confirm only from the single-button ones.
     */
    enum class Case {
        Confirm, Cancel, Retry
    }

    /**
     * The callback defaults to null, and then every button only dismisses its dialog.
     */
    data class Params(
        val context: Context,
        val state: State,
        val callback: ((Case) -> Unit)? = null
    ) : DialogFactory.Params

    override fun show(params: Params) {
        // In test mode this toast comes before the dialog, so testers see the state name and the
        // user-facing message together.
        if (MembershipManager.isTest) {
            toast(params.context, params.state.toString())
        }

        when(params.state) {
            State.HttpBadRequest, State.HttpRequestUnauthorized, State.HttpRequestTimeout, State.ServerError -> {
                createServerErrorDialog(params)
            }
            State.NotConnectedToInternet -> {
                createUnknownHostDialog(params)
            }
            State.RetryOver -> {
                createRetryOverDialog(params)
            }
            // No dialog is built here, so the callback is never invoked for UnknownError and a
            // caller waiting on it gets no Case.
            State.UnknownError -> {
                toast(
                    params.context, if (MembershipManager.isTest) {
                        "State dialog error. ${params.state}"
                    } else {
                        getString(params.context, R.string.membership_http_server_error)
                    }
                )
            }
            else -> {
                // Any state not listed above falls here and gets the generic error dialog with
                // retry and close buttons.
                createEtcErrorDialog(params)
            }
        }
    }

    /**
     * setCancelable(false) blocks back-press and outside-tap dismissal, so the user must choose
     * Close or Retry and the callback then receives a Case.
     */
    private fun createServerErrorDialog(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_http_server_error)
            .setNegativeButton(R.string.membership_close) { dialog, _ ->
                params.callback?.invoke(Case.Cancel)
                // The callback runs before dismiss, while the dialog is still showing.
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_retry) { dialog, _ ->
                params.callback?.invoke(Case.Retry)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Offers only Confirm because there is nothing to retry until the connection returns.
     */
    private fun createUnknownHostDialog(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_unknown_host)
            .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
                params.callback?.invoke(Case.Confirm)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Shown once retries are used up, so it offers Confirm but no Retry.
     */
    private fun createRetryOverDialog(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_http_retry_over)
            .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
                params.callback?.invoke(Case.Confirm)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    private fun createEtcErrorDialog(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_unknown_error)
            .setNegativeButton(R.string.membership_close) { dialog, _ ->
                params.callback?.invoke(Case.Cancel)
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_retry) { dialog, _ ->
                params.callback?.invoke(Case.Retry)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }
}

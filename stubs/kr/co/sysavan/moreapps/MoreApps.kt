// Stand-in for the more-apps library (kr.co.sysavan.moreapps.MoreApps): a dialog with a
// "Membership" action, which passes the kids-lock delegate first, and a "Close".
package kr.co.sysavan.moreapps

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

object MoreApps {

    @JvmStatic
    fun showMoreAppsView(
        activity: Activity,
        tag: String?,
        delegate: MoreAppsView.ShowKidsLockDelegate,
        handler: MoreAppsView.OnCloseMoreAppsHandler
    ) {
        val dialog = AlertDialog.Builder(activity)
            .setTitle("More apps")
            .setPositiveButton("Membership", null)
            .setNegativeButton("Close") { _, _ -> handler.onClose(activity, MoreAppsView.CloseData(isOpenMembershipPageAction = false)) }
            .setOnCancelListener { handler.onClose(activity, MoreAppsView.CloseData(isOpenMembershipPageAction = false)) }
            .show()
        // Set after show() so the button does not dismiss the dialog: a failed lock keeps it open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            delegate.show(activity, tag, onSuccess = {
                dialog.dismiss()
                handler.onClose(activity, MoreAppsView.CloseData(isOpenMembershipPageAction = true))
            }, onFail = {})
        }
    }
}

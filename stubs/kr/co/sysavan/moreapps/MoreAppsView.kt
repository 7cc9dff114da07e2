// Stand-in for the more-apps library's view types (kr.co.sysavan.moreapps.MoreAppsView):
// the kids-lock delegate and the close handler that MoreApps.showMoreAppsView takes.
package kr.co.sysavan.moreapps

import android.app.Activity

class MoreAppsView {

    /** Runs onSuccess when the lock is passed, onFail otherwise. */
    fun interface ShowKidsLockDelegate {
        fun show(activity: Activity, tag: String?, onSuccess: Runnable, onFail: Runnable)
    }

    fun interface OnCloseMoreAppsHandler {
        fun onClose(activity: Activity, data: CloseData?)
    }

    /** isOpenMembershipPageAction is true when the view closed for the membership action. */
    class CloseData(val isOpenMembershipPageAction: Boolean)
}

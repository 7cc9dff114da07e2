/*
 * Provides one process-wide entry point for membership. init stores the config once and builds an
 * Initializer, which fills the shared lateinit state: applicationId, isTest, pinkfongId and
 * helper. Every purchase, sync, permission, logout and cancel call is then forwarded to helper, so
 * init must run before any of them, or a lateinit access will throw. The page methods pick an
 * activity class from config.productServer. The more-apps methods connect a KidsLock gate and a
 * close handler to MoreApps.
 */
package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.JvmStatic

import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.moreapps.MoreApps
import kr.co.sysavan.moreapps.MoreAppsView
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.PinkfongIDConfig
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.LogoutResult
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.data.source.remote.Api
import kr.co.sysavan.pinkfongid.membership.helper.MembershipHelper
import kr.co.sysavan.pinkfongid.membership.helper.MembershipHelperImpl
import kr.co.sysavan.pinkfongid.membership.injection.Injector
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity as ProductActivityOfInteractive
import kr.co.sysavan.sscore.ktx.getPackageInfoCompat

object MembershipManager {

    const val version = "1.2.1"
    @JvmStatic
    lateinit var pinkfongId: PinkfongID
    internal lateinit var config: Config
    internal lateinit var applicationId: String
    internal var isTest = false
    private var initializer: Initializer? = null
    internal lateinit var helper: MembershipHelper

    @JvmStatic
    fun init(context: Context, config: Config) {
        // A second init returns here, so its config is ignored and the first one stays in force.
        // initializer is only assigned after the Initializer constructor finishes, so if setup
        // throws, init can be called again.
        if (initializer != null) return
        this.config = config
        initializer = Initializer(context, config)
    }

    @JvmStatic
    fun purchaseSubs(params: PurchaseParams) {
        helper.purchase(params)
    }

    /**
     * This forwards to the same helper.purchase as purchaseSubs, so any difference between in-app
     * and subscription purchases has to come from params.
     */
    @JvmStatic
    fun purchaseInApp(params: PurchaseParams) {
        helper.purchase(params)
    }

    @JvmStatic
    fun getOwnedVSKUs(): List<String> {
        return helper.getPermissions()
    }

    @JvmStatic
    fun sync(params: SyncParams) {
        helper.sync(params)
    }

    fun getMembershipPageIntent(context: Context, bundle: Bundle? = null): Intent {
        // Only Pinkfongtv and Interactive servers have a page. Any other Server subtype throws
        // IllegalArgumentException with no message.
        val activityCls = when (config.productServer) {
            is Config.Server.Pinkfongtv -> {
                ProductActivity::class.java
            }
            is Config.Server.Interactive -> {
                ProductActivityOfInteractive::class.java
            }
            else -> throw IllegalArgumentException()
        }
        val intent = Intent(context, activityCls)
        // The caller's extras go in first, so a "screen_orientation" key in bundle is overwritten
        // on the next line by config.isScreenVertical.
        bundle?.let { intent.putExtras(it) }
        intent.putExtra("screen_orientation", config.isScreenVertical)
        return intent
    }

    @JvmStatic
    fun startMembershipPage(activity: Activity, bundle: Bundle? = null, reqCode: Int = 8224) {
        // The page's result comes back to the activity's onActivityResult under reqCode, which
        // defaults to 8224.
        activity.startActivityForResult(getMembershipPageIntent(activity, bundle), reqCode)
    }

    @JvmStatic
    fun showKidsLock(context: Context, onSuccess: (() -> Unit)? = null, onFailure: (() -> Unit)? = null) {
        KidsLock(context, onSuccess, onFailure).show()
    }

    @JvmStatic
    fun showLogoutConfirmPopupIfNeed(activity: Activity, onCallback: ((logoutResult: Int) -> Unit)?) {
        // The confirmation dialog is only shown when some locally stored owned item is a
        // subscription. Otherwise logout and sync start right away with no prompt.
        if (helper.getOwnedItemsFromLocal().any { it.isSubscription() }) {
            // A finishing activity cannot host the dialog, so logout goes ahead without asking the
            // user.
            if (activity.isFinishing) {
                logoutAndSync(onCallback)
                return
            }
            // The negative button performs logout and the positive button cancels. Cancelling with
            // a button, or with back or an outside touch, reports LogoutResult.Cancel.value.
            AlertDialog.Builder(activity)
                    .setMessage(R.string.logout_confirm)
                    .setNegativeButton(R.string.membership_do_logout) { dialog, _ ->
                        logoutAndSync(onCallback)
                        dialog.dismiss()
                    }
                    .setPositiveButton(R.string.membership_cancel) { dialog, _ ->
                        onCallback?.invoke(LogoutResult.Cancel.value)
                        dialog.dismiss()
                    }
                    .setOnCancelListener {
                        // Only cancel() triggers this listener and dismiss() does not, so the
                        // button paths report no second result.
                        onCallback?.invoke(LogoutResult.Cancel.value)
                    }
                    .create()
                    .show()
        } else {
            logoutAndSync(onCallback)
        }
    }

    private fun logoutAndSync(onCallback: ((logoutResult: Int) -> Unit)?) {
        // A null onCallback is allowed, and the helper still runs logout and sync. Any result code
        // it produces is passed through as an Int.
        helper.logoutAndSync { result -> onCallback?.invoke(result) }
    }

    @JvmStatic
    fun showMoreApps(activity: Activity, startMembershipPageReqCode: Int = 8224, onClosedMoreAppsView: (() -> Unit)? = null) {
        // MoreApps asks for a parental gate. The KidsLock outcome is mapped onto MoreApps' own
        // success or failure runnables.
        MoreApps.showMoreAppsView(activity, null, MoreAppsView.ShowKidsLockDelegate { _, _, onSuccess, onFail ->
            KidsLock(activity, onSuccess = { onSuccess.run() }, onFailure = { onFail.run() }).show()
        }, MoreAppsView.OnCloseMoreAppsHandler { _, data ->
            if (data?.isOpenMembershipPageAction == true) {
                // When the close data requests the membership page, that page opens instead, and
                // onClosedMoreAppsView is not called.
                startMembershipPage(activity, null, startMembershipPageReqCode)
            } else {
                onClosedMoreAppsView?.invoke()
            }
        })
    }

    @JvmStatic
    fun showMoreAppsEx(activity: Activity, launcher: MembershipActivityResultLauncher.MembershipPage, useKidsLock: Boolean = true, onClosedMoreAppsView: (() -> Unit)? = null) {
        // This is the same flow as showMoreApps, except that useKidsLock=false passes the gate
        // immediately and the page opens through the given launcher.
        MoreApps.showMoreAppsView(activity, null, MoreAppsView.ShowKidsLockDelegate { _, _, onSuccess, onFail ->
            if (useKidsLock) {
                KidsLock(activity, onSuccess = { onSuccess.run() }, onFailure = { onFail.run() }).show()
            } else {
                onSuccess.run()
            }
        }, MoreAppsView.OnCloseMoreAppsHandler { _, data ->
            if (data?.isOpenMembershipPageAction == true) {
                launcher.launchMembershipPage(null)
            } else {
                onClosedMoreAppsView?.invoke()
            }
        })
    }

    @JvmStatic
    fun cancelAll() {
        helper.cancelAll()
    }

    /**
     * All setup happens once in the constructor. The object only keeps this app's PackageInfo.
     */
    private class Initializer(context: Context, config: Config) {

        private val appInfo: PackageInfo

        init {
            with(context.packageManager) {
                // Reads this app's own PackageInfo with no extra flags. Its packageName becomes
                // applicationId and it also supplies the default Headers values.
                appInfo = getPackageInfoCompat(context.packageName, 0)
            }
            applicationId = appInfo.packageName
            isTest = config.productServer.isTest()
            Api.init(config)
            Market.init(context.applicationContext)
            Headers.fillDefault(appInfo)

            // Application context is passed so the long-lived PinkfongID and helper do not hold
            // the caller's Activity.
            pinkfongId = createPinkfongId(context.applicationContext, config)
            helper = MembershipHelperImpl(
                    muc = Injector.provideMembershipUseCase(context.applicationContext),
                    puc = Injector.provideProductUseCase(context.applicationContext)
            )
        }

        /**
         * apply returns the PinkfongID object itself after initialize. It uses the test or
         * production config according to the same isTest check that sets the isTest field.
         */
        private fun createPinkfongId(context: Context, config: Config) = PinkfongID.apply {
            initialize(when (config.productServer.isTest()) {
                true -> PinkfongIDConfig.createInstanceForTest(context.applicationContext)
                false -> PinkfongIDConfig.createInstance(context.applicationContext)
            })
        }
    }
}

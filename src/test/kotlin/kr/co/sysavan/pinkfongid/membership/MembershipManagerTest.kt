/*
 * Robolectric tests of MembershipManager's Google Play flows against the stub billing store and
 * the local membership server prepared by TestSupport.initMembership. A purchase is armed with
 * BillingStore.completeNextPurchase, then the manager's callback is awaited with idleUntil,
 * because server replies come on other threads while callbacks land on the main looper. The tests
 * cover init, subscription and in-app purchases, sync while signed out and signed in, the logout
 * prompt, and cancelAll.
 */
package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.app.AlertDialog
import com.android.billingclient.api.BillingStore
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.TestSupport.idleUntil
import kr.co.sysavan.pinkfongid.membership.TestSupport.signIn
import kr.co.sysavan.pinkfongid.membership.data.LogoutResult
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MembershipManagerTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        TestSupport.initMembership()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Without paid, the next billing flow is left uncompleted, which the manager reports as
     * PurchaseUserCanceled.
     */
    private fun buySubs(sku: String, paid: Boolean = true): Result<List<String>> {
        if (paid) BillingStore.completeNextPurchase()
        // Filled by the callback; idleUntil fails the test after its timeout if it stays null.
        var result: Result<List<String>>? = null
        MembershipManager.purchaseSubs(PurchaseParams.Google.Subs.Builder(activity).setSku(sku).setCallback { result = it }.build())
        idleUntil { result != null }
        return result!!
    }

    private fun sync(): Result<List<String>> {
        var result: Result<List<String>>? = null
        MembershipManager.sync(SyncParams { result = it })
        idleUntil { result != null }
        return result!!
    }

    @Test
    fun initFindsGoogleAndIgnoresASecondCall() {
        // Captured before the second init to show that the second init leaves the config instance
        // in place.
        val first = MembershipManager.config
        // This config differs from the first (an Interactive server with isTest true), so every
        // assertion below shows what the first init set.
        MembershipManager.init(activity, Config(Config.Server.Interactive("http://127.0.0.1:1/", isTest = true)))
        assertEquals(Market.GOOGLE_PLAY, Market.current)
        assertTrue(MembershipManager.config === first)
        // False because the first init, in initMembership, passed isTest = false.
        assertFalse(MembershipManager.isTest)
        // Robolectric's activity shares the test application's package name.
        assertEquals(activity.packageName, MembershipManager.applicationId)
    }

    @Test
    fun purchaseSubsRegistersTheReceiptAndStoresTheOwnedVSKUs() {
        // The subscription sku maps to the vSKU ptv_membership on the stub server.
        assertEquals(Result.success(listOf("ptv_membership")), buySubs("pinkfongtv.subs.1month"))
        assertEquals(listOf("ptv_membership"), MembershipManager.getOwnedVSKUs())
        // Signed out, a later purchase joins the earlier one's rg token, so both stay owned.
        assertEquals(Result.success(listOf("ptv_membership", "interactive_all")), buySubs("interactive.total.1month"))
    }

    @Test
    fun purchaseInAppOfASignedInAccount() {
        // Signed in, the purchase is tied to the account's access token rather than only to an rg
        // token.
        signIn("kim")
        BillingStore.completeNextPurchase()
        var result: Result<List<String>>? = null
        MembershipManager.purchaseInApp(PurchaseParams.Google.NonConsume.Builder(activity).setSku("interactive.nc.item1").setCallback { result = it }.build())
        idleUntil { result != null }
        assertEquals(Result.success(listOf("nc_item1")), result)
    }

    @Test
    fun anUnpaidFlowIsAnErrorAndStoresNothing() {
        // Nothing is stored for a cancelled flow, so the owned vSKUs stay empty.
        assertEquals(Result.error(State.PurchaseUserCanceled), buySubs("pinkfongtv.subs.1month", paid = false))
        assertEquals(emptyList<String>(), MembershipManager.getOwnedVSKUs())
    }

    @Test
    fun syncWhileSignedOutFindsTheOwnedItemsByTheStoredRgToken() {
        // Before any purchase, sync succeeds with nothing owned.
        assertEquals(Result.success(emptyList<String>()), sync())
        buySubs("pinkfongtv.subs.1year")
        // The server is reset between the purchase and the sync, so ptv_membership has to come
        // from the sync itself rather than from what the purchase left on the server.
        TestSupport.server.reset()
        assertEquals(Result.success(listOf("ptv_membership")), sync())
        assertEquals(listOf("ptv_membership"), MembershipManager.getOwnedVSKUs())
    }

    @Test
    fun syncOfASignedInAccountSeesItsItemsOnly() {
        signIn("kim")
        buySubs("pinkfongtv.subs.1month")
        PinkfongID.logout()
        // Clearing the billing store removes kim's purchase from the market side before lee signs
        // in.
        BillingStore.reset()
        signIn("lee")
        // lee's sync sees none of kim's items.
        assertEquals(Result.success(emptyList<String>()), sync())
    }

    @Test
    fun logoutAsksOnlyWhenASubscriptionIsOwned() {
        signIn("kim")
        var logout: Int? = null
        // With no subscription owned, no dialog is shown and the callback reports Success at once.
        MembershipManager.showLogoutConfirmPopupIfNeed(activity) { logout = it }
        idleUntil { logout != null }
        assertEquals(LogoutResult.Success.value, logout)
        // A successful logout clears the access token.
        assertNull(PinkfongID.accessToken)

        signIn("kim")
        buySubs("pinkfongtv.subs.1month")
        logout = null
        MembershipManager.showLogoutConfirmPopupIfNeed(activity) { logout = it }
        // This prompt is an AndroidX AlertDialog, unlike the android.app kids-lock dialogs, hence
        // the cast.
        ShadowAlertDialog.getLatestDialog().let { it as androidx.appcompat.app.AlertDialog }
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { logout != null }
        // In this prompt the positive button keeps the user signed in and is reported as Cancel.
        assertEquals(LogoutResult.Cancel.value, logout)
        // The token from signIn is unchanged after the cancelled logout.
        assertEquals("token-kim", PinkfongID.accessToken)

        logout = null
        MembershipManager.showLogoutConfirmPopupIfNeed(activity) { logout = it }
        (ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil { logout != null }
        assertEquals(LogoutResult.Success.value, logout)
        assertNull(PinkfongID.accessToken)
    }

    @Test
    fun cancelAllStopsPendingCallbacks() {
        // Arms the purchase so the flow would finish if it were not cancelled.
        BillingStore.completeNextPurchase()
        var called = false
        MembershipManager.purchaseSubs(PurchaseParams.Google.Subs.Builder(activity).setSku("pinkfongtv.subs.1month").setCallback { called = true }.build())
        MembershipManager.sync(SyncParams { called = true })
        // Called before any callback can run, since nothing has idled the main looper yet.
        MembershipManager.cancelAll()
        // About half a second of idling and sleeping gives late server replies time to arrive;
        // idleUntil with a true condition idles only once.
        repeat(50) { idleUntil { true }; Thread.sleep(10) }
        assertFalse(called)
    }
}

/*
 * Robolectric tests that drive the membership product page (ProductActivity) through its views,
 * dialogs and view model, with TestSupport.initMembership run before each test. open() builds the
 * page from MembershipManager's page intent and waits until loading ends and the product list has
 * rows. After that, each click waits for the progress view to hide before the test asserts
 * anything. Purchases go through the in-memory BillingStore, which ends every billing flow unpaid
 * unless completeNextPurchase() was called first, so a test arms it before any tap that should
 * buy. Some tests push values straight into the page's view model LiveData to reach a dialog or
 * toast directly.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingStore
import com.android.billingclient.api.SkuDetails
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.SignInActivity
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.TestSupport
import kr.co.sysavan.pinkfongid.membership.TestSupport.answerKidsLock
import kr.co.sysavan.pinkfongid.membership.TestSupport.idleUntil
import kr.co.sysavan.pinkfongid.membership.TestSupport.signIn
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.injection.Injector
import kr.co.sysavan.pinkfongid.membership.ui.view.NoticeArea
import kr.co.sysavan.pinkfongid.membership.util.RequestCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.MembershipServer

@RunWith(RobolectricTestRunner::class)
class PinkfongtvPageTest {
    /**
     * Set by open() or directly by a test; any helper used before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var page: ProductActivity
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read asks MembershipManager again; idleUntil { owned.isNotEmpty() }
     * depends on this to see a purchase land.
     */
    private val owned get() = MembershipManager.getOwnedVSKUs()

    @Before
    fun setUp() = TestSupport.initMembership()

    private fun open() {
        // setup() runs the activity up to resumed and visible() attaches its window, so
        // performClick on its views behaves as on screen.
        page = Robolectric.buildActivity(ProductActivity::class.java, MembershipManager.getMembershipPageIntent(app)).setup().visible().get()
        // Waiting for a bound row as well as a hidden progress view keeps rows().getChildAt(0)
        // from being null in the tests.
        idleUntil { !busy() && rows().childCount > 0 }
    }

    private fun <V : View> view(id: Int): V = page.findViewById(id)
    private fun rows() = view<RecyclerView>(R.id.product_list)
    private fun busy() = view<View>(R.id.progress).visibility == View.VISIBLE
    /**
     * Used after every click, so the next assertion sees the result of any loading the click
     * started.
     */
    private fun settle() = idleUntil { !busy() }
    private fun click(v: View) { v.performClick(); settle() }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun str(id: Int) = page.getString(id)
    /**
     * Throws ClassCastException when the latest dialog is not an AlertDialog;
     * errorsShowAStateDialogOrAToast uses an is-check for that reason.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun press(button: Int) = click(dialog().getButton(button))
    /**
     * ViewModelProvider returns the instance already stored for this page and class, so tests read
     * and write the page's own view model.
     */
    private fun vm() = ViewModelProvider(page)[ProductViewModelImpl::class.java]
    /**
     * nextStartedActivity takes the intent off Robolectric's queue, so each call sees only
     * activities started since the last one. A started activity that is not ACTION_VIEW fails the
     * test; no started activity gives null.
     */
    private fun nextUrl() = shadowOf(page).nextStartedActivity?.also { assertEquals(Intent.ACTION_VIEW, it.action) }?.data

    /** A paid market purchase made outside the page: the server doesn't know it yet. */
    private fun buyAtMarket(sku: String) {
        // Arms the store so this flow is paid; without it the flow ends USER_CANCELED and nothing
        // is owned.
        BillingStore.completeNextPurchase()
        // A separate client with a no-op listener, so the page never hears of this purchase and
        // the store alone records it.
        BillingClient.newBuilder(page).setListener { _, _ -> }.build().launchBillingFlow(
            page, BillingFlowParams.newBuilder().setSkuDetails(SkuDetails("""{"sku":"$sku","type":"subs"}""")).build()
        )
        // The stub posts the purchase to the main looper, so it is recorded only once the looper
        // is run here.
        settle()
    }

    @Test
    fun showsProductsBannerAndNoticesWithProgressWhileLoading() {
        // The server answers only once the lock is let go, so the page is still loading here.
        synchronized(TestSupport.server) {
            page = Robolectric.buildActivity(ProductActivity::class.java, MembershipManager.getMembershipPageIntent(app)).setup().visible().get()
            // The server is held by the lock, so the progress view must still be showing.
            assertTrue(busy())
        }
        idleUntil { !busy() && rows().childCount > 0 }
        // One row per product, month first and then year, each read as title, price and period.
        assertEquals(
            listOf(
                listOf("TV 1 month", "₩8,900", str(R.string.membership_period_month)),
                listOf("TV 1 year", "₩89,000", str(R.string.membership_period_year)),
            ),
            (0 until rows().childCount).map { i -> listOf(R.id.title, R.id.price, R.id.period).map { text(rows().getChildAt(i), it) } }
        )
        // The banner image is an android.resource URI, so the header can load it without the
        // network.
        assertEquals("android.resource", Uri.parse(vm().banner.value!!.imageUrl).scheme)
        idleUntil { view<ImageView>(R.id.header).drawable != null }
        val notices = view<NoticeArea>(R.id.notices_area)
        assertEquals(listOf("Membership notice"), (0 until notices.childCount).map { (notices.getChildAt(it) as TextView).text.toString() })
    }

    @Test
    fun aRecreatedPageKeepsOneProductScreen() {
        val controller = Robolectric.buildActivity(ProductActivity::class.java, MembershipManager.getMembershipPageIntent(app)).setup()
        controller.recreate()
        // A recreated activity gets its fragments back from saved state, so adding the
        // ProductFragment again in every onCreate would leave two.
        assertEquals(1, controller.get().supportFragmentManager.fragments.count { it is ProductFragment })
    }

    @Test
    fun headerOpensTheBannerLinkAndBackFinishes() {
        open()
        click(view(R.id.header))
        assertEquals(Uri.parse("https://example.com/membership/ptv/event"), nextUrl())
        click(view(R.id.back))
        assertTrue(page.isFinishing)
    }

    @Test
    fun signedInTapBuysBehindTheKidsLockThenShowsAlreadySubscribed() {
        signIn("kim")
        open()
        BillingStore.completeNextPurchase()
        // Row 0 is the monthly product.
        click(rows().getChildAt(0))
        answerKidsLock()
        idleUntil { owned.isNotEmpty() }
        // Waits for the page to finish updating after the owned list fills.
        settle()
        assertEquals(listOf("ptv_membership"), owned)

        // Tapping a product already owned shows the already-subscribed dialog, and its negative
        // button starts nothing.
        click(rows().getChildAt(0))
        assertEquals(str(R.string.already_subscribed), message())
        press(AlertDialog.BUTTON_NEGATIVE)
        assertNull(shadowOf(page).nextStartedActivity)
    }

    @Test
    fun requireLoginDialogCancelsOrSignsInAndBuysTheKeptSku() {
        open()
        // Row 1 is the yearly product; signed out, a tap asks for sign-in instead of buying.
        click(rows().getChildAt(1))
        assertEquals(str(R.string.require_login_when_purchase_subs), message())
        press(AlertDialog.BUTTON_NEGATIVE)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(page).nextStartedActivity)

        click(rows().getChildAt(1))
        assertEquals(str(R.string.membership_do_login), dialog().getButton(AlertDialog.BUTTON_POSITIVE).text)
        press(AlertDialog.BUTTON_POSITIVE)
        val login = shadowOf(page).nextStartedActivityForResult
        assertEquals(SignInActivity::class.java.name, login.intent.component!!.className)
        // LoginAndPurchase, unlike the plain Login code, means the purchase continues once sign-in
        // returns.
        assertEquals(RequestCode.LoginAndPurchase.code, login.requestCode)

        // Armed before the result arrives, because delivering it carries on into the billing flow
        // of the kept SKU.
        BillingStore.completeNextPurchase()
        shadowOf(page).receiveResult(login.intent, Activity.RESULT_OK, Intent().putExtra(SignInActivity.EXTRA_ACCOUNT, "kim"))
        settle()
        answerKidsLock()
        idleUntil { owned.isNotEmpty() }
        assertEquals("token-kim", PinkfongID.accessToken)
        // The yearly row also yields "ptv_membership", as the monthly row does in the test above,
        // so owned lists a membership id and not the market SKU.
        assertEquals(listOf("ptv_membership"), owned)
    }

    @Test
    fun restoreSyncsAndSigningInFromTheUnPurchasableDialogSyncsAgain() {
        signIn("kim")
        open()
        buyAtMarket("pinkfongtv.subs.1month")
        // The server has not heard of the market purchase, so nothing is owned until restore syncs
        // it.
        assertEquals(emptyList<String>(), owned)
        click(view(R.id.restore_btn))
        assertEquals(listOf("ptv_membership"), owned)

        // Signed out, kim's subscription on this device asks for kim's sign-in.
        PinkfongID.logout()
        // Restoring while signed out makes the device's subscription show as held by another
        // account.
        click(view(R.id.restore_btn))
        click(rows().getChildAt(0))
        assertEquals(str(R.string.subscrbied_ptv_subs_by_other_pid_and_require_login), message())
        press(AlertDialog.BUTTON_POSITIVE)
        val login = shadowOf(page).nextStartedActivityForResult
        // A plain Login code, so sign-in here syncs again but starts no purchase.
        assertEquals(RequestCode.Login.code, login.requestCode)
        shadowOf(page).receiveResult(login.intent, Activity.RESULT_OK, Intent().putExtra(SignInActivity.EXTRA_ACCOUNT, "kim"))
        settle()
        click(rows().getChildAt(0))
        assertEquals(str(R.string.already_subscribed), message())
        press(AlertDialog.BUTTON_NEGATIVE)

        // Held by another account that is signed in elsewhere: no sign-in is asked for.
        (vm().unPurchasableDialog as MutableLiveData<Product.Ptv>).value = Product.Ptv(purchaseStatus = "subscribed_ptv_subs_by_other_pid")
        assertEquals(str(R.string.subscribed_subs_by_other_pid), message())
    }

    @Test
    fun linksOpenTheirUrlBehindTheKidsLock() {
        open()
        click(view(R.id.tos_btn))
        // A wrong answer opens nothing.
        answerKidsLock(right = false)
        assertNull(shadowOf(page).nextStartedActivity)

        val notices = view<NoticeArea>(R.id.notices_area)
        listOf(
            view<View>(R.id.tos_btn) to str(R.string.pinkfongtv_notice_url),
            view<View>(R.id.pinkfong_service_tos) to str(R.string.pinkfong_total_service_tos_url),
            view<View>(R.id.pinkfongtv_tos) to str(R.string.pinkfongtv_tos_url),
            view<View>(R.id.privacy_tos) to str(R.string.privacy_tos_url),
            view<View>(R.id.pinkfong_store_img) to str(R.string.pinkfong_store_url),
            notices.getChildAt(0) to "https://example.com/membership/ptv/notice/1",
        ).forEach { (link, url) ->
            click(link)
            answerKidsLock()
            assertEquals(Uri.parse(url), nextUrl())
        }
    }

    @Test
    fun hiddenScreenBuysLegacySubsSwitchesPreLiveAndCopiesTokens() {
        signIn("kim")
        open()
        // Five taps open the hidden screen; settling once afterwards lets the fragment swap
        // finish.
        repeat(5) { view<View>(R.id.hidden_area).performClick() }
        settle()
        assertTrue(page.supportFragmentManager.findFragmentById(R.id.frame) is HiddenFragment)

        BillingStore.completeNextPurchase()
        click(view<RecyclerView>(R.id.legacy_list).getChildAt(0))
        val useCase = Injector.provideMembershipUseCase(page)
        idleUntil { useCase.getOwnedItems().isNotEmpty() }
        // The use case reports the market SKU itself, unlike getOwnedVSKUs.
        assertEquals(listOf("pinkfongtv.ko.1month_sspromo"), useCase.getOwnedItems().map { it.sku })

        click(view(R.id.pre_live_switch))
        assertTrue(vm().isPreLiveMode)
        // The switch sets pre-live mode in the view model and in the product use case alike.
        assertTrue(Injector.provideProductUseCase(page).isPreLiveMode)

        val clipboard = page.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        click(view(R.id.rg_token))
        assertEquals(vm().rgToken!!, clipboard.primaryClip!!.getItemAt(0).text.toString())
        click(view(R.id.access_token))
        assertEquals("token-kim", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun errorsShowAStateDialogOrAToast() {
        signIn("kim")
        open()
        // Unpaid: the purchase ends PurchaseUserCanceled and shows nothing.
        click(rows().getChildAt(0))
        answerKidsLock()
        settle()
        assertNull(ShadowToast.getTextOfLatestToast())
        // getLatestDialog may be null or another dialog kind, and the is-check is false in both
        // cases.
        assertFalse(ShadowDialog.getLatestDialog() is AlertDialog)

        val error = vm().error as MutableLiveData<State>
        error.value = State.InvalidItem
        assertEquals(str(R.string.membership_item_unavailable), ShadowToast.getTextOfLatestToast())

        // Close leaves the market purchase unsynced; Retry syncs it.
        buyAtMarket("pinkfongtv.subs.1year")
        error.value = State.ServerError
        assertEquals(str(R.string.membership_http_server_error), message())
        press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(emptyList<String>(), owned)
        // The first dialog was dismissed, so the error is posted again to bring up a new one.
        error.value = State.ServerError
        press(AlertDialog.BUTTON_POSITIVE)
        idleUntil { owned.isNotEmpty() }
    }

    @Test
    fun aLostServerShowsTheConnectionDialog() {
        // A server of its own, so stopping it after the page has loaded makes the next request
        // fail to connect.
        val lost = MembershipServer().start()
        TestSupport.initMembership(Config.Server.Pinkfongtv(lost.baseUrl))
        signIn("kim")
        open()
        lost.stop()
        click(view(R.id.restore_btn))
        assertEquals(str(R.string.membership_unknown_host), message())
    }
}

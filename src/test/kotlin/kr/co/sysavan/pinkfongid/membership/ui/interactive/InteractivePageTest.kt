/*
 * Drives the interactive ProductActivity end to end under Robolectric. TestSupport points the
 * library at the interactive stub server, the page is opened from MembershipManager's intent, and
 * the tests wait on the page's ViewModel state or on bound rows. rows binds every adapter position
 * into a new view holder so items of the sideways list that are off screen can still be read and
 * clicked. buy and marketSkus work around the page, buying through MembershipManager and reading
 * what the billing store holds through a Market.INSTANCE restore. The tests cover the listing,
 * buying past the kids lock, replacing a subscription, restore, and the hidden screen.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingStore
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.TestSupport
import kr.co.sysavan.pinkfongid.membership.TestSupport.answerKidsLock
import kr.co.sysavan.pinkfongid.membership.TestSupport.idleUntil
import kr.co.sysavan.pinkfongid.membership.TestSupport.signIn
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.ui.view.NoticeArea
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InteractivePageTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var page: ProductActivity
    /**
     * A new provider on the page's store returns the page's own ViewModel instance every time.
     */
    private val viewModel get() = ViewModelProvider(page)[ProductViewModelImpl::class.java]

    /**
     * Every test in this class runs against the interactive server config.
     */
    @Before
    fun setUp() = TestSupport.initMembership(TestSupport.interactiveServer())

    private fun open() {
        // visible() attaches the page's views, and the wait is for the four products, two
        // subscriptions and two items, to load.
        page = Robolectric.buildActivity(ProductActivity::class.java, MembershipManager.getMembershipPageIntent(app)).setup().visible().get()
        idleUntil { rows(R.id.product_list).size == 4 }
    }

    private fun openHidden() {
        // Five taps on the hidden area reveal the hidden screen; the wait is until its item list
        // has rows.
        repeat(5) { page.findViewById<View>(R.id.hidden_area).performClick() }
        idleUntil { rows(R.id.nc_item_list).isNotEmpty() }
    }

    /** Every row of a list, bound apart from the screen (the product list scrolls sideways). */
    private fun rows(listId: Int): List<View> {
        // Returns empty while the list does not exist, so waits started before the hidden screen
        // opens simply keep looping.
        val list = page.findViewById<RecyclerView>(listId) ?: return emptyList()
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Every position is bound into a new holder of view type 0; the views are never attached
        // to the list, but their click listeners still fire.
        return (0 until adapter.itemCount).map { adapter.createViewHolder(list, 0).also { holder -> adapter.bindViewHolder(holder, it) }.itemView }
    }

    /**
     * Joins the chosen TextViews of each row with a space, giving for example "Item 1 ₩5,500" for
     * the title and the price.
     */
    private fun texts(listId: Int, vararg ids: Int) =
        rows(listId).map { row -> ids.joinToString(" ") { row.findViewById<TextView>(it).text } }

    /**
     * Null while the product list has not loaded or when no product has that sku.
     */
    private fun status(sku: String) = viewModel.productList.value?.find { it.product.inApp?.sku == sku }?.product?.purchaseStatus

    private fun buy(sku: String): Result<List<String>> {
        // A separate plain activity hosts the billing flow, so the page is not involved.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        BillingStore.completeNextPurchase()
        var result: Result<List<String>>? = null
        // Skus containing "total" are bought as subscriptions; the others go through the
        // non-consumable in-app path.
        if ("total" in sku) {
            MembershipManager.purchaseSubs(PurchaseParams.Google.Subs.Builder(activity).setSku(sku).setCallback { result = it }.build())
        } else {
            MembershipManager.purchaseInApp(PurchaseParams.Google.NonConsume.Builder(activity).setSku(sku).setCallback { result = it }.build())
        }
        idleUntil { result != null }
        return result!!
    }

    /** The SKUs the market (billing store) holds as owned. */
    private fun marketSkus(): List<String> {
        var restored: Result<IAPReceipts>? = null
        // The restore goes to the Google market manager directly, bypassing the membership server.
        Market.INSTANCE.restoreInappPurchases(RestoreParams.Google.Builder().setCallback { restored = it }.build())
        idleUntil { restored != null }
        // The casts assume a successful Google restore; anything else fails the test.
        return ((restored as Result.Success).data as IAPReceipts.Google).receiptData.receipts.map { it.sku }
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Throws if nothing has been copied yet.
     */
    private fun clipboard() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun listsSubscriptionsAndItemsWithMarketPricesBannerAndNotices() {
        open()
        // The prices come from the billing store's sku details, formatted in won.
        assertEquals(
            listOf("All apps 1 month ₩11,000", "All apps 1 year ₩110,000", "Item 1 ₩5,500", "Item 2 ₩3,300"),
            texts(R.id.product_list, R.id.title, R.id.price),
        )
        val notices = page.findViewById<NoticeArea>(R.id.notices_area)
        // One notice view per notice; only the total-membership notice is expected.
        assertEquals(listOf("Total membership notice"), (0 until notices.childCount).map { (notices.getChildAt(it) as TextView).text.toString() })
        page.findViewById<View>(R.id.header).performClick()
        // Tapping the header banner opens its event link.
        assertEquals("https://example.com/membership/interactive/event", shadowOf(page).nextStartedActivity.dataString)
    }

    @Test
    fun tappingAnItemBuysItPastTheKidsLock() {
        signIn("kim")
        open()
        BillingStore.completeNextPurchase()
        // Position 2 is Item 1 in the listing order checked in the first test.
        rows(R.id.product_list)[2].performClick()
        answerKidsLock()
        // Waits for the ViewModel to reload after the purchase.
        idleUntil { status("interactive.nc.item1") == "already_purchased" }
        assertEquals(listOf("nc_item1"), MembershipManager.getOwnedVSKUs())
    }

    @Test
    fun anotherTotalSubscriptionAsksThenReplacesTheOwnedOne() {
        signIn("kim")
        buy("interactive.total.1month")
        open()
        // Owning the one-month total subscription leaves the one-year one purchasable, in a
        // separate state.
        assertEquals("subscribed_total_subs_but_can_purchase", status("interactive.total.1year"))
        BillingStore.completeNextPurchase()
        // Position 1 is the one-year subscription.
        rows(R.id.product_list)[1].performClick()
        val dialog = latestDialog()
        // The page asks first, before the kids lock.
        assertEquals(app.getString(R.string.subscribed_subs_but_can_purchase), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the confirm dialog close and the kids lock open before it is answered.
        shadowOf(Looper.getMainLooper()).idle()
        answerKidsLock()
        idleUntil { status("interactive.total.1year") == "already_subscribed" }
        // The market now holds only the one-year subscription, so the one-month one was replaced.
        assertEquals(listOf("interactive.total.1year"), marketSkus())
        // Both subscriptions map to the same vSKU, so what is owned stays the same.
        assertEquals(listOf("interactive_all"), MembershipManager.getOwnedVSKUs())
    }

    @Test
    fun restoreRegistersTheMarketPurchasesAgain() {
        // Bought while signed out; the server reset below clears what that purchase registered.
        buy("interactive.nc.item1")
        TestSupport.server.reset()
        open()
        // Until the restore runs, the page shows the item as available.
        assertEquals("available", status("interactive.nc.item1"))
        page.findViewById<View>(R.id.restore_btn).performClick()
        // The restore sends the market's purchase to the server again, so the item shows as
        // purchased.
        idleUntil { status("interactive.nc.item1") == "already_purchased" }
    }

    @Test
    fun hiddenScreenDeletesOneItemWithConsumeThenAll() {
        signIn("kim")
        buy("interactive.nc.item1")
        buy("interactive.nc.item2")
        open()
        openHidden()
        // Both items show the 소유됨 label on the hidden screen.
        assertEquals(listOf("interactive.nc.item1 소유됨", "interactive.nc.item2 소유됨"), texts(R.id.nc_item_list, R.id.sku, R.id.has_product))

        rows(R.id.nc_item_list)[0].performClick()
        val confirm = latestDialog().getButton(DialogInterface.BUTTON_POSITIVE)
        // Tapping a row asks for confirmation with a 삭제 button.
        assertEquals("삭제", confirm.text)
        confirm.performClick()
        // Only the first row switches to 구매안됨.
        idleUntil { texts(R.id.nc_item_list, R.id.has_product) == listOf("구매안됨", "소유됨") }
        assertEquals(listOf("nc_item2"), MembershipManager.getOwnedVSKUs())
        // item1 is gone from the billing store too, so the row deletion also consumed it at the
        // market.
        assertEquals(listOf("interactive.nc.item2"), marketSkus())

        page.findViewById<View>(R.id.delete_owned_item_all).performClick()
        // The delete-all button clears every row's ownership.
        idleUntil { texts(R.id.nc_item_list, R.id.has_product) == listOf("구매안됨", "구매안됨") }
        assertEquals(emptyList<String>(), MembershipManager.getOwnedVSKUs())
        // item1 can be bought again and maps to nc_item1.
        assertEquals(Result.success(listOf("nc_item1")), buy("interactive.nc.item1"))
    }

    @Test
    fun hiddenScreenSwitchesPreLiveAndCopiesTokens() {
        signIn("kim")
        open()
        openHidden()
        page.findViewById<View>(R.id.rg_token).performClick()
        // Before any purchase there is no rg token to copy, so a toast is shown instead.
        assertEquals("RgToken NULL!", ShadowToast.getTextOfLatestToast())

        buy("interactive.nc.item1")
        page.findViewById<View>(R.id.rg_token).performClick()
        // After the purchase, the rg token the stub server handed out is copied.
        assertEquals("rg-1", clipboard())
        page.findViewById<View>(R.id.access_token).performClick()
        // Waited for, since the access token may reach the clipboard after a later main-looper
        // turn.
        idleUntil { clipboard() == "token-kim" }

        page.findViewById<View>(R.id.pre_live_switch).performClick()
        // The pre-live switch reloads the hidden list, which then holds four items.
        idleUntil { texts(R.id.nc_item_list, R.id.sku).size == 4 }
        assertEquals(
            listOf("interactive.nc.item1", "interactive.nc.item2", "interactive.nc.item3", "interactive.nc.item4"),
            texts(R.id.nc_item_list, R.id.sku),
        )
    }
}

/*
 * Robolectric tests of GoogleMarketRemoteImpl and MarketManager against the in-memory
 * BillingStore. setUp empties the store and builds a fresh manager and remote for each test. The
 * billing stub posts every answer to the main looper, so onMain starts each suspend call on
 * Dispatchers.Main and runs the looper from the test thread until the call completes. Purchases
 * meant to succeed are armed with completeNextPurchase(); unarmed flows end as user-canceled.
 */
package kr.co.sysavan.pinkfongid.membership_google

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingStore
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kr.co.sysavan.pinkfongid.membership.MarketManager
import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipt
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.GoogleMarketRemoteImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleMarketTest {

    /**
     * Never set up; it only serves as the host activity in the purchase params, which the stub's
     * launchBillingFlow ignores.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).get()
    private lateinit var manager: MarketManager
    private lateinit var remote: GoogleMarketRemoteImpl

    @Before
    fun setUp() {
        // BillingStore is one process-wide object, so without reset a purchase from one test would
        // still be owned in the next.
        BillingStore.reset()
        manager = Market.init(RuntimeEnvironment.getApplication())
        remote = GoogleMarketRemoteImpl(manager)
    }

    // Callbacks come through the main looper, which this (main) thread has to run meanwhile.
    private fun <T> onMain(block: suspend () -> T): T {
        // async only queues the coroutine; it runs when the main looper is idled below.
        val answer = CoroutineScope(Dispatchers.Main).async { block() }
        // 500 rounds of idle plus a 10 ms sleep allow about 5 s before the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            // The job has already finished, so await returns its value or rethrows its exception
            // without blocking.
            if (answer.isCompleted) return runBlocking { answer.await() }
            Thread.sleep(10)
        }
        throw AssertionError("no answer from the market")
    }

    /**
     * A Result.Error makes this cast throw, and the test fails there.
     */
    private fun receipts(result: Result<IAPReceipts>): List<IAPReceipt.Google> =
        ((result as Result.Success).data as IAPReceipts.Google).receiptData.receipts

    private fun buySubs(sku: String, oldReceipt: OldReceipt.Google? = null) = onMain {
        remote.purchaseSubs(PurchaseParams.Google.Subs.Builder(activity).setSku(sku).setOldReceipt(oldReceipt).build())
    }

    private fun buyItem(sku: String) = onMain {
        remote.purchaseInApp(PurchaseParams.Google.NonConsume.Builder(activity).setSku(sku).build())
    }

    private fun restore(full: Boolean) = onMain {
        // Turns restoreInappPurchases' callback into a suspend result that onMain can wait for.
        suspendCancellableCoroutine<Result<IAPReceipts>> { continuation ->
            manager.restoreInappPurchases(
                RestoreParams.Google.Builder().setFullRestore(full).setCallback { continuation.resume(it) }.build()
            )
        }
    }

    @Test
    fun skuDetailsOfAListLeaveOutUnknownSkus() {
        val skus = listOf("pinkfongtv.subs.1month", "pinkfongtv.subs.1year", "no.such.sku")
        val result = onMain { remote.getSkuDetails(SkuDetailRequest.Google(skus, "subs")) }

        val details = (result as Result.Success).data.map { it as SkuDetail.Google }
        // The unknown SKU is dropped and the known two keep their order.
        assertEquals(skus.take(2), details.map { it.sku })
        assertEquals("₩8,900", details[0].price)
        assertEquals("P1Y", details[1].subscriptionPeriod)
    }

    @Test
    fun purchaseOfUnknownSkuIsInvalidItem() {
        assertEquals(Result.error(State.InvalidItem), buySubs("no.such.sku"))
    }

    @Test
    fun unpaidFlowIsCanceledAndRecordsNothing() {
        // The store records nothing for an unarmed flow, so the restore that follows is empty.
        assertEquals(Result.error(State.PurchaseUserCanceled), buySubs("pinkfongtv.subs.1month"))
        assertEquals(emptyList<IAPReceipt>(), receipts(onMain { remote.restore() }))
    }

    @Test
    fun subscriptionIsBoughtThenReplacedWithTheOldReceipt() {
        BillingStore.completeNextPurchase()
        val month = receipts(buySubs("pinkfongtv.subs.1month")).single()
        assertEquals("subs", month.skuType)

        BillingStore.completeNextPurchase()
        // The store lets a flow carrying the old token buy over it and removes the purchase with
        // that token, so restore lists only the yearly one.
        val year = receipts(buySubs("pinkfongtv.subs.1year", OldReceipt.Google(month.sku, month.token))).single()
        assertEquals(listOf(year), receipts(onMain { remote.restore() }))
    }

    @Test
    fun nonConsumableItemIsBoughtOnce() {
        BillingStore.completeNextPurchase()
        val item = receipts(buyItem("interactive.nc.item1")).single()
        assertEquals("interactive.nc.item1" to "inapp", item.sku to item.skuType)

        BillingStore.completeNextPurchase()
        // The store checks ownership before the armed flag, so this second flow ends
        // ITEM_ALREADY_OWNED.
        assertEquals(Result.error(State.ItemAlreadyPurchased), buyItem("interactive.nc.item1"))
    }

    @Test
    fun cachedRestoreAcknowledgesPurchases() {
        BillingStore.completeNextPurchase()
        val bought = receipts(buySubs("interactive.total.1month")).single()

        assertEquals(listOf(bought), receipts(restore(full = false)))
        val lifecycle = BillingClientLifecycle(RuntimeEnvironment.getApplication())
        val owned = onMain { lifecycle.queryPurchasesAndAcknowledge() }!!
        // After these calls the store holds the subscription as acknowledged.
        assertTrue(owned.getValue("subs").purchasesList.single().isAcknowledged)
    }

    @Test
    fun fullRestoreKeepsConsumedItems() {
        BillingStore.completeNextPurchase()
        val item = receipts(buyItem("interactive.nc.item2")).single()
        // Consuming removes the purchase from the store's owned list but keeps it in the history.
        onMain { remote.consume(item.sku) }

        assertEquals(emptyList<IAPReceipt>(), receipts(restore(full = false)))
        // Only the full restore still returns the consumed item, with the same SKU and token.
        assertEquals(listOf(item.sku to item.token), receipts(restore(full = true)).map { it.sku to it.token })
    }

    @Test
    fun consumeAnswersItsTokenThenNotOwned() {
        BillingStore.completeNextPurchase()
        val item = receipts(buyItem("interactive.nc.item2")).single()

        val consumed = (onMain { remote.consume(item.sku) } as Result.Success).data as ConsumeResult.Google
        assertEquals(item.token to BillingResponseCode.OK, consumed.purchaseToken to consumed.responseCode)
        val again = (onMain { remote.consume(item.sku) } as Result.Success).data as ConsumeResult.Google
        // Nothing is owned any more, so the second consume gives ITEM_NOT_OWNED and no token.
        assertEquals(null to BillingResponseCode.ITEM_NOT_OWNED, again.purchaseToken to again.responseCode)
    }
}

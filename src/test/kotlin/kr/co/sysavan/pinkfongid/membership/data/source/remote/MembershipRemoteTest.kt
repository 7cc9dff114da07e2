/*
 * Tests GoogleMembershipRemoteImpl directly against its own MembershipServer. setUp fixes the
 * market and application id that requests carry and points Api at the server, and connectTo can
 * point it elsewhere. Helpers build receipt and owned-item requests, and data() unwraps a
 * Result.Success or fails the test. The cases cover rg-token reuse, owned-item lookup by access
 * token or rg token, deletion, verify, and how loadRemote maps failures to State values.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote

import kotlinx.coroutines.runBlocking
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipt
import kr.co.sysavan.pinkfongid.membership.data.IAPReceiptData
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.DeleteOwnedItemsRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.google.GoogleMembershipRemoteImpl
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response
import stubs.server.MembershipServer

@RunWith(RobolectricTestRunner::class)
class MembershipRemoteTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh server, which
     * tearDown stops.
     */
    private val server = MembershipServer().start()
    private lateinit var remote: GoogleMembershipRemoteImpl

    @Before
    fun setUp() {
        Market.current = Market.GOOGLE_PLAY
        MembershipManager.applicationId = "kr.co.example"
        connectTo(server.baseUrl)
    }

    @After
    fun tearDown() = server.stop()

    private fun connectTo(baseUrl: String) {
        // The remote is rebuilt after Api.init so that it takes membershipService as configured
        // for the new base URL.
        Api.init(Config(Config.Server.Pinkfongtv(baseUrl)))
        remote = GoogleMembershipRemoteImpl(Api.membershipService)
    }

    /**
     * Each sku-to-token pair becomes a subs receipt with its last three fields null.
     */
    private fun receipts(accessToken: String?, vararg skuToToken: Pair<String, String>) = ReceiptRequest(
        header = Headers.create(accessToken),
        body = IAPReceipts.Google(
            IAPReceiptData.Google(skuToToken.map { (sku, token) -> IAPReceipt.Google(sku, token, "subs", null, null, null) })
        ),
    )

    /**
     * Without an rgToken, the lookup relies on the access token alone.
     */
    private fun ownedItemsOf(accessToken: String?, rgToken: String? = null) =
        OwnedItemRequest(header = Headers.create(accessToken), rgToken = rgToken)

    /**
     * Any non-success result fails the test with the result in the message.
     */
    private fun <T> Result<T>.data(): T = (this as? Result.Success<T>)?.data ?: throw AssertionError("not a success: $this")

    @Test
    fun registerReturnsTheRgTokenTheReceiptsAlreadyHave() = runBlocking {
        // The first registration, signed out, gets a new rg token.
        val first = remote.register(receipts(null, PTV to "purchase-1")).data().rgToken
        // Sharing purchase-1 with the first call brings back the first rg token, even with a new
        // receipt added.
        val again = remote.register(receipts(null, TOTAL to "purchase-2", PTV to "purchase-1")).data().rgToken
        // Only unseen purchase tokens here, so the server hands out a different rg token.
        val other = remote.register(receipts(null, TOTAL to "purchase-3")).data().rgToken

        assertNotNull(first)
        assertEquals(first, again)
        assertNotEquals(first, other)
    }

    @Test
    fun ownedItemsByAccessTokenWhenSignedInAndByRgTokenWhenSignedOut() = runBlocking {
        // Registered with alice's access token, so the item belongs to that account as well as to
        // the returned rg token.
        val rgToken = remote.register(receipts("token-alice", TOTAL to "purchase-1")).data().rgToken

        val byAccount = remote.getOwnedItems(ownedItemsOf("token-alice")).data().ownedItems
        val byRgToken = remote.getOwnedItems(ownedItemsOf(null, rgToken)).data().ownedItems
        // bob's token must not see alice's item.
        val ofOtherAccount = remote.getOwnedItems(ownedItemsOf("token-bob")).data().ownedItems

        // The TOTAL sku maps to the vSKU interactive_all, and the origin token is the purchase
        // token that was registered.
        val owned = OwnedItem(
            sku = TOTAL,
            type = "subs",
            marketName = "googlemarket",
            vSkus = listOf("interactive_all"),
            originPurchaseToken = "purchase-1",
        )
        assertEquals(listOf(owned), byAccount)
        assertEquals(listOf(owned), byRgToken)
        assertEquals(emptyList<OwnedItem>(), ofOtherAccount)
    }

    @Test
    fun deleteOwnedItemsByRgToken() = runBlocking {
        val rgToken = remote.register(receipts(null, PTV to "purchase-1", TOTAL to "purchase-2")).data().rgToken

        // Deletion is keyed by the rg token; ownerId is 0 here.
        val deleted = remote.deleteOwnedItems(DeleteOwnedItemsRequest.Google(rgToken = rgToken, ownerId = 0))

        // Both receipts under that rg token are deleted.
        assertEquals(2, deleted.data().deletedCount)
        assertEquals(emptyList<OwnedItem>(), remote.getOwnedItems(ownedItemsOf(null, rgToken)).data().ownedItems)
        // Deleting without an rg token is rejected and comes back as HttpBadRequest.
        assertEquals(
            Result.error(State.HttpBadRequest),
            remote.deleteOwnedItems(DeleteOwnedItemsRequest.Google(rgToken = null, ownerId = 0)),
        )
    }

    @Test
    fun verifyRegistersTheReceipts() = runBlocking {
        // verify returns an rg token just as register does.
        val rgToken = remote.verify(receipts(null, PTV to "purchase-1")).data().rgToken

        val owned = remote.getOwnedItems(ownedItemsOf(null, rgToken)).data().ownedItems
        // The verified receipt is now owned under that rg token.
        assertEquals(listOf("purchase-1"), owned.map { it.originPurchaseToken })
    }

    @Test
    fun loadRemoteMapsFailuresToStates() = runBlocking {
        // Neither an access token nor an rg token is sent, which maps to HttpRequestUnauthorized.
        assertEquals(Result.error(State.HttpRequestUnauthorized), remote.getOwnedItems(ownedItemsOf(null)))
        // An HTTP 503 thrown inside loadRemote maps to ServerError.
        assertEquals(
            Result.error(State.ServerError),
            loadRemote<Unit> { throw HttpException(Response.error<Any>(503, "".toResponseBody())) },
        )

        // A server is started and stopped only to get an address where nothing listens.
        val stopped = MembershipServer().start()
        val stoppedUrl = stopped.baseUrl
        stopped.stop()
        connectTo(stoppedUrl)
        // The refused connection maps to NotConnectedToInternet.
        assertEquals(Result.error(State.NotConnectedToInternet), remote.getOwnedItems(ownedItemsOf("token-alice")))
    }

    private companion object {
        const val PTV = "pinkfongtv.subs.1month"
        const val TOTAL = "interactive.total.1month"
    }
}

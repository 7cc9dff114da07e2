/*
 * Registers the market's receipts with the membership server and keeps the server's owned items in
 * local storage. purchase and sync both pass the market's result through registerAndStore. It
 * verifies receipts that aren't empty, saves any rg token returned, then reads owned items again.
 * A failure at any step is returned unchanged and ends the chain.
 */
package kr.co.sysavan.pinkfongid.membership.usecase

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.data.source.local.MembershipLocal
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.MarketRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipRemote
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn

/**
 * The market's receipts go to the membership server, whose owned items are stored on the device.
 * Every call answers the owned vSKUs.
 */
internal class MembershipUseCase(
    private val marketRemote: MarketRemote,
    private val membershipRemote: MembershipRemote,
    internal val local: MembershipLocal,
) {
    /**
     * Subscription params go to the market's subscription flow, and all other params go to the
     * in-app flow.
     */
    suspend fun purchase(params: PurchaseParams): Result<List<String>> = registerAndStore(
        when (params) {
            is PurchaseParams.Google.Subs -> marketRemote.purchaseSubs(params)
            else -> marketRemote.purchaseInApp(params)
        }
    )

    suspend fun sync(): Result<List<String>> = registerAndStore(marketRemote.restore())

    fun getOwnedItems(): List<OwnedItem> = local.ownedItems

    /**
     * Unique vSKUs over all owned items: for example, [a, b] and [b, c] give [a, b, c].
     */
    fun getPermissions(): List<String> = local.ownedItems.flatMap { it.vSkus }.distinct()

    /**
     * The signed-in account's access token, or null while signed out.
     */
    suspend fun fetchAccessToken(): String? {
        if (!PinkfongID.isLoggedIn()) return null
        return suspendCancellableCoroutine { continuation ->
            PinkfongID.fetchAccessTokenAsync(false) {
                // A failed fetch and an empty token both resolve to null, the same as being signed
                // out.
                continuation.resume(if (it.isSuccess && it.accessToken.isNotEmpty()) it.accessToken else null)
            }
        }
    }

    private suspend fun registerAndStore(receipts: Result<IAPReceipts>): Result<List<String>> {
        // A failed market call is passed through unchanged, before any token is fetched.
        if (receipts !is Result.Success) return receipts as Result.Error
        val accessToken = fetchAccessToken()
        // The stored rg token keeps the receipts of later purchases in one group with the earlier ones.
        val header = Headers.create(accessToken, local.rgToken)
        // With no receipts, verification is skipped, but owned items are still read again.
        if (receipts.data.receiptData.receipts.isNotEmpty()) {
            val registered = membershipRemote.verify(ReceiptRequest(header, receipts.data))
            if (registered !is Result.Success) return registered as Result.Error
            // The token is kept only when the server returns one; otherwise the stored token is
            // left as it is.
            registered.data.rgToken?.let { local.rgToken = it }
        }
        return refreshOwnedItems(accessToken)
    }

    suspend fun refreshOwnedItems(accessToken: String?): Result<List<String>> {
        val header = Headers.create(accessToken)
        // Signed out, the owned items are found by the rg token; with neither, nothing is owned.
        val rgToken = local.rgToken
        if (accessToken == null && rgToken == null) {
            local.ownedItems = emptyList()
            return Result.success(emptyList())
        }
        // Signed in, only the access token is sent; the rg token goes with the request only while
        // signed out.
        val owned = membershipRemote.getOwnedItems(OwnedItemRequest(header, if (accessToken == null) rgToken else null))
        if (owned !is Result.Success) return owned as Result.Error
        // Replaces the stored list wholesale, and the returned permissions are computed from that
        // list.
        local.ownedItems = owned.data.ownedItems
        return Result.success(getPermissions())
    }
}

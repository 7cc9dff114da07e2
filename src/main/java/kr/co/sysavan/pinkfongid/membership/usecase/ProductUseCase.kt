/*
 * Assembles the membership pages and their actions from the product API, the market and
 * MembershipUseCase. Loading a page fetches the server's product list, then asks the market for
 * the details of every in-app SKU, one request per SKU type, and pairs each product with its
 * details. Purchases and syncs are mapped to market parameters and handed to MembershipUseCase,
 * which registers the receipts and reads owned items again.
 */
package kr.co.sysavan.pinkfongid.membership.usecase

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.NavigationHeader
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.DeleteOwnedItemsRequest
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.ProductApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.loadRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.MarketRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipRemote
import kr.co.sysavan.pinkfongid.membership.ui.ProductItem

/**
 * What the membership pages do: load the server's page with the market's SKU details, buy, sync,
 * and the hidden screen's tools.
 */
internal class ProductUseCase(
    private val muc: MembershipUseCase,
    private val marketRemote: MarketRemote,
    private val membershipRemote: MembershipRemote,
    private val productService: ProductApiService,
) {
    /**
     * One loaded page: the products already paired with their market details, an optional banner
     * and the notices.
     */
    class Page(
        val products: List<ProductItem>,
        val navigationHeader: NavigationHeader?,
        val notices: List<Notice>,
    )

    /**
     * Read from and written to MembershipLocal, and each page load sends the current value.
     */
    var isPreLiveMode: Boolean
        get() = muc.local.isPreLiveMode
        set(value) {
            muc.local.isPreLiveMode = value
        }

    val rgToken: String? get() = muc.local.rgToken

    suspend fun loadPtvPage(): Result<Page> = loadPage { headers, rgToken ->
        productService.getPtvProducts(headers, Market.current.marketName, MembershipManager.applicationId, rgToken, isPreLiveMode)
    }

    suspend fun loadInteractivePage(): Result<Page> = loadPage { headers, rgToken ->
        productService.getInteractiveProducts(headers, Market.current.marketName, MembershipManager.applicationId, rgToken, isPreLiveMode)
    }

    /**
     * Signed out, the server tells the purchase status by the rg token.
     */
    private suspend fun <T : Product> loadPage(
        call: suspend (headers: Map<String, String>, rgToken: String?) -> ProductPageResponse<T>,
    ): Result<Page> {
        // A failed token fetch counts as being signed out here.
        val accessToken = muc.fetchAccessToken()
        val page = loadRemote { call(Headers.create(accessToken).headerMap, if (accessToken == null) rgToken else null) }
        if (page !is Result.Success) return page as Result.Error
        val details = mutableMapOf<String, SkuDetail>()
        // Only products with in-app data are looked up. For example, two subscriptions and one
        // interactive non-consumable item give two market requests, one per type.
        page.data.products.filter { it.inApp != null }.groupBy { it.skuType() }.forEach { (type, products) ->
            val result = marketRemote.getSkuDetails(SkuDetailRequest.Google(products.map { it.inApp!!.sku }, type))
            // Any failed lookup fails the whole page and discards the details already fetched.
            if (result !is Result.Success) return result as Result.Error
            // Keyed by SKU, so a SKU returned for both types keeps the later entry.
            result.data.associateByTo(details) { it.sku }
        }
        // Products without in-app data, or whose SKU the market didn't return, get null details.
        return Result.success(Page(
            products = page.data.products.map { ProductItem(it, details[it.inApp?.sku]) },
            navigationHeader = page.data.navigationHeader,
            notices = page.data.notices,
        ))
    }

    /**
     * Only interactive non-consumable items use the in-app type; every Ptv product and every other
     * interactive product is looked up as a subscription.
     */
    private fun Product.skuType(): String =
        if (this is Product.Interactive && isNcItem()) InApp.GoogleType.InApp.value else InApp.GoogleType.Subs.value

    /**
     * Subscriptions carry the old receipt along with the SKU, while Amazon needs only the SKU.
     */
    suspend fun purchase(request: PurchaseRequest): Result<List<String>> = muc.purchase(
        when (request) {
            is PurchaseRequest.Google.Subs -> PurchaseParams.Google.Subs.Builder(request.activity)
                .setSku(request.sku)
                .setOldReceipt(request.oldReceipt)
                .build()
            is PurchaseRequest.Google.NcItem -> PurchaseParams.Google.NonConsume.Builder(request.activity)
                .setSku(request.sku)
                .build()
            is PurchaseRequest.Amazon -> PurchaseParams.Amazon(request.sku)
        }
    )

    suspend fun sync(): Result<List<String>> = muc.sync()

    /**
     * Deletes the server's owned items of this device's rg token, then reads what is still owned.
     */
    suspend fun deleteOwnedItems(): Result<List<String>> {
        // Uses the stored rg token, and a signed-in account is afterwards still refreshed by its
        // access token.
        val deleted = membershipRemote.deleteOwnedItems(DeleteOwnedItemsRequest.Google(rgToken, 0L))
        if (deleted !is Result.Success) return deleted as Result.Error
        return muc.refreshOwnedItems(muc.fetchAccessToken())
    }

    /**
     * The item is consumed at the market, so registering the market's receipts again after the
     * delete brings back every owned item but this one.
     */
    suspend fun deleteOwnedItemsWithConsume(sku: String): Result<List<String>> {
        // The item is consumed first, so if consuming fails, the server's owned items are left
        // untouched.
        val consumed = marketRemote.consume(sku)
        if (consumed !is Result.Success) return consumed as Result.Error
        val deleted = membershipRemote.deleteOwnedItems(DeleteOwnedItemsRequest.Google(rgToken, 0L))
        if (deleted !is Result.Success) return deleted as Result.Error
        // sync registers the market's remaining receipts again and returns what is still owned.
        return muc.sync()
    }
}

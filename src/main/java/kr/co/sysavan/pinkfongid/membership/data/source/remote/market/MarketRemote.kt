/*
 * Suspending market billing operations that return a Result instead of using callbacks. Restore
 * and both purchase calls yield IAPReceipts, the type ReceiptRequest sends to the server.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.market

import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.Request

interface MarketRemote {
    suspend fun restore(): Result<IAPReceipts>
    suspend fun purchaseSubs(purchaseParams: PurchaseParams): Result<IAPReceipts>
    suspend fun purchaseInApp(purchaseParams: PurchaseParams): Result<IAPReceipts>
    /**
     * Takes any Request subtype; the market and app come from Request's defaults.
     */
    suspend fun <T : Request> getSkuDetails(request: T): Result<List<SkuDetail>>
    suspend fun consume(sku: String): Result<ConsumeResult>
}

/*
 * Wraps the callback-based MarketManager store calls (restore, subscription and one-time purchase,
 * product detail lookup, consumption) as suspend functions that return Result values. Each method
 * builds a Google-specific params object through its Builder and hands it to MarketManager. It
 * then suspends in suspendCancellableCoroutine until the builder's callback resumes it with the
 * market's result. Except on the subscription path, exceptions other than cancellation become
 * Result.error(State.HttpRequestTimeout), with Config.timeout written to the log. The class keeps
 * no state besides the MarketManager it is given.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.market

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MarketManager
import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.param.SkuDetailParams
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest
import kr.co.sysavan.sscore.SSLogger

/**
 * Implements MarketRemote for the Google store by forwarding every call to marketManager.
 */
class GoogleMarketRemoteImpl(private val marketManager: MarketManager) : MarketRemote {

    // Debug log on the membership logger; logging failures are ignored.
    private fun logD(message: String) {
        runCatching { SSLogger.getLogger("Membership").debug(message) }
    }

    override suspend fun restore(): Result<IAPReceipts> {
        logD("[Restore from market] start")
        return try {
            // The market's Result is returned unchanged. If the coroutine is cancelled before the
            // callback fires, the cancellable continuation ignores the later resume instead of
            // failing.
            suspendCancellableCoroutine { continuation ->
                marketManager.restoreInappPurchases(
                    RestoreParams.Google.Builder()
                        .setCallback { result -> continuation.resume(result) }
                        .build()
                )
            }
        } catch (e: Exception) {
            // Cancellation is rethrown. Any other exception raised while suspended is reported as
            // HttpRequestTimeout, whatever its real cause. Config.timeout is only written to the log
            // and does not limit the wait.
            if (e is CancellationException) throw e
            e.printStackTrace()
            logD("[Restore from market] time out! ${Config.timeout}")
            Result.error(State.HttpRequestTimeout)
        }
    }

    override suspend fun purchaseSubs(purchaseParams: PurchaseParams): Result<IAPReceipts> {
        // require checks the subtype and smart-casts purchaseParams, so activity, sku and
        // oldReceipt can be read. Any other subtype throws IllegalArgumentException before
        // anything is logged or sent.
        require(purchaseParams is PurchaseParams.Google.Subs)
        logD("[Purchase subs] start")
        // There is no try here, so an exception from the builder or from purchaseInapp reaches the
        // caller unchanged instead of becoming HttpRequestTimeout.
        return suspendCancellableCoroutine { continuation ->
            marketManager.purchaseInapp(
                MarketPurchaseParams.Google.Subs.Builder(purchaseParams.activity)
                    .setCallback { result -> continuation.resume(result) }
                    .setSku(purchaseParams.sku)
                    .setOldReceipt(purchaseParams.oldReceipt)
                    .build()
            )
        }
    }

    override suspend fun purchaseInApp(purchaseParams: PurchaseParams): Result<IAPReceipts> {
        // require rejects anything outside GoogleInApp, and the when then routes NonConsume
        // requests to purchaseNonConsume.
        require(purchaseParams is PurchaseParams.Google.GoogleInApp)
        return when (purchaseParams) {
            is PurchaseParams.Google.NonConsume -> purchaseNonConsume(purchaseParams)
            else -> TODO()
        }
    }

    private suspend fun purchaseNonConsume(nonConsume: PurchaseParams.Google.NonConsume): Result<IAPReceipts> {
        logD("[Purchase nc-item] start")
        return try {
            // Follows the purchaseSubs pattern without an old receipt, and failures are caught as
            // they are in restore.
            suspendCancellableCoroutine { continuation ->
                marketManager.purchaseInapp(
                    MarketPurchaseParams.Google.NonConsume.Builder(nonConsume.activity)
                        .setCallback { result -> continuation.resume(result) }
                        .setSku(nonConsume.sku)
                        .build()
                )
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the cancel still reaches the caller's scope. Swallowing
            // it would let a cancelled coroutine return a timeout Result.
            if (e is CancellationException) throw e
            e.printStackTrace()
            logD("[Purchase nc-item] time out! ${Config.timeout}")
            Result.error(State.HttpRequestTimeout)
        }
    }

    override suspend fun <T : Request> getSkuDetails(request: T): Result<List<SkuDetail>> {
        // T is bounded only by Request. The require smart-casts request to SkuDetailRequest.Google
        // to reach skuList and type, and throws IllegalArgumentException for other Request types.
        require(request is SkuDetailRequest.Google)
        logD("[Load sku details] start")
        return try {
            suspendCancellableCoroutine { continuation ->
                marketManager.getSkuDetails(
                    SkuDetailParams.Google.Builder()
                        .setCallback { result ->
                            logD("[Load sku details] result : $result")
                            // The result is logged before resuming, so the log shows exactly what
                            // the caller receives.
                            continuation.resume(result)
                        }
                        .setSkuList(request.skuList)
                        .setType(request.type)
                        .build()
                )
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            e.printStackTrace()
            logD("[Load sku details] time out! ${Config.timeout}")
            Result.error(State.HttpRequestTimeout)
        }
    }

    /**
     * The sku goes into both the Builder and the start and result log lines, so each consume call
     * can be matched in the log.
     */
    override suspend fun consume(sku: String): Result<ConsumeResult> {
        logD("[Consume] $sku start")
        return try {
            suspendCancellableCoroutine { continuation ->
                marketManager.consume(
                    ConsumeParams.Google.Builder(sku)
                        .setCallback { result ->
                            logD("[Consume] $sku result : $result")
                            continuation.resume(result)
                        }
                        .build()
                )
            }
        } catch (e: Exception) {
            // The catch handles errors as restore does: cancellation passes through, and anything
            // else is reported as HttpRequestTimeout.
            if (e is CancellationException) throw e
            e.printStackTrace()
            logD("[Consume] time out! ${Config.timeout}")
            Result.error(State.HttpRequestTimeout)
        }
    }
}

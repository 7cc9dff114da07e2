/*
 * Adapts the market-neutral MarketManager calls to Google Play. Every call checks that its params
 * are the Google variant before handing them to a GoogleBillingHelper. Restore chooses between the
 * full and the cached purchase-history query by the isFullRestore flag.
 */
package kr.co.sysavan.pinkfongid.membership_google

import android.content.Context
import kr.co.sysavan.pinkfongid.membership.MarketManager
import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.param.SkuDetailParams

/**
 * The Google market's MarketManager, named by membership.Google and created by data/Market.kt. Each
 * call goes to GoogleBillingHelper; params of another market throw IllegalArgumentException.
 */
class GoogleMarketManager(context: Context) : MarketManager {

    /**
     * Each manager builds its own BillingClientLifecycle, so two managers hold two separate
     * billing clients.
     */
    private val helper = GoogleBillingHelper(BillingClientLifecycle(context))

    override fun restoreInappPurchases(params: RestoreParams) {
        // The check comes before any billing work, so wrongly typed params leave the helper
        // untouched.
        require(params is RestoreParams.Google)
        if (params.isFullRestore) {
            helper.fullQueryPurchaseHistory(params)
        } else {
            helper.cachedQueryPurchaseHistory(params)
        }
    }

    override fun purchaseInapp(params: MarketPurchaseParams) {
        require(params is MarketPurchaseParams.Google)
        helper.purchase(params)
    }

    override fun getSkuDetails(params: SkuDetailParams) {
        require(params is SkuDetailParams.Google)
        helper.getSkuDetailsAsync(params)
    }

    override fun consume(params: ConsumeParams) {
        require(params is ConsumeParams.Google)
        helper.consume(params)
    }
}

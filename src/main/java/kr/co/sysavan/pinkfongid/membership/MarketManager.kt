package kr.co.sysavan.pinkfongid.membership

import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.param.SkuDetailParams

/**
 * A market's billing calls. Each call later delivers exactly one Result through its params'
 * callback.
 */
interface MarketManager {
    fun restoreInappPurchases(params: RestoreParams)
    fun purchaseInapp(params: MarketPurchaseParams)
    fun getSkuDetails(params: SkuDetailParams)
    fun consume(params: ConsumeParams)
}

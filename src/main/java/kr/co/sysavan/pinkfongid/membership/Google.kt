package kr.co.sysavan.pinkfongid.membership

import kr.co.sysavan.pinkfongid.membership_google.GoogleMarketManager

/**
 * The Google market module's entry class, found by name in data/Market.kt.
 */
class Google : AppStore {
    override val appStoreClass: Class<out MarketManager> = GoogleMarketManager::class.java
}

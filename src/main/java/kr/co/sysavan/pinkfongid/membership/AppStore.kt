package kr.co.sysavan.pinkfongid.membership

/**
 * A market module's entry class, found by name in data/Market.kt. appStoreClass names its
 * MarketManager, which needs a public constructor taking a Context.
 */
interface AppStore {
    val appStoreClass: Class<out MarketManager>
}

/*
 * Picks the store integration at runtime by probing the classpath for known market classes,
 * checking Amazon before Google Play. init records the first class found in current and creates it
 * as an AppStore through its no-arg constructor. It then builds the MarketManager from that
 * store's appStoreClass with the application context and keeps it in INSTANCE. INSTANCE is
 * readable only after init, and current stays NOT_FOUND until then.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context
import kr.co.sysavan.pinkfongid.membership.AppStore
import kr.co.sysavan.pinkfongid.membership.MarketManager

enum class Market(val pkg: String, val marketName: String) {
    GOOGLE_PLAY("kr.co.sysavan.pinkfongid.membership.Google", "googlemarket"),
    AMAZON("kr.co.sysavan.pinkfongid.membership.Amazon", "amazon"),
    NOT_FOUND("NOT_FOUND!!", "NOT_FOUND!!");

    companion object {
        lateinit var INSTANCE : MarketManager
        var current: Market = NOT_FOUND

        fun init(context: Context): MarketManager {
            INSTANCE = createStore().appStoreClass.getConstructor(Context::class.java).newInstance(context.applicationContext) as MarketManager
            return INSTANCE
        }

        private fun createStore() : AppStore = findMarketCls(AMAZON, GOOGLE_PLAY).let { marketCls -> createMarketInstance(marketCls) }

        // Returns the first market class present on the classpath; current is set to its market
        private fun findMarketCls(vararg markets: Market) : String {
            val candidates = markets.mapNotNull { market ->
                try {
                    Class.forName(market.pkg)
                    market
                } catch (e: ClassNotFoundException) {
                    null
                }
            }

            if (candidates.isNotEmpty()) {
                return candidates.first().also { current = it }.pkg
            } else {
                // If neither market class is present, init fails and current keeps its earlier
                // value.
                throw ClassNotFoundException()
            }
        }

        private fun createMarketInstance(marketCls: String): AppStore {
            return try {
                Class.forName(marketCls).getConstructor().newInstance() as AppStore
            } catch (e: Exception) {
                // Any failure to load, construct or cast the store class comes out as
                // IllegalStateException.
                throw IllegalStateException()
            }
        }
    }
}

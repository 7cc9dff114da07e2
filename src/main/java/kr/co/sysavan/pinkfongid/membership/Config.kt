package kr.co.sysavan.pinkfongid.membership

/**
 * What the host app tells the library: which product server (and so which membership page) to
 * use, which market the app is sold in and the page's orientation.
 */
class Config(
    val productServer: Server,
    val market: Market = Market.Google,
    val isScreenVertical: Boolean = false,
) {
    /**
     * baseUrl is the membership server's address, always the host's setting.
     */
    sealed class Server(val baseUrl: String, private val test: Boolean) {
        fun isTest(): Boolean = test

        class Pinkfongtv(baseUrl: String, isTest: Boolean = false) : Server(baseUrl, isTest)
        class Interactive(baseUrl: String, isTest: Boolean = false) : Server(baseUrl, isTest)
    }

    sealed class Market {
        object Google : Market()
        class Amazon(val isSandbox: Boolean = false) : Market()
    }

    companion object {
        /**
         * Seconds the HTTP client waits to connect, read or write.
         */
        const val timeout = 30L
    }
}

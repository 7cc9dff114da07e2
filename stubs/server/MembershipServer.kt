// Stands in for the membership server: the HTTP endpoints of MembershipApiService (receipts, owned
// items) and ProductApiService (product pages), on 127.0.0.1 at a port picked at start, with
// in-memory state. Products, banners and notices come from the catalogue "server/catalogue.json".
// The caller is the account named by "Authorization: Bearer token-<account>", or while signed out
// the rg token that registering receipts hands back.
package stubs.server

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class MembershipServer {
    private class Receipt(
        val sku: String,
        val token: String,
        val type: String,
        val market: String,
        val rgToken: String,
        val account: String?,
    )

    private class Page(
        val navigationHeader: Map<String, String> = emptyMap(),
        val notices: List<Map<String, String>> = emptyList(),
        val products: List<CatalogueProduct> = emptyList(),
    )

    private class CatalogueProduct(
        val sku: String = "",
        val title: String = "",
        val type: String = "",
        val vSkus: List<String> = emptyList(),
        val status: String = "",
        val countries: List<String>? = null,
        val preLive: Boolean = false,
    )

    private class Reply(val code: Int, val body: Any? = null)

    private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    private val catalogue: Map<String, Page> =
        javaClass.classLoader.getResourceAsStream("server/catalogue.json")!!.reader().use {
            gson.fromJson(it, object : TypeToken<Map<String, Page>>() {}.type)
        }
    private val catalogueBySku = catalogue.values.flatMap { it.products }.associateBy { it.sku }

    // Keyed by the receipt's purchase token.
    private val receipts = mutableMapOf<String, Receipt>()
    private var lastRgToken = 0
    private lateinit var server: HttpServer

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): MembershipServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    @Synchronized
    fun reset() {
        receipts.clear()
        lastRgToken = 0
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        // v1 / {market} / {app} / resource [/ {rg_token} or {page}]
        val path = uri.path.trim('/').split('/')
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val account = exchange.requestHeaders.getFirst("Authorization")
            ?.removePrefix("Bearer ")?.takeIf { it.startsWith("token-") }?.removePrefix("token-")
        val market = path.getOrElse(1) { "" }
        val route = "${exchange.requestMethod} ${path.getOrNull(3)} ${path.size}"

        val reply = when {
            path.first() != "v1" -> Reply(404)
            route == "GET owned-items 4" -> when (account) {
                null -> Reply(401)
                else -> ownedItems(receipts.values.filter { it.account == account })
            }
            route == "GET owned-items 5" -> ownedItems(receipts.values.filter { it.rgToken == path[4] })
            route == "DELETE owned-items 4" -> when (val rgToken = query["rg_token"]) {
                null -> Reply(400)
                else -> {
                    val deleted = receipts.values.filter { it.rgToken == rgToken }
                    deleted.forEach { receipts.remove(it.token) }
                    Reply(200, mapOf("deleted_count" to deleted.size))
                }
            }
            route == "POST receipts 4" ->
                register(exchange.requestBody.reader().readText(), market, account, exchange.requestHeaders.getFirst("X-Rg-Token"))
            route == "GET products 5" -> when (val page = catalogue[path[4]]) {
                null -> Reply(404)
                else -> productPage(
                    page = page,
                    market = market,
                    account = account,
                    rgToken = query["rg_token"],
                    isPreLive = query["pre_live"] == "true",
                    country = exchange.requestHeaders.getFirst("X-Country")?.takeIf { it.isNotBlank() },
                )
            }
            else -> Reply(404)
        }

        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.code, -1)
        } else {
            val bytes = gson.toJson(reply.body).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        exchange.close()
    }

    /**
     * The receipts keep the rg token any of them already has, else join the group the client names
     * (X-Rg-Token), else get a new one. A receipt keeps the account it was first registered under;
     * a signed-in registration binds unbound ones.
     */
    private fun register(body: String, market: String, account: String?, groupRgToken: String?): Reply {
        val sent = runCatching {
            JsonParser.parseString(body).asJsonObject.getAsJsonObject("receipt_data")
                .getAsJsonArray("receipts").map { it.asJsonObject }
        }.getOrNull() ?: return Reply(400)

        val tokens = sent.map { it.get("token").asString }
        val rgToken = tokens.firstNotNullOfOrNull { receipts[it]?.rgToken } ?: groupRgToken ?: "rg-${++lastRgToken}"
        sent.forEach {
            val token = it.get("token").asString
            receipts[token] = Receipt(
                sku = it.get("iap_id").asString,
                token = token,
                type = it.get("type").asString,
                market = market,
                rgToken = rgToken,
                account = receipts[token]?.account ?: account,
            )
        }
        return Reply(200, mapOf("rg_token" to rgToken))
    }

    private fun ownedItems(owned: Collection<Receipt>) =
        Reply(200, mapOf("owned_items" to owned.map { ownedItem(it) }))

    private fun ownedItem(receipt: Receipt) = mapOf(
        "iap_id" to receipt.sku,
        "type" to receipt.type,
        "market" to receipt.market,
        "v_skus" to (catalogueBySku[receipt.sku]?.vSkus ?: emptyList()),
        "origin_purchase_token" to receipt.token,
    )

    private fun productPage(
        page: Page,
        market: String,
        account: String?,
        rgToken: String?,
        isPreLive: Boolean,
        country: String?,
    ): Reply {
        // Signed in, the caller's receipts are its account's; signed out, the unbound ones of its
        // rg token. Receipts of the caller's rg token bound to another account are someone else's.
        val mine = receipts.values.filter {
            if (account != null) it.account == account else it.rgToken == rgToken && it.account == null
        }
        val others = receipts.values.filter { it.rgToken == rgToken && it.account != null && it.account != account }
        val subscriptionsOfPage = page.products.filter { it.type != NC_ITEM }.map { it.sku }
        val products = page.products.filter { isPreLive || !it.preLive }.map { product ->
            val replaced = mine.firstOrNull {
                product.type != NC_ITEM && it.sku != product.sku && it.market == market && it.sku in subscriptionsOfPage
            }
            val status = purchaseStatus(product, market, account != null, mine, others, replaced, country)
            val oldReceipt = replaced?.takeIf { status == "subscribed_total_subs_but_can_purchase" }
            val json = mutableMapOf<String, Any?>(
                "title" to product.title,
                "inapp" to mapOf(
                    "inapp_id" to product.sku,
                    "old_inapp_id" to oldReceipt?.sku,
                    "old_purchase_token" to oldReceipt?.token,
                ),
                "purchase_status" to status,
            )
            if (product.type != PTV_SUBS) {
                val isMine = mine.any { it.sku == product.sku }
                json += mapOf(
                    "type" to product.type,
                    "status" to product.status,
                    "owned_item" to mine.firstOrNull { it.sku == product.sku }?.let { ownedItem(it) },
                    "is_subscribed" to (isMine || others.any { it.sku == product.sku }),
                    "is_binding_current_id" to (account != null && isMine),
                )
            }
            json
        }
        return Reply(200, mapOf("navigation_header" to page.navigationHeader, "notices" to page.notices, "products" to products))
    }

    private fun purchaseStatus(
        product: CatalogueProduct,
        market: String,
        isSignedIn: Boolean,
        mine: List<Receipt>,
        others: List<Receipt>,
        replaced: Receipt?,
        country: String?,
    ): String = when {
        product.status == "scheduled" -> "scheduled_sale"
        country != null && product.countries?.contains(country) == false -> "not_supported_country"
        mine.any { it.sku == product.sku && it.market == market } -> when (product.type) {
            PTV_SUBS -> "already_subs_subscribed"
            TOTAL_SUBS -> "already_subscribed"
            else -> "already_purchased"
        }
        mine.any { it.sku == product.sku } -> "subscribed_from_other_stores"
        others.any { it.sku == product.sku } -> when (product.type) {
            PTV_SUBS -> if (isSignedIn) "subscribed_ptv_subs_by_other_pid" else "subscribed_ptv_subs_by_other_pid_and_require_login"
            TOTAL_SUBS -> if (isSignedIn) "subscribed_total_subs_by_other_pid" else "subscribed_subs_total_by_other_pid_and_require_login"
            else -> if (isSignedIn) "purchased_nc_item_by_other_pid_but_can_purchase" else "purchased_nc_item_by_other_pid_and_require_login"
        }
        replaced != null -> if (product.type == PTV_SUBS) "multi_subscribe" else "subscribed_total_subs_but_can_purchase"
        !isSignedIn && product.type != NC_ITEM -> "require_login_when_purchase_subs"
        else -> "available"
    }

    private companion object {
        const val PTV_SUBS = "ptv_subs"
        const val TOTAL_SUBS = "total_subs"
        const val NC_ITEM = "nc_item"
    }
}

/*
 * Carries the SKU list for a detail lookup, per store. Only the Google variant also carries a
 * type.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

sealed class SkuDetailRequest : Request {

    data class Google(val skuList: List<String>, val type: String) : SkuDetailRequest()

    data class Amazon(val skuList: List<String>) : SkuDetailRequest()
}

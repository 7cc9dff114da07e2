/*
 * Outcome of consuming a purchase, with one form per market.
 */
package kr.co.sysavan.pinkfongid.membership.data

sealed class ConsumeResult {
    data class Google(
        val purchaseToken: String?,
        val responseCode: Int,
        val debugMessage: String,
    ) : ConsumeResult()
}

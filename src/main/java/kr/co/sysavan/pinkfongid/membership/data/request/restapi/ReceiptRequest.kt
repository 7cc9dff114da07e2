/*
 * Pairs the headers with the market's receipts to register; marketName and applicationId come from
 * Request's defaults.
 */
package kr.co.sysavan.pinkfongid.membership.data.request.restapi

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.request.Request

data class ReceiptRequest(
    val header: Headers.Header,
    val body: IAPReceipts,
) : Request

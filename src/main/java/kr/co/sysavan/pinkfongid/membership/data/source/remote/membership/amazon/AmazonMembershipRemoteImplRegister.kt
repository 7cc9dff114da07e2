/*
 * Registers Amazon in-app purchase receipts by unpacking a ReceiptRequest into headers, market
 * name, application id and an Amazon receipt body for the API service.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.amazon

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse

/**
 * The casts throw ClassCastException if the request is not a ReceiptRequest or its body is not an
 * Amazon receipt.
 */
internal suspend fun AmazonMembershipRemoteImpl.registerReceipts(request: Request): RegisterResponse? {
    val amazonReceiptRequest = request as ReceiptRequest
    return apiService.registerIAPReceipts(
        headers = amazonReceiptRequest.header.headerMap,
        marketName = amazonReceiptRequest.marketName,
        applicationId = amazonReceiptRequest.applicationId,
        body = (amazonReceiptRequest.body as IAPReceipts.Amazon),
    )
}

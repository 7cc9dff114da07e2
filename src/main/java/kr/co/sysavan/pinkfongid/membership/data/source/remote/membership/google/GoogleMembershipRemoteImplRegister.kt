/*
 * Registers Google in-app purchase receipts by unpacking a ReceiptRequest into headers, market
 * name, application id and a Google receipt body for the API service.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.google

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse

/**
 * The casts throw ClassCastException if the request is not a ReceiptRequest or its body is not a
 * Google receipt.
 */
internal suspend fun GoogleMembershipRemoteImpl.registerReceipts(request: Request): RegisterResponse? {
    val googleReceiptRequest = request as ReceiptRequest
    return apiService.registerIAPReceipts(
        headers = googleReceiptRequest.header.headerMap,
        marketName = googleReceiptRequest.marketName,
        applicationId = googleReceiptRequest.applicationId,
        body = (googleReceiptRequest.body as IAPReceipts.Google),
    )
}

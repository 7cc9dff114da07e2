/*
 * Membership-server operations, each turning a Request into a Result. register and verify both
 * answer with a RegisterResponse, whose rg token names the group of receipts.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse

internal interface MembershipRemote {
    /**
     * Overridden per market by the Google and Amazon remote classes.
     */
    suspend fun <T : Request> register(request: T): Result<RegisterResponse>
    suspend fun <T : Request> verify(request: T): Result<RegisterResponse>
    suspend fun <T : Request> getOwnedItems(request: T): Result<OwnedItemResponse>
    suspend fun <T : Request> deleteOwnedItems(request: T): Result<DeleteOwnedItemsResponse>
}

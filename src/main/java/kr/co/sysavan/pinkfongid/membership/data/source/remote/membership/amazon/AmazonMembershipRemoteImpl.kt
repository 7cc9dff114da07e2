/*
 * Amazon's membership remote inherits the shared calls from BaseMembershipRemote and defines only
 * register. register runs registerReceipts through loadRemote, so network and HTTP failures become
 * Result.Error states.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.amazon

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.loadRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.BaseMembershipRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService

internal class AmazonMembershipRemoteImpl(apiService: MembershipApiService) : BaseMembershipRemote(apiService) {
    /**
     * A null reply from registerReceipts becomes State.UnknownError.
     */
    override suspend fun <T : Request> register(request: T): Result<RegisterResponse> =
        loadRemote { registerReceipts(request) }
}

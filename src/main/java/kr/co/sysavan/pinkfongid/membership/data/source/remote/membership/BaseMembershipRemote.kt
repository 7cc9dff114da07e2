/*
 * Shared base for membership remote sources that turns typed requests into MembershipApiService
 * calls, with loadRemote producing the Result from each call. verify forwards to register,
 * getOwnedItems picks between two endpoints by whether an rg token is present, and
 * deleteOwnedItems always uses the rg token endpoint.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.DeleteOwnedItemsRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.loadRemote
import kr.co.sysavan.pinkfongid.membership.util.Common
import kr.co.sysavan.sscore.SSLogger

internal abstract class BaseMembershipRemote(internal val apiService: MembershipApiService) :
    MembershipRemote {
    /**
     * Verification has no path of its own, so it yields exactly what register yields for the same
     * request.
     */
    override suspend fun <T : Request> verify(request: T): Result<RegisterResponse> {
        return register(request)
    }

    override suspend fun <T : Request> getOwnedItems(request: T): Result<OwnedItemResponse> {
        // The check runs outside loadRemote, so a request of the wrong type throws
        // IllegalArgumentException to the caller instead of becoming a failed Result.
        require(request is OwnedItemRequest)

        return loadRemote {
            // A null rg token means the call is authorized through the header map; a present token
            // replaces the headers entirely.
            if (request.rgToken == null) {
                // Logging failures are swallowed
                Common.runCatching {
                    SSLogger.getLogger("Membership").debug("[Load owned items] with access token $request")
                }
                apiService.getOwnedIAPItems(
                    headers = request.header.headerMap,
                    marketName = request.marketName,
                    applicationId = request.applicationId,
                )
            } else {
                Common.runCatching {
                    SSLogger.getLogger("Membership").debug("[Load owned items] with rg token $request")
                }
                // No headers are sent on this path, so the rg token alone identifies the caller.
                apiService.getOwnedIAPItemsWithRgToken(
                    marketName = request.marketName,
                    applicationId = request.applicationId,
                    rgToken = request.rgToken,
                )
            }
        }
    }

    override suspend fun <T : Request> deleteOwnedItems(request: T): Result<DeleteOwnedItemsResponse> {
        require(request is DeleteOwnedItemsRequest)

        // Logging happens before loadRemote, so the message is written even when the remote call
        // later fails.
        Common.runCatching {
            SSLogger.getLogger("Membership").debug("[Delete owned items] with rg token $request")
        }

        return loadRemote {
            apiService.deleteOwnedItems(
                marketName = request.marketName,
                applicationId = request.applicationId,
                rgToken = request.rgToken,
            )
        }
    }
}

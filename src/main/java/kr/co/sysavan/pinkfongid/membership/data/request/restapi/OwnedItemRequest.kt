package kr.co.sysavan.pinkfongid.membership.data.request.restapi

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.request.Request

/**
 * With an rg token the owned items are asked for by that token, otherwise by the header's access
 * token.
 */
data class OwnedItemRequest(
    val header: Headers.Header,
    val rgToken: String? = null,
) : Request

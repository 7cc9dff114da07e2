package kr.co.sysavan.pinkfongid.membership.data.request

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Market

/**
 * Every request to the membership server names the market and the app it comes from.
 */
interface Request {
    val marketName: String get() = Market.current.marketName
    val applicationId: String get() = MembershipManager.applicationId
}

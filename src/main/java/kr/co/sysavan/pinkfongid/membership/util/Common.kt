package kr.co.sysavan.pinkfongid.membership.util

import kr.co.sysavan.pinkfongid.PinkfongID

/**
 * The receiver of calls whose failures are ignored, such as logging.
 */
object Common

enum class RequestCode(val code: Int) {
    Login(8225),
    LoginAndPurchase(8226),
}

fun PinkfongID.isLoggedIn(): Boolean = accessToken != null

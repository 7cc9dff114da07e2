package kr.co.sysavan.pinkfongid.membership.data

/**
 * value is what a host's logout callback receives.
 */
enum class LogoutResult(val value: Int) {
    Success(0),
    Cancel(1),
    Fail(2),
}

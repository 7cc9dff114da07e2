/*
 * Forwards every observer call to the helper passed in.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

internal class ActivityLiveDataDelegate(
    helper: MembershipActivityLiveDataHelper
) : MembershipActivityLiveDataHelper by helper

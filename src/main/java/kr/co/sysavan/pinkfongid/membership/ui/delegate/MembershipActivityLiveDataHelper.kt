/*
 * Each method subscribes the activity to one of the view model's streams.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

internal interface MembershipActivityLiveDataHelper {
    fun observeMessage()
    fun observeResMessage()
    fun observeRestoreError()
    fun observeRetry()
    fun observeError()
    fun observePurchasableDialog()
    fun observeUnPurchasableDialog()
}

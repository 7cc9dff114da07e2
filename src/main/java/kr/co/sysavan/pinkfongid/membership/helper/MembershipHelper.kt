/*
 * The calls MembershipManager hands on: purchase, sync and logoutAndSync answer through callbacks,
 * the getters return at once, and cancelAll drops pending callbacks.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams

internal interface MembershipHelper {
    fun purchase(params: PurchaseParams)
    fun getPermissions(): List<String>
    fun sync(params: SyncParams)
    fun getOwnedItemsFromLocal(): List<OwnedItem>
    fun logoutAndSync(callback: (logoutResult: Int) -> Unit)
    fun cancelAll()
}

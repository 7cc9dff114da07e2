/*
 * Launches each asynchronous call on one main-thread scope and hands the outcome to the caller's
 * callback. purchase goes to MembershipUseCase, while sync and logoutAndSync go to ProductUseCase.
 * The permission and owned-item getters read MembershipUseCase directly. The SupervisorJob keeps
 * one failed call from cancelling the others, and cancelAll cancels only the children, so the
 * scope stays usable.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.data.LogoutResult
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.usecase.MembershipUseCase
import kr.co.sysavan.pinkfongid.membership.usecase.ProductUseCase

/**
 * Runs MembershipManager's calls on the main thread; a call's callback runs unless cancelAll
 * stopped it first.
 */
internal class MembershipHelperImpl(
    private val muc: MembershipUseCase,
    private val puc: ProductUseCase,
) : MembershipHelper {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun purchase(params: PurchaseParams) {
        scope.launch {
            val result = muc.purchase(params)
            // Drops a result that arrives after cancelAll, even if purchase returned without
            // throwing.
            if (isActive) params.callback?.invoke(result)
        }
    }

    override fun getPermissions(): List<String> = muc.getPermissions()

    override fun sync(params: SyncParams) {
        scope.launch {
            val result = puc.sync()
            if (isActive) params.callback?.invoke(result)
        }
    }

    override fun getOwnedItemsFromLocal(): List<OwnedItem> = muc.getOwnedItems()

    override fun logoutAndSync(callback: (logoutResult: Int) -> Unit) {
        // Logout runs synchronously before the sync is launched. A Success sync maps to 0 and any
        // Error to 2; Cancel is never returned.
        PinkfongID.logout()
        scope.launch {
            val result = puc.sync()
            if (isActive) callback(if (result is Result.Success) LogoutResult.Success.value else LogoutResult.Fail.value)
        }
    }

    override fun cancelAll() {
        // Cancels running calls without cancelling the scope's own job, so later calls still
        // launch.
        scope.coroutineContext.cancelChildren()
    }
}

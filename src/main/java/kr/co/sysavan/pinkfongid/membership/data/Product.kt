package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context
import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.util.toast

/**
 * A product of the membership page, as the server lists it. purchaseStatus is computed by the
 * server for the caller (signed-in account or rg token, market); every predicate reads it.
 */
sealed class Product {
    abstract val title: String
    abstract val inApp: InApp?
    abstract val purchaseStatus: String

    /**
     * Purchasable at once, with no dialog.
     */
    fun isAvailable(): Boolean = purchaseStatus == AVAILABLE

    /**
     * Purchasable after a dialog that tells the user something first.
     */
    abstract fun isPurchasableWithDialog(): Boolean

    fun debugForPopup(context: Context) {
        if (MembershipManager.isTest) toast(context, "${inApp?.sku} : $purchaseStatus")
    }

    protected fun isStatus(status: String): Boolean = purchaseStatus == status

    data class Ptv(
        @SerializedName("title") override val title: String = "",
        @SerializedName("inapp") override val inApp: InApp? = null,
        @SerializedName("purchase_status") override val purchaseStatus: String = "",
    ) : Product() {
        fun isDifferentMarket() = isStatus(DIFFERENT_MARKET)
        fun isMultiSubscribe() = isStatus(MULTI_SUBSCRIBE)
        fun isRequireLoginWhenPurchaseSubs() = isStatus(REQUIRE_LOGIN_WHEN_PURCHASE_SUBS)
        fun isSubscribedTotalSubsByCurrentPidButCanPurchase() = isStatus("subscribed_total_subs_by_current_pid_but_can_purchase")
        fun isScheduledSale() = isStatus(SCHEDULED_SALE)
        fun isReadyForDownUpGrade() = isStatus(READY_FOR_DOWN_UP_GRADE)
        fun isReadyForDownUpGradeFromOtherStore() = isStatus(READY_FOR_DOWN_UP_GRADE_FROM_OTHER_STORE)
        fun isSubscribedFromOtherStores() = isStatus(SUBSCRIBED_FROM_OTHER_STORES)
        fun isNotSupportedCountry() = isStatus(NOT_SUPPORTED_COUNTRY)
        fun isSubscribedSubsTotalByOtherPidAndRequireLogin() = isStatus(SUBSCRIBED_SUBS_TOTAL_BY_OTHER_PID_AND_REQUIRE_LOGIN)
        fun isSubscribedTotalSubsByOtherPid() = isStatus(SUBSCRIBED_TOTAL_SUBS_BY_OTHER_PID)
        fun isSubscribedPtvSubsByOtherPidAndRequireLogin() = isStatus("subscribed_ptv_subs_by_other_pid_and_require_login")
        fun isSubscribedPtvSubsByOtherPid() = isStatus("subscribed_ptv_subs_by_other_pid")
        fun isAlreadySubsSubscribed() = isStatus("already_subs_subscribed")

        override fun isPurchasableWithDialog() = isDifferentMarket() || isMultiSubscribe() ||
            isRequireLoginWhenPurchaseSubs() || isSubscribedTotalSubsByCurrentPidButCanPurchase()
    }

    data class Interactive(
        @SerializedName("title") override val title: String = "",
        @SerializedName("inapp") override val inApp: InApp? = null,
        @SerializedName("purchase_status") override val purchaseStatus: String = "",
        @SerializedName("type") val type: String = "",
        /**
         * The sale state from the catalogue, e.g. "on_sale" or "scheduled".
         */
        @SerializedName("status") val status: String = "",
        @SerializedName("owned_item") val ownedItem: OwnedItem? = null,
        @SerializedName("is_subscribed") val isSubscribed: Boolean = false,
        @SerializedName("is_binding_current_id") val isBindingCurrentId: Boolean = false,
    ) : Product() {
        enum class Type(val value: String) {
            TotalSubs("total_subs"),
            NcItem("nc_item"),
        }

        fun isNcItem() = type == Type.NcItem.value
        fun isTotalSubs() = type == Type.TotalSubs.value
        fun isDifferentMarket() = isStatus(DIFFERENT_MARKET)
        fun isMultiSubscribe() = isStatus(MULTI_SUBSCRIBE)
        fun isSubscribedTotalSubsButCanPurchase() = isStatus("subscribed_total_subs_but_can_purchase")
        fun isSubscribedTotalSubsByOtherPidButCanPurchase() = isStatus("subscribed_total_subs_by_other_pid_but_can_purchase")
        fun isRequireLoginWhenPurchaseSubs() = isStatus(REQUIRE_LOGIN_WHEN_PURCHASE_SUBS)
        fun isUnSubscribedSubsRequireLogin() = isStatus("unsubscribed_subs_require_login")
        fun isPurchasedNcItemByOtherPidButCanPurchase() = isStatus("purchased_nc_item_by_other_pid_but_can_purchase")
        fun isSubscribedFromOtherStores() = isStatus(SUBSCRIBED_FROM_OTHER_STORES)
        fun isAlreadySubscribed() = isStatus("already_subscribed")
        fun isReadyForDownUpGradeFromOtherStore() = isStatus(READY_FOR_DOWN_UP_GRADE_FROM_OTHER_STORE)
        fun isScheduledSale() = isStatus(SCHEDULED_SALE)
        fun isReadyForDownUpGrade() = isStatus(READY_FOR_DOWN_UP_GRADE)
        fun isNotSupportedCountry() = isStatus(NOT_SUPPORTED_COUNTRY)
        fun isSubscribedTotalSubsByOtherPid() = isStatus(SUBSCRIBED_TOTAL_SUBS_BY_OTHER_PID)
        fun isSubscribedSubsTotalByOtherPidAndRequireLogin() = isStatus(SUBSCRIBED_SUBS_TOTAL_BY_OTHER_PID_AND_REQUIRE_LOGIN)
        fun isPurchasedNcItemByOtherPidAndRequireLogin() = isStatus("purchased_nc_item_by_other_pid_and_require_login")
        fun isAlreadyPurchased() = isStatus("already_purchased")

        override fun isPurchasableWithDialog() = isDifferentMarket() || isMultiSubscribe() ||
            isSubscribedTotalSubsButCanPurchase() || isSubscribedTotalSubsByOtherPidButCanPurchase() ||
            isRequireLoginWhenPurchaseSubs() || isUnSubscribedSubsRequireLogin() ||
            isPurchasedNcItemByOtherPidButCanPurchase()
    }

    private companion object {
        const val AVAILABLE = "available"
        const val DIFFERENT_MARKET = "different_market"
        const val MULTI_SUBSCRIBE = "multi_subscribe"
        const val REQUIRE_LOGIN_WHEN_PURCHASE_SUBS = "require_login_when_purchase_subs"
        const val SCHEDULED_SALE = "scheduled_sale"
        const val READY_FOR_DOWN_UP_GRADE = "ready_for_down_up_grade"
        const val READY_FOR_DOWN_UP_GRADE_FROM_OTHER_STORE = "ready_for_down_up_grade_from_other_store"
        const val SUBSCRIBED_FROM_OTHER_STORES = "subscribed_from_other_stores"
        const val NOT_SUPPORTED_COUNTRY = "not_supported_country"
        const val SUBSCRIBED_TOTAL_SUBS_BY_OTHER_PID = "subscribed_total_subs_by_other_pid"
        const val SUBSCRIBED_SUBS_TOTAL_BY_OTHER_PID_AND_REQUIRE_LOGIN = "subscribed_subs_total_by_other_pid_and_require_login"
    }
}

/*
 * Models the products of both membership pages as Gson reads them, and turns the server's
 * purchase_status string into yes/no checks. Ptv and Interactive share the common status checks
 * through isStatus, and each adds the statuses only its page uses. isPurchasableWithDialog
 * decides, per subclass, which statuses still allow buying after a dialog. Each isStatus check
 * compares the whole string exactly, so a status the code does not list makes all of them false.
 */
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
    /**
     * Null when the server sends no inapp object, so callers must handle a product with no SKU.
     */
    abstract val inApp: InApp?
    abstract val purchaseStatus: String

    /**
     * Purchasable at once, with no dialog.
     */
    fun isAvailable(): Boolean = isStatus("available")

    /**
     * Purchasable after a dialog that tells the user something first.
     */
    abstract fun isPurchasableWithDialog(): Boolean

    /**
     * Toasts the SKU and raw status only when MembershipManager.isTest is set; with no inApp the
     * SKU prints as "null".
     */
    fun debugForPopup(context: Context) {
        if (MembershipManager.isTest) toast(context, "${inApp?.sku} : $purchaseStatus")
    }

    /**
     * Exact, case-sensitive match; with the default empty status every check is false.
     */
    protected fun isStatus(status: String): Boolean = purchaseStatus == status

    // The statuses both pages know.
    fun isDifferentMarket() = isStatus("different_market")
    fun isMultiSubscribe() = isStatus("multi_subscribe")
    fun isRequireLoginWhenPurchaseSubs() = isStatus("require_login_when_purchase_subs")
    fun isScheduledSale() = isStatus("scheduled_sale")
    fun isReadyForDownUpGrade() = isStatus("ready_for_down_up_grade")
    fun isReadyForDownUpGradeFromOtherStore() = isStatus("ready_for_down_up_grade_from_other_store")
    fun isSubscribedFromOtherStores() = isStatus("subscribed_from_other_stores")
    fun isNotSupportedCountry() = isStatus("not_supported_country")
    fun isSubscribedTotalSubsByOtherPid() = isStatus("subscribed_total_subs_by_other_pid")
    fun isSubscribedSubsTotalByOtherPidAndRequireLogin() = isStatus("subscribed_subs_total_by_other_pid_and_require_login")

    data class Ptv(
        @SerializedName("title") override val title: String = "",
        @SerializedName("inapp") override val inApp: InApp? = null,
        @SerializedName("purchase_status") override val purchaseStatus: String = "",
    ) : Product() {
        fun isSubscribedTotalSubsByCurrentPidButCanPurchase() = isStatus("subscribed_total_subs_by_current_pid_but_can_purchase")
        fun isSubscribedPtvSubsByOtherPidAndRequireLogin() = isStatus("subscribed_ptv_subs_by_other_pid_and_require_login")
        fun isSubscribedPtvSubsByOtherPid() = isStatus("subscribed_ptv_subs_by_other_pid")
        fun isAlreadySubsSubscribed() = isStatus("already_subs_subscribed")

        // True if any of four statuses holds. "available" is not among them, so an available
        // product returns false here. Example: "multi_subscribe" gives true;
        // "already_subs_subscribed" gives false.
        override fun isPurchasableWithDialog() = isDifferentMarket() || isMultiSubscribe() ||
            isRequireLoginWhenPurchaseSubs() || isSubscribedTotalSubsByCurrentPidButCanPurchase()
    }

    /**
     * Besides purchase_status it carries the catalogue type, the owned item and two server-set
     * flags; the checks here read only type and purchase_status.
     */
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
        /**
         * Values of the type field; any other type makes both isNcItem and isTotalSubs false.
         */
        enum class Type(val value: String) {
            TotalSubs("total_subs"),
            NcItem("nc_item"),
        }

        fun isNcItem() = type == Type.NcItem.value
        fun isTotalSubs() = type == Type.TotalSubs.value
        fun isSubscribedTotalSubsButCanPurchase() = isStatus("subscribed_total_subs_but_can_purchase")
        fun isSubscribedTotalSubsByOtherPidButCanPurchase() = isStatus("subscribed_total_subs_by_other_pid_but_can_purchase")
        fun isUnSubscribedSubsRequireLogin() = isStatus("unsubscribed_subs_require_login")
        fun isPurchasedNcItemByOtherPidButCanPurchase() = isStatus("purchased_nc_item_by_other_pid_but_can_purchase")
        fun isAlreadySubscribed() = isStatus("already_subscribed")
        fun isPurchasedNcItemByOtherPidAndRequireLogin() = isStatus("purchased_nc_item_by_other_pid_and_require_login")
        fun isAlreadyPurchased() = isStatus("already_purchased")

        /**
         * Seven statuses qualify here against four on the Ptv page; already_subscribed and
         * already_purchased are not among them and return false.
         */
        override fun isPurchasableWithDialog() = isDifferentMarket() || isMultiSubscribe() ||
            isSubscribedTotalSubsButCanPurchase() || isSubscribedTotalSubsByOtherPidButCanPurchase() ||
            isRequireLoginWhenPurchaseSubs() || isUnSubscribedSubsRequireLogin() ||
            isPurchasedNcItemByOtherPidButCanPurchase()
    }
}

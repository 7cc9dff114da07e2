/*
 * Gson shapes of the membership server's replies. Every field has a default, so a missing key
 * gives an empty list, zero or null instead of a failure.
 */
package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.data.NavigationHeader
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Product

/**
 * rgToken names the group of receipts just registered; it finds their owned items while signed
 * out.
 */
data class RegisterResponse(
    @SerializedName("rg_token") val rgToken: String? = null,
)

/**
 * Owned items with the vSKUs each grants, as returned by either owned-items GET.
 */
data class OwnedItemResponse(
    @SerializedName("owned_items") val ownedItems: List<OwnedItem> = emptyList(),
)

data class DeleteOwnedItemsResponse(
    @SerializedName("deleted_count") val deletedCount: Int = 0,
)

/**
 * T is Product.Ptv or Product.Interactive, matching the ProductApiService call that reads it.
 */
data class ProductPageResponse<T : Product>(
    @SerializedName("navigation_header") val navigationHeader: NavigationHeader? = null,
    @SerializedName("notices") val notices: List<Notice> = emptyList(),
    @SerializedName("products") val products: List<T> = emptyList(),
)

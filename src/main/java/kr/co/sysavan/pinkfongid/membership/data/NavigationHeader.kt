package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.SerializedName

/**
 * The page's header banner: its image, and the page a tap opens.
 */
data class NavigationHeader(
    @SerializedName("image_url") val imageUrl: String = "",
    @SerializedName("link_url") val linkUrl: String = "",
)

data class Notice(
    @SerializedName("title") val title: String = "",
    @SerializedName("url") val url: String = "",
)

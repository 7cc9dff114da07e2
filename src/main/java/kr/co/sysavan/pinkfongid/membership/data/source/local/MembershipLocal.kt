package kr.co.sysavan.pinkfongid.membership.data.source.local

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem

/**
 * What the library keeps on the device: the owned items last read from the server, the rg token
 * of the receipts registered while signed out, and the pre-live flag.
 */
internal class MembershipLocal(context: Context) {
    private val prefs = context.getSharedPreferences("kr.co.sysavan.pinkfongid.membership", Context.MODE_PRIVATE)
    private val gson = Gson()

    var ownedItems: List<OwnedItem>
        get() = prefs.getString(OWNED_ITEMS, null)
            ?.let { gson.fromJson<List<OwnedItem>>(it, object : TypeToken<List<OwnedItem>>() {}.type) }
            ?: emptyList()
        set(value) = prefs.edit().putString(OWNED_ITEMS, gson.toJson(value)).apply()

    var rgToken: String?
        get() = prefs.getString(RG_TOKEN, null)
        set(value) = prefs.edit().putString(RG_TOKEN, value).apply()

    var isPreLiveMode: Boolean
        get() = prefs.getBoolean(PRE_LIVE, false)
        set(value) = prefs.edit().putBoolean(PRE_LIVE, value).apply()

    private companion object {
        const val OWNED_ITEMS = "owned_items"
        const val RG_TOKEN = "rg_token"
        const val PRE_LIVE = "pre_live"
    }
}

package kr.co.sysavan.pinkfongid.membership.data

import android.content.pm.PackageInfo
import java.util.Locale

/**
 * The headers every membership call sends: the app's package and version, the country, and the
 * access token while the user is signed in.
 */
object Headers {
    private val defaults = mutableMapOf<String, String>()

    fun fillDefault(appInfo: PackageInfo) {
        defaults["X-App-Package"] = appInfo.packageName
        defaults["X-App-Version"] = appInfo.versionName ?: ""
        defaults["X-Country"] = Locale.getDefault().country
    }

    /**
     * rgToken, when given, asks the server to register receipts into that rg token's group.
     */
    fun create(accessToken: String?, rgToken: String? = null): Header = Header(
        defaults + listOfNotNull(accessToken?.let { "Authorization" to "Bearer $it" }, rgToken?.let { "X-Rg-Token" to it })
    )

    data class Header(val headerMap: Map<String, String>)
}

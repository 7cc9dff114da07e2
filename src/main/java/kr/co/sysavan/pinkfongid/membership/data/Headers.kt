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

    fun create(accessToken: String?): Header =
        Header(if (accessToken == null) defaults.toMap() else defaults + ("Authorization" to "Bearer $accessToken"))

    data class Header(val headerMap: Map<String, String>)
}

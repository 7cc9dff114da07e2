// Stand-in for the sign-in library (kr.co.sysavan.pinkfongid.PinkfongID): the signed-in account
// is kept in memory, and its access token names the account ("token-<account>").
package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper

object PinkfongID {

    private var config: PinkfongIDConfig? = null
    private var account: String? = null

    /** null while signed out. */
    val accessToken: String?
        get() = account?.let { "token-$it" }

    fun initialize(config: PinkfongIDConfig) {
        this.config = config
    }

    /** The result comes back to the activity's onActivityResult; read it with LoginResult.fromOnActivityResult. */
    fun login(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(Intent(activity, SignInActivity::class.java), requestCode)
    }

    fun fetchAccessTokenAsync(forceRefresh: Boolean, callback: (FetchAccessTokenResult) -> Unit) {
        val token = accessToken
        val result = FetchAccessTokenResult(isSuccess = token != null, accessToken = token ?: "")
        Handler(Looper.getMainLooper()).post { callback(result) }
    }

    fun logout() {
        account = null
    }

    class LoginResult(val isSuccess: Boolean, val isAuthCancelled: Boolean, val errorMessageForUser: String?) {

        companion object {
            /** A successful result signs its account in. */
            @JvmStatic
            fun fromOnActivityResult(resultCode: Int, data: Intent?): LoginResult {
                val name = data?.getStringExtra(SignInActivity.EXTRA_ACCOUNT)
                return when {
                    resultCode == Activity.RESULT_OK && !name.isNullOrEmpty() -> {
                        account = name
                        LoginResult(isSuccess = true, isAuthCancelled = false, errorMessageForUser = null)
                    }
                    resultCode == Activity.RESULT_CANCELED ->
                        LoginResult(isSuccess = false, isAuthCancelled = true, errorMessageForUser = null)
                    else ->
                        LoginResult(isSuccess = false, isAuthCancelled = false, errorMessageForUser = "Sign-in failed")
                }
            }
        }
    }

    class FetchAccessTokenResult(val isSuccess: Boolean, val accessToken: String)
}

/*
 * Turns login results back into actions on the product view model. A purchase-after-login event
 * stores the product's SKU and starts a login under the LoginAndPurchase code.
 * performActivityResult later picks the handler by that request code. init must run first so the
 * observer exists. skuForLoginAfterPurchase is the state shared between that observer and the
 * result handler.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import android.app.Activity
import android.content.Intent

import androidx.fragment.app.FragmentActivity

import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.util.RequestCode
import kr.co.sysavan.pinkfongid.membership.util.toast

internal class ActivityResultHelperImpl(
    private val viewModel: ProductViewModel<*>
) : ActivityResultHelper {

    override var skuForLoginAfterPurchase: String? = null

    override fun init(activity: FragmentActivity) {
        viewModel.purchaseAfterLogin.observe(activity) {
            // A null inApp gives a null SKU, so a successful login then only syncs.
            skuForLoginAfterPurchase = it.inApp?.sku
            viewModel.login(activity, RequestCode.LoginAndPurchase.code)
        }
    }

    override fun performActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            RequestCode.Login.code -> handleLogin(activity, resultCode, data)
            // Any other request code falls through with no action.
            RequestCode.LoginAndPurchase.code -> handleLoginAndPurchase(activity, resultCode, data)
        }
    }

    private fun handleLogin(activity: Activity, resultCode: Int, data: Intent?) {
        val loginResult = PinkfongID.LoginResult.fromOnActivityResult(resultCode, data)
        when {
            loginResult.isSuccess -> {
                viewModel.sync()
            }
            loginResult.isAuthCancelled -> {
                // 로그인 창 닫았을때는 사용자가 임의로 빠져나오기 때문에 아무것도 안한다
            }
            else -> {
                // A failure with no user-facing message shows nothing.
                loginResult.errorMessageForUser?.let { activity.toast(it) }
            }
        }
    }

    private fun handleLoginAndPurchase(activity: Activity, resultCode: Int, data: Intent?) {
        val loginResult = PinkfongID.LoginResult.fromOnActivityResult(resultCode, data)
        when {
            loginResult.isSuccess -> {
                val sku = skuForLoginAfterPurchase
                if (sku != null) {
                    viewModel.refreshAndPurchase(sku)
                    // Cleared after use so a later login under the same code does not repeat the
                    // purchase.
                    skuForLoginAfterPurchase = null
                } else {
                    viewModel.sync()
                }
            }
            loginResult.isAuthCancelled -> {
                // 로그인 창 닫았을때는 사용자가 임의로 빠져나오기 때문에 아무것도 안한다
            }
            else -> {
                loginResult.errorMessageForUser?.let { activity.toast(it) }
            }
        }
    }
}

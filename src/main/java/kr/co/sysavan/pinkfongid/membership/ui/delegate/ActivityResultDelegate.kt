/*
 * Implements ActivityResultHelper by forwarding every member to the wrapped helper, and keeps the
 * SKU that waits for login across activity recreation in the saved-instance Bundle.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

internal class ActivityResultDelegate(
    private val helper: ActivityResultHelper
) : ActivityResultHelper by helper {

    fun init(activity: AppCompatActivity, savedInstanceState: Bundle?) {
        // Restores the pending SKU, or null on a fresh start, before the helper starts observing.
        skuForLoginAfterPurchase = savedInstanceState?.getString(SKU_FOR_LOGIN_AFTER_PURCHASE)
        helper.init(activity)
    }

    fun saveInstanceState(outState: Bundle) {
        outState.putString(SKU_FOR_LOGIN_AFTER_PURCHASE, skuForLoginAfterPurchase)
    }

    companion object {
        private const val SKU_FOR_LOGIN_AFTER_PURCHASE = "skuForLoginAfterPurchase"
    }

}

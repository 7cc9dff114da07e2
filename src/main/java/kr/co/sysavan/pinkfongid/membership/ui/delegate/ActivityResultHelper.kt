package kr.co.sysavan.pinkfongid.membership.ui.delegate

import android.app.Activity
import android.content.Intent

import androidx.fragment.app.FragmentActivity

internal interface ActivityResultHelper {
    /**
     * The SKU to buy once the login started for a purchase succeeds.
     */
    var skuForLoginAfterPurchase: String?

    fun init(activity: FragmentActivity)

    fun performActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}

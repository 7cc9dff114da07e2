/*
 * Wraps one store's receipt data under receipt_data as the outer payload.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager

sealed class IAPReceipts {
    abstract val receiptData: IAPReceiptData

    data class Google(
        @SerializedName("receipt_data") override val receiptData: IAPReceiptData.Google
    ) : IAPReceipts()

    /**
     * If sandbox is not passed, it takes isSandbox from MembershipManager.config when the market
     * there is Config.Market.Amazon. For any other market it is false.
     */
    data class Amazon (
        @SerializedName("receipt_data") override val receiptData: IAPReceiptData.Amazon,
        @SerializedName("sandbox")
        val isSandBox: Boolean = (MembershipManager.config.market as? Config.Market.Amazon)?.isSandbox ?: false
    ) : IAPReceipts()
}

/*
 * Defines the market purchase requests whose result arrives as IAPReceipts. Google requests come
 * from builders bound to an Activity: NonConsume fixes its type to the in-app value and Subs to
 * the subscription value, and Subs may also carry an OldReceipt.Google. Amazon needs no builder
 * and takes its sku and callback directly. Because the hierarchy is sealed, a when over it can
 * cover every case.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import android.app.Activity
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed class MarketPurchaseParams : Params() {
    abstract val sku: String
    abstract val callback: ((result: Result<IAPReceipts>) -> Unit)?

    sealed class Google: MarketPurchaseParams() {
        // Each subclass sets this from InApp.GoogleType, so callers can read the product type
        // without checking which subclass they hold.
        abstract val type: String

        // Only NonConsume implements this marker here, so it picks out Google requests that are
        // not subscriptions.
        sealed interface GoogleInApp

        class NonConsume private constructor(
            builder: Builder
        ) : Google() , GoogleInApp {
            override val type: String = InApp.GoogleType.InApp.value
            val activity = builder.activity
            override val callback: ((result: Result<IAPReceipts>) -> Unit)? = builder.callback
            /**
             * The builder keeps sku nullable so setters can be called in any order, and build()
             * throws IllegalStateException here if setSku was never called.
             */
            override val sku: String = builder.sku ?: throw IllegalStateException("must be has sku")

            class Builder(val activity: Activity) : Params.Builder<Builder>() {
                var callback: ((result: Result<IAPReceipts>) -> Unit)? = null
                    private set
                var sku: String? = null
                    private set

                fun setCallback(callback: (result: Result<IAPReceipts>) -> Unit): Builder =
                    apply { this.callback = callback }

                fun setSku(sku: String): Builder = apply { this.sku = sku }

                override fun build(): NonConsume = NonConsume(this)
            }
        }

        class Subs private constructor(
            builder: Builder
        ) : Google() {
            override val type: String = InApp.GoogleType.Subs.value
            val activity = builder.activity
            override val callback: ((result: Result<IAPReceipts>) -> Unit)? = builder.callback
            override val sku: String = builder.sku ?: throw IllegalStateException("must be has sku")
            /**
             * Null unless setOldReceipt was given a receipt, and unlike the other fields it can
             * still be reassigned after build.
             */
            var oldReceipt: OldReceipt.Google? = builder.oldReceipt

            class Builder(
                val activity: Activity
            ) : Params.Builder<Builder>() {
                var callback: ((result: Result<IAPReceipts>) -> Unit)? = null
                    private set
                var sku: String? = null
                    private set
                var oldReceipt: OldReceipt.Google? = null
                    private set
                private var type: String? = null

                fun setCallback(callback: (result: Result<IAPReceipts>) -> Unit): Builder =
                    apply { this.callback = callback }

                fun setSku(sku: String?): Builder = apply { this.sku = sku }

                fun setOldReceipt(oldReceipt: OldReceipt.Google?): Builder =
                    apply { this.oldReceipt = oldReceipt }

                override fun build(): Subs = Subs(this)
            }
        }
    }

    /**
     * As a data class, two Amazon requests are equal when both the sku and the callback reference
     * match.
     */
    data class Amazon(
        override val sku: String,
        override val callback: ((Result<IAPReceipts>) -> Unit)?,
    ) : MarketPurchaseParams()
}

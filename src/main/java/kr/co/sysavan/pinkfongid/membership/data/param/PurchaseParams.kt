/*
 * Describes purchase requests whose result is a Result holding a list of strings rather than
 * receipts. Google NonConsume and Subs are built from an Activity-bound builder that fixes the
 * product type, and Subs may also carry an OldReceipt.Google. Amazon takes its sku directly, and
 * its callback defaults to null.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import android.app.Activity
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed class PurchaseParams: Params() {
    abstract val sku: String
    abstract val callback: ((result: Result<List<String>>) -> Unit)?

    sealed class Google : PurchaseParams() {
        abstract val type: String

        // Only NonConsume implements this marker in this file, so it singles out non-subscription
        // Google requests.
        sealed interface GoogleInApp

        class NonConsume private constructor(
            builder: Builder
        ) : Google(), GoogleInApp {
            override val type: String = InApp.GoogleType.InApp.value
            val activity = builder.activity
            override val callback: ((result: Result<List<String>>) -> Unit)? = builder.callback
            /**
             * The builder starts with a null sku, so build() throws IllegalStateException when
             * setSku was never called.
             */
            override val sku: String = builder.sku ?: throw IllegalStateException("must be has sku")

            class Builder(val activity: Activity) : Params.Builder<Builder>() {
                var callback: ((result: Result<List<String>>) -> Unit)? = null
                    private set
                var sku: String? = null
                    private set

                fun setCallback(callback: (result: Result<List<String>>) -> Unit): Builder =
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
            override val callback: ((result: Result<List<String>>) -> Unit)? = builder.callback
            override val sku: String = builder.sku ?: throw IllegalStateException("must be has sku")
            /**
             * Stays null when setOldReceipt is not called or is given null, and the subscription
             * request then carries no earlier receipt.
             */
            val oldReceipt: OldReceipt.Google? = builder.oldReceipt

            class Builder(val activity: Activity) : Params.Builder<Builder>() {
                var callback: ((result: Result<List<String>>) -> Unit)? = null
                    private set
                var sku: String? = null
                    private set
                var oldReceipt: OldReceipt.Google? = null
                    private set

                fun setCallback(callback: (result: Result<List<String>>) -> Unit): Builder =
                    apply { this.callback = callback }

                fun setSku(sku: String): Builder = apply { this.sku = sku }

                fun setOldReceipt(oldReceipt: OldReceipt.Google?): Builder =
                    apply { this.oldReceipt = oldReceipt }

                override fun build(): Subs = Subs(this)
            }
        }
    }

    /**
     * This is a plain class, not a data class, so instances compare by identity. The callback
     * defaults to null, so it can be left out.
     */
    class Amazon(
        override val sku: String,
        override val callback: ((result: Result<List<String>>) -> Unit)? = null,
    ) : PurchaseParams()
}

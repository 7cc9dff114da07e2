/*
 * Holds the options for a purchase restore whose result is IAPReceipts passed to an optional
 * callback. Each store has its own builder with a no-argument constructor, so build() never fails.
 * Amazon adds an isReset flag and Google adds an isFullRestore flag, and both are false unless
 * set.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed class RestoreParams : Params() {
    abstract val callback: ((result: Result<IAPReceipts>) -> Unit)?

    class Amazon private constructor(
        builder: Builder
    ) : RestoreParams() {
        override val callback: ((result: Result<IAPReceipts>) -> Unit)? = builder.callback
        // Copied once from the builder at build time, so later changes to the builder do not
        // affect this instance.
        val isReset: Boolean = builder.isReset

        class Builder() : Params.Builder<Builder>() {
            var callback: ((result: Result<IAPReceipts>) -> Unit)? = null
                private set
            var isReset: Boolean = false
                private set

            fun setCallback(callback: (result: Result<IAPReceipts>) -> Unit): Builder =
                apply { this.callback = callback }

            fun setReset(isReset: Boolean): Builder = apply { this.isReset = isReset }

            override fun build(): Amazon = Amazon(this)
        }
    }

    class Google private constructor(
        builder: Builder
    ) : RestoreParams() {
        override val callback: ((result: Result<IAPReceipts>) -> Unit)? = builder.callback
        /**
         * Defaults to false, so a Google restore that never calls setFullRestore is not a full
         * restore.
         */
        val isFullRestore: Boolean = builder.isFullRestore

        class Builder : Params.Builder<Builder>() {
            var callback: ((result: Result<IAPReceipts>) -> Unit)? = null
                private set
            var isFullRestore: Boolean = false
                private set

            fun setCallback(callback: (result: Result<IAPReceipts>) -> Unit): Builder =
                apply { this.callback = callback }

            fun setFullRestore(isFullRestore: Boolean): Builder =
                apply { this.isFullRestore = isFullRestore }

            override fun build(): Google = Google(this)
        }
    }
}

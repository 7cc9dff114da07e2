/*
 * Holds the sku and optional result callback for a Google consume request. The sku is fixed when
 * the Builder is created, and build() copies both values into an immutable Google instance whose
 * callback may stay null.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed class ConsumeParams : Params() {
    abstract val callback: ((result: Result<ConsumeResult>) -> Unit)?

    class Google private constructor(
        builder: Builder
    ) : ConsumeParams() {
        override val callback: ((result: Result<ConsumeResult>) -> Unit)? = builder.callback
        val sku = builder.sku

        // Because the sku is a constructor argument, build() cannot fail; setCallback returns the
        // same builder, so calls can be chained.
        class Builder(val sku: String) : Params.Builder<Builder>() {
            var callback: ((result: Result<ConsumeResult>) -> Unit)? = null
                private set

            fun setCallback(callback: (result: Result<ConsumeResult>) -> Unit): Builder =
                apply { this.callback = callback }

            override fun build(): Google = Google(this)
        }
    }
}

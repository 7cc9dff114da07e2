/*
 * Holds per-store parameters for looking up SKU details. A caller fills a Google or Amazon Builder
 * using setters that each return the builder. build() then passes the builder to a private
 * constructor, which copies its values and checks the required ones. Google needs both a SKU list
 * and a type, while Amazon needs only a SKU list. If a required value is missing, build() throws
 * IllegalStateException.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail

sealed class SkuDetailParams : Params() {

    abstract val callback: ((Result<List<SkuDetail>>) -> Unit)?

    class Google private constructor(builder: Builder) : SkuDetailParams() {
        override val callback = builder.callback
        // The check runs during construction, so a builder that never had setSkuList called fails
        // at build(), not later when the list is used.
        val skuList = builder.skuList ?: throw IllegalStateException("must be has sku list")
        val type = builder.type ?: throw IllegalStateException("must be has type")

        class Builder : Params.Builder<Builder>() {
            // Not checked here; build() keeps whatever was set, even null
            var callback: ((Result<List<SkuDetail>>) -> Unit)? = null
                private set
            var skuList: List<String>? = null
                private set
            var type: String? = null
                private set

            fun setCallback(callback: (Result<List<SkuDetail>>) -> Unit) = apply {
                this.callback = callback
            }

            fun setSkuList(skuList: List<String>) = apply {
                this.skuList = skuList
            }

            fun setType(type: String) = apply {
                this.type = type
            }

            // build() is the only way to create a Google instance, since its constructor is
            // private. The builder's values are read once here, so later setter calls on the same
            // builder do not change an instance that was already built.
            override fun build() = Google(this)
        }
    }

    class Amazon private constructor(builder: Builder) : SkuDetailParams() {
        override val callback = builder.callback
        val skuList = builder.skuList ?: throw IllegalStateException("must be has sku list")

        class Builder : Params.Builder<Builder>() {
            // Not checked here; build() keeps whatever was set, even null
            var callback: ((Result<List<SkuDetail>>) -> Unit)? = null
                private set
            var skuList: List<String>? = null
                private set

            fun setCallback(callback: (Result<List<SkuDetail>>) -> Unit) = apply {
                this.callback = callback
            }

            fun setSkuList(skuList: List<String>) = apply {
                this.skuList = skuList
            }

            override fun build() = Amazon(this)
        }
    }
}

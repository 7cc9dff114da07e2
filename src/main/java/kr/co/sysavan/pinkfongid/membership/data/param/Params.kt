package kr.co.sysavan.pinkfongid.membership.data.param

abstract class Params {
    /**
     * B is the concrete builder, so its setters can return it.
     */
    abstract class Builder<B : Builder<B>> {
        abstract fun build(): Params
    }
}

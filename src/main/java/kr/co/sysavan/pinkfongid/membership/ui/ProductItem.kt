package kr.co.sysavan.pinkfongid.membership.ui

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail

/**
 * A row of the product list: the server's product and the market's details of its SKU (null when
 * the market doesn't know the SKU).
 */
data class ProductItem(
    val product: Product,
    val skuDetail: SkuDetail? = null,
)

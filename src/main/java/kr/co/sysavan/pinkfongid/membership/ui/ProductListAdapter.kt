/*
 * Binds a product list to item_product rows and hands a tapped row's whole ProductItem to the
 * onClick given at construction. setProducts replaces all rows at once, and each ViewHolder fills
 * its title, price and period from the item it last bound.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail

/**
 * One row per product: its title, and the price and period from the market's SKU details.
 */
class ProductListAdapter(
    private val onClick: (ProductItem) -> Unit
) : RecyclerView.Adapter<ProductListAdapter.ViewHolder>() {

    /**
     * Owned by the adapter: setProducts copies the caller's elements into it, so later changes to
     * the caller's list don't reach the rows.
     */
    private val products: MutableList<ProductItem> = mutableListOf()

    /**
     * A null list clears the rows.
     */
    fun setProducts(products: List<ProductItem>?) {
        this.products.clear()
        products?.let { this.products.addAll(it) }
        // Every row is redrawn, because the old and new lists are never compared.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_product, parent, false)
        return ViewHolder(view, onClick)
    }

    override fun getItemCount(): Int = products.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(products[position])
    }

    class ViewHolder(
        view: View,
        private val onClick: (ProductItem) -> Unit,
    ) : RecyclerView.ViewHolder(view) {

        private val titleView: TextView = view.findViewById(R.id.title)
        private val priceView: TextView = view.findViewById(R.id.price)
        private val periodView: TextView = view.findViewById(R.id.period)

        fun bind(item: ProductItem) {
            titleView.text = item.product.title
            // A product the market has no details for shows an empty price.
            priceView.text = item.skuDetail?.price ?: ""
            periodView.text = periodText(item.skuDetail)
            // The listener is set again on each bind, so a recycled holder reports the item it
            // shows now.
            itemView.setOnClickListener { onClick(item) }
        }

        /**
         * Only a Google subscription period that names a known constant (e.g. "P1M") gets a text.
         */
        private fun periodText(skuDetail: SkuDetail?): String {
            // Details that aren't Google's, or that carry no period, give an empty text.
            val period = (skuDetail as? SkuDetail.Google)?.subscriptionPeriod ?: return ""
            return SkuDetail.Google.SubscriptionPeriod.values()
                .firstOrNull { it.name == period }
                ?.getString(itemView.context, Locale.getDefault().language)
                ?: ""
        }
    }
}

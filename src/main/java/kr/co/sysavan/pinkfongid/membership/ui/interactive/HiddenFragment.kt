/*
 * A hidden debug screen for interactive products. It lists the items that pass isNcItem, lets the
 * user consume owned items one at a time after a confirm dialog or all at once, toggles pre-live
 * mode, and copies the rg token or a freshly fetched access token to the clipboard. The adapter is
 * created and fed from the productList observer in onCreate, views are looked up in onCreateView,
 * and they are wired in onViewCreated. So the adapter exists before the list view gets it. Row
 * taps go back to the fragment's onClick lambda, which confirms and then asks the shared view
 * model to consume the SKU.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn
import kr.co.sysavan.pinkfongid.membership.util.toast

class HiddenFragment : Fragment() {

    /**
     * Scoped to the activity, so the pre-live flag, the tokens and the deletions act on the same
     * instance that other screens of that activity use.
     */
    private val viewModel: ProductViewModelImpl by activityViewModels()
    /**
     * Resolved on the first button press that needs it, which requires the fragment to be attached
     * at that moment.
     */
    private val clipboardManager: ClipboardManager by lazy {
        requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    private lateinit var listAdapter: ListAdapter
    private lateinit var ncItemListView: RecyclerView
    private lateinit var preLiveSwitchView: SwitchCompat
    private lateinit var rgTokenBtnView: Button
    private lateinit var accessTokenBtnView: Button
    private lateinit var ownedItemDeleteAllBtnView: Button
    /**
     * The mapping in onCreate uses the "???" placeholder for a missing SKU. Such a row only shows
     * a toast and is never sent for consumption; the dialog is dismissed in both branches.
     */
    private val onClick: (item: ListAdapter.Item) -> Unit = { item ->
        AlertDialog.Builder(requireContext())
            .setMessage("${item.sku}를 삭제하시겠습니까??")
            .setNegativeButton("취소") { dialog, which ->
                dialog.dismiss()
            }
            .setPositiveButton("삭제") { dialog, which ->
                if (item.sku == "???") {
                    toast(requireContext(), "SKU IS NULL!!!!")
                } else {
                    viewModel.deleteOwnedItemsWithConsume(item.sku)
                }
                dialog.dismiss()
            }
            .create()
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        listAdapter = ListAdapter(onClick = onClick)
        // Observed with the fragment, not its view, as owner, so the list keeps updating across
        // view recreation; a null list is ignored and keeps the current rows.
        viewModel.productList.observe(this) { productList ->
            productList ?: return@observe
            // Each product is taken as Interactive, kept only if it passes isNcItem and has an
            // inApp, then turned into a row. For example, four products where three pass isNcItem
            // and one of those lacks inApp give two rows.
            val items = productList
                .asSequence()
                .map { it.product as Product.Interactive }
                .filter { it.isNcItem() }
                .filter { it.inApp != null }
                .map {
                    ListAdapter.Item(
                        sku = it.inApp?.sku ?: "???",
                        type = it.type,
                        purchaseToken = it.ownedItem?.originPurchaseToken,
                        isSubscribed = it.isSubscribed,
                        isBindingCurrentId = it.isBindingCurrentId,
                    )
                }
                .toList()

            // Replaces all rows at once rather than merging with the previous list.
            listAdapter.setItems(items)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_hidden_for_interactive, container, false)

        ncItemListView = rootView.findViewById(R.id.nc_item_list)
        preLiveSwitchView = rootView.findViewById(R.id.pre_live_switch)
        rgTokenBtnView = rootView.findViewById(R.id.rg_token)
        accessTokenBtnView = rootView.findViewById(R.id.access_token)
        ownedItemDeleteAllBtnView = rootView.findViewById(R.id.delete_owned_item_all)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ncItemListView.adapter = listAdapter
        ncItemListView.layoutManager = LinearLayoutManager(requireContext())

        // The saved mode is set before the listener is attached, so showing the screen neither
        // writes the flag back nor shows a toast.
        preLiveSwitchView.isChecked = viewModel.isPreLiveMode
        preLiveSwitchView.setOnCheckedChangeListener { _, isChecked ->
            viewModel.isPreLiveMode = isChecked
            context?.let { toast(it, "pre live : ${if (isChecked) "ON" else "OFF"}") }
        }

        rgTokenBtnView.setOnClickListener {
            val rgToken = viewModel.rgToken
            // A null token only shows a toast; otherwise the token overwrites the current
            // clipboard contents and is also shown in the toast.
            val message = when (rgToken) {
                null -> "RgToken NULL!"
                else -> {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("rg_token", rgToken))
                    "Rg Token 클립보드에 저장!! $rgToken"
                }
            }
            toast(requireContext(), message)
        }

        accessTokenBtnView.setOnClickListener {
            // The answer arrives asynchronously; the login check runs only after the fetch
            // returns, and it wins over the fetch result.
            MembershipManager.pinkfongId.fetchAccessTokenAsync(true) { pfiAccessTokenResult: PinkfongID.FetchAccessTokenResult ->
                // A screen left before the answer comes has no context, and shows nothing.
                val context = context ?: return@fetchAccessTokenAsync
                if (!MembershipManager.pinkfongId.isLoggedIn()) {
                    toast(context, "로그인이 안되어있어용")
                    return@fetchAccessTokenAsync
                }

                // There are three outcomes: a non-empty token is copied and shown, an empty
                // success reports EMPTY, and any failure reports a PID error.
                val message = when {
                    pfiAccessTokenResult.isSuccess -> {
                        if (pfiAccessTokenResult.accessToken.isNotEmpty()) {
                            clipboardManager.setPrimaryClip(
                                ClipData.newPlainText(
                                    "access_token",
                                    pfiAccessTokenResult.accessToken
                                )
                            )
                            "Access Token 클립보드에 저장!! ${pfiAccessTokenResult.accessToken}"
                        } else {
                            "Access Token EMPTY!!"
                        }
                    }
                    else -> "PID ERROR!!"
                }

                toast(context, message)
            }
        }

        ownedItemDeleteAllBtnView.setOnClickListener {
            // Unlike single-row deletion, this asks for no confirmation.
            viewModel.deleteOwnedItems()
        }
    }

    companion object {
        fun createInstance() = HiddenFragment()
    }

    /**
     * Keeps its own copy of the rows, so later changes to the list passed in do not affect what is
     * shown.
     */
    class ListAdapter(private val onClick: (item: Item) -> Unit) : RecyclerView.Adapter<ListAdapter.ViewHolder>() {

        private val items: MutableList<Item> = mutableListOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.content_nc_item_for_delete, parent, false)
            return ViewHolder(view, onClick)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }


        fun setItems(items: List<Item>) {
            this.items.clear()
            this.items.addAll(items)
            // Without diffing, every visible row is rebound after each update.
            this.notifyDataSetChanged()
        }

        class ViewHolder(
            private val view: View,
            private val onClick: (item: Item) -> Unit,
        ) : RecyclerView.ViewHolder(view) {

            private val skuTextView: TextView
            private val hasProductTextView: TextView

            init {
                skuTextView = view.findViewById(R.id.sku)
                hasProductTextView = view.findViewById(R.id.has_product)
            }

            /**
             * The label reads as not purchased when the item is not subscribed, owned when it is
             * subscribed and bound to the current ID, and bound to another PID otherwise. The
             * click listener is replaced on each bind, so a recycled holder reports the item it
             * currently shows.
             */
            fun bind(item: Item) {
                skuTextView.text = item.sku
                hasProductTextView.text = if (item.isSubscribed) {
                    if (item.isBindingCurrentId) {
                        "소유됨"
                    } else {
                        "타PID에 바인딩됨"
                    }
                } else {
                    "구매안됨"
                }
                itemView.setOnClickListener {
                    onClick(item)
                }
            }
        }

        /**
         * type and purchaseToken are carried along but bind does not display them.
         */
        data class Item(
            val sku: String,
            val type: String,
            val purchaseToken: String? = null,
            val isSubscribed: Boolean = false,
            val isBindingCurrentId: Boolean = false,
        )

    }
}

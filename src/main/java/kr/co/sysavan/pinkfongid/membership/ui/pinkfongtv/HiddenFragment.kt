/*
 * Shows a screen that lists three fixed subscription SKUs, toggles pre-live mode and copies tokens
 * to the clipboard. Tapping a row starts a Google subscription purchase through a view model
 * shared with the hosting activity. That shared view model also holds the pre-live flag and the RG
 * token, so changes made here are seen by the activity. Views are looked up in onCreateView and
 * wired in onViewCreated, so that order must hold. ProductActivity.showHiddenView puts this
 * fragment in place of the product screen.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn
import kr.co.sysavan.pinkfongid.membership.util.toast

class HiddenFragment : Fragment() {

    companion object {
        /**
         * These SKUs are the only rows shown; each row is bought as a subscription.
         */
        private const val LEGACY_1MONTH = "pinkfongtv.ko.1month_sspromo"
        private const val LEGACY_1YEAR = "pinkfongtv.ko.1year_subscription"
        private const val LEGACY_PINKFONG_ONLY = "pinkfongtv.ko.1month.pinkfong"

        fun createInstance() = HiddenFragment()
    }

    private lateinit var legacyListView: RecyclerView
    private lateinit var preLiveSwitchView: SwitchCompat
    private lateinit var rgTokenBtnView: Button
    private lateinit var accessTokenBtnView: Button

    /**
     * The adapter keeps its own list and passes the same click callback to every holder.
     */
    class ListAdapter(
        private val onClick: (item: Item) -> Unit
    ): RecyclerView.Adapter<ListAdapter.ViewHolder>() {

        data class Item(
            val sku: String,
            val type: String
        )

        private val items = mutableListOf<Item>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.content_legacy_item_for_ptv, parent, false)
            return ViewHolder(view, onClick)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        /**
         * The given list is copied into the adapter's own list, so later changes to the caller's
         * list do not show. The whole list is then redrawn, which is enough for three rows.
         */
        fun setItems(items: List<Item>) {
            this.items.clear()
            this.items.addAll(items)
            notifyDataSetChanged()
        }

        class ViewHolder(
            private val view: View,
            private val onClick: (item: Item) -> Unit
        ): RecyclerView.ViewHolder(view) {

            private val skuTextView = view.findViewById<TextView>(R.id.sku)

            /**
             * The listener is set again on each bind because holders are recycled. A tap always
             * reports the item bound last.
             */
            fun bind(item: Item) {
                skuTextView.text = item.sku
                itemView.setOnClickListener { onClick(item) }
            }
        }

    }

    /**
     * Each row carries the Subs type value, but the click handler builds its request from the sku
     * alone.
     */
    private val items = listOf(
        ListAdapter.Item(LEGACY_1MONTH, InApp.GoogleType.Subs.value),
        ListAdapter.Item(LEGACY_1YEAR, InApp.GoogleType.Subs.value),
        ListAdapter.Item(LEGACY_PINKFONG_ONLY, InApp.GoogleType.Subs.value)
    )
    /**
     * The context is read only on first use, and that happens inside click handlers after the
     * fragment is attached.
     */
    private val clipboardManager by lazy { requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }
    /**
     * The lambda reads viewModel and requireActivity only when a row is tapped. Declaring
     * viewModel after this line is therefore harmless.
     */
    private val listAdapter = ListAdapter { item ->
        viewModel.purchase(PurchaseRequest.Google.Subs(requireActivity(), item.sku))
    }
    /**
     * This is scoped to the activity, so it is the same instance ProductActivity gets through its
     * own default factory.
     */
    private val viewModel: ProductViewModelImpl by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    /**
     * The lateinit view fields are set here. Touching them before onCreateView runs would throw.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_hidden_for_ptv, container, false)
        legacyListView = view.findViewById(R.id.legacy_list)
        preLiveSwitchView = view.findViewById(R.id.pre_live_switch)
        rgTokenBtnView = view.findViewById(R.id.rg_token)
        accessTokenBtnView = view.findViewById(R.id.access_token)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        legacyListView.adapter = listAdapter
        legacyListView.layoutManager = LinearLayoutManager(requireContext())
        // The switch state is set before the listener is added, so the restored value neither
        // writes back to the view model nor shows a toast.
        preLiveSwitchView.isChecked = viewModel.isPreLiveMode
        preLiveSwitchView.setOnCheckedChangeListener { buttonView, isChecked ->
            viewModel.isPreLiveMode = isChecked
            requireContext().toast("pre live : ${if (isChecked) "ON" else "OFF"}")
        }

        rgTokenBtnView.setOnClickListener {
            val rgToken = viewModel.rgToken
            // If the token is null, only a toast is shown. Otherwise the token is copied first and
            // then shown in the toast.
            requireContext().toast(if (rgToken == null) "RgToken NULL!" else {
                clipboardManager.setPrimaryClip(ClipData.newPlainText("rg_token", rgToken))
                "Rg Token 클립보드에 저장!! $rgToken"
            })
        }

        accessTokenBtnView.setOnClickListener {
            MembershipManager.pinkfongId.fetchAccessTokenAsync(true) {
                // A screen left before the answer comes has no context, and shows nothing.
                val context = context ?: return@fetchAccessTokenAsync
                // Login is checked only after the fetch returns, so a logged-out user gets this
                // toast whatever the result was.
                if (!MembershipManager.pinkfongId.isLoggedIn()) {
                    context.toast("로그인이 안되어있어용")
                    return@fetchAccessTokenAsync
                }

                // A failed result is reported first, then an empty token. Only a successful,
                // non-empty token reaches the clipboard.
                context.toast(if (!it.isSuccess) {
                    "PID ERROR!!"
                } else if (it.accessToken.isEmpty()) {
                    "Access Token EMPTY!!"
                } else {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("access_token", it.accessToken))
                    "Access Token 클립보드에 저장!! ${it.accessToken}"
                })
            }
        }

        // The rows are set after the adapter and layout manager are attached.
        listAdapter.setItems(items)
    }
}

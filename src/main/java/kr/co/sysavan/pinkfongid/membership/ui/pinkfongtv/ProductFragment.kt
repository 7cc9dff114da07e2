/*
 * Shows a horizontal product list with notices, a header banner and links, and starts store
 * purchases from it. The view model is shared with the host activity. onCreate asks it to refresh
 * and builds the adapter once per fragment instance. onCreateView binds the views and pads the
 * back button away from a display cutout. onViewCreated attaches the list, the observers and the
 * click handlers. When the view model's purchase LiveData emits, the fragment builds a
 * market-specific PurchaseRequest and runs the purchase through a KidsLock dialog.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import kotlin.math.max
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.NavigationHeader
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.ui.FragmentAccessor
import kr.co.sysavan.pinkfongid.membership.ui.HiddenViewAccessible
import kr.co.sysavan.pinkfongid.membership.ui.ProductListAdapter
import kr.co.sysavan.pinkfongid.membership.ui.view.NoticeArea
import kr.co.sysavan.pinkfongid.membership.ui.view.handleHeaderClick
import kr.co.sysavan.pinkfongid.membership.ui.view.increaseTouchScale
import kr.co.sysavan.pinkfongid.membership.ui.view.onClickUrlWithKidsLock
import kr.co.sysavan.pinkfongid.membership.ui.view.setBannerImage
import kr.co.sysavan.pinkfongid.membership.util.toast
import kr.co.sysavan.sscore.SSCoreUtils
import kr.co.sysavan.sscore.support.ui.hasLeftTopCutoutHole

class ProductFragment: Fragment() {
    /**
     * Scoped to the activity, so this fragment and the activity read and write the same LiveData.
     */
    private val viewModel: ProductViewModelImpl by activityViewModels()
    private val hiddenAccessor = FragmentAccessor()

    private lateinit var glide: RequestManager
    private lateinit var productListAdapter: ProductListAdapter

    private lateinit var headerView: ImageView
    private lateinit var backView: ImageView
    private lateinit var hiddenAreaView: View
    private lateinit var tosBtnView: TextView
    private lateinit var restoreBtnView: TextView
    private lateinit var noticeView: NoticeArea
    private lateinit var productListView: RecyclerView
    private lateinit var pinkfongServiceTosView: TextView
    private lateinit var pinkfongtvTosView: TextView
    private lateinit var privacyTosView: TextView
    private lateinit var pinkfongStoreImgView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        glide = Glide.with(this)

        // Called in onCreate rather than onViewCreated, so a view recreation does not trigger
        // another refresh.
        viewModel.refreshPage()

        // The click handler reads the list's current value at click time. A null value counts as
        // empty, so a tap before loading shows the unavailable toast instead of purchasing.
        productListAdapter = ProductListAdapter { productItem ->
            // Purchase only once the product list has been loaded
            val productList = viewModel.productList.value ?: listOf()
            if (productList.isNotEmpty()) {
                viewModel.purchaseWithCheck(productItem, productList)
            } else {
                toast(requireContext(), R.string.membership_item_unavailable)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_product_for_ptv, container, false)

        headerView = view.findViewById(R.id.header)
        backView = view.findViewById(R.id.back)
        productListView = view.findViewById(R.id.product_list)
        noticeView = view.findViewById(R.id.notices_area)
        tosBtnView = view.findViewById(R.id.tos_btn)
        restoreBtnView = view.findViewById(R.id.restore_btn)
        hiddenAreaView = view.findViewById(R.id.hidden_area)
        pinkfongServiceTosView = view.findViewById(R.id.pinkfong_service_tos)
        pinkfongtvTosView = view.findViewById(R.id.pinkfongtv_tos)
        privacyTosView = view.findViewById(R.id.privacy_tos)
        pinkfongStoreImgView = view.findViewById(R.id.pinkfong_store_img)

        backView.increaseTouchScale(SSCoreUtils.dpToPx(24f))

        // left slope cutout 대응
        val backWrap = view.findViewById<View>(R.id.back_wrap)
        // Padding is changed only when the insets report a cutout. Without one, the view keeps its
        // existing padding.
        ViewCompat.setOnApplyWindowInsetsListener(backWrap) { v, insets ->
            val cutout = insets.displayCutout

            if (cutout != null) {
                val safeInsetLeft =
                    if (cutout.hasLeftTopCutoutHole(view.context)) cutout.safeInsetLeft else 0

                // With safeInsetLeft 80 and leftMargin 16, this gives max(64, 16) = 64. Without a
                // left-top hole, safeInsetLeft is 0, giving max(-16, 16) = 16, so the padding
                // never drops below the margin.
                val paddingLeft =
                    max(safeInsetLeft - ((v.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0), (v.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0)

                // 패딩 추가하여 cutout과의 공간 확보
                v.setPadding(
                    paddingLeft,
                    v.paddingTop,
                    v.paddingRight,
                    v.paddingBottom
                )
            }

            // The insets are returned unchanged rather than consumed.
            insets
        }

        return view
    }

    /**
     * All observers use viewLifecycleOwner, so they detach when the view is destroyed and are
     * attached again when it is recreated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        observeLiveData()
        setClickListeners()
    }

    private fun initView() = with(productListView) {
        adapter = productListAdapter
        // The product list scrolls horizontally.
        layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
    }

    private fun setClickListeners() {
        backView.setOnClickListener {
            requireActivity().finish()
        }

        hiddenAreaView.setOnClickListener {
            // The hidden view opens only when attemptAccess returns true and the host activity
            // implements HiddenViewAccessible. Otherwise the tap does nothing.
            if (hiddenAccessor.attemptAccess()) {
                (requireActivity() as? HiddenViewAccessible)?.showHiddenView()
            }
        }

        // Hands the restore action to the view model's sync.
        restoreBtnView.setOnClickListener {
            // 복원 버튼 눌렀을때
            viewModel.sync()
        }

        //공지사항
        tosBtnView.onClickUrlWithKidsLock(R.string.pinkfongtv_notice_url)
        pinkfongServiceTosView.onClickUrlWithKidsLock(R.string.pinkfong_total_service_tos_url)
        pinkfongtvTosView.onClickUrlWithKidsLock(R.string.pinkfongtv_tos_url)
        privacyTosView.onClickUrlWithKidsLock(R.string.privacy_tos_url)
        pinkfongStoreImgView.onClickUrlWithKidsLock(R.string.pinkfong_store_url)

        headerView.setOnClickListener {
            // Taps are ignored until a banner value has been loaded.
            val banner = viewModel.banner.value ?: return@setOnClickListener
            requireActivity().handleHeaderClick(banner)
        }
    }

    private fun observeLiveData() {
        viewModel.purchase.observe(viewLifecycleOwner) { ptvPurchase ->
            val request: PurchaseRequest? = when (Market.current) {
                Market.GOOGLE_PLAY ->PurchaseRequest.Google.create(requireActivity(), ptvPurchase)
                Market.AMAZON -> PurchaseRequest.Amazon.create(ptvPurchase)
                else -> throw NotImplementedError()
            }

            // If the factory returns null, the user gets an error toast and no KidsLock dialog is
            // shown.
            if (request == null) {
                toast(requireContext(), R.string.membership_unknown_error)
                return@observe
            }

            // The purchase call is passed to KidsLock as its callback, so viewModel.purchase runs
            // only if KidsLock invokes it.
            KidsLock(requireActivity(), {
                viewModel.purchase(request)
            }).show()
        }

        // line up of products
        viewModel.productList.observe(viewLifecycleOwner) {
            // Each emission replaces the adapter's product set with the new list.
            productListAdapter.setProducts(products = it)
        }

        // header or ads
        viewModel.banner.observe(viewLifecycleOwner) {
            // Only a NavigationHeader changes the header image. Other banner types leave the
            // previous image in place, but header taps still pass them to handleHeaderClick.
            when (it) {
                is NavigationHeader -> {
                    headerView.setBannerImage(url = it.imageUrl)
                }
                else -> {}
            }
        }

        // notices
        viewModel.noticeList.observe(viewLifecycleOwner) {
            // Each emission replaces the notices shown in the notice area.
            noticeView.setNotices(it)
        }
    }

    companion object {
        /**
         * Takes no arguments, so the fragment gets all its data from the shared view model.
         */
        fun createInstance(): ProductFragment {
            return ProductFragment()
        }
    }
}

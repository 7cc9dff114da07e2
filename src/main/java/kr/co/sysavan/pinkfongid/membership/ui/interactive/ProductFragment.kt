/*
 * Shows a product purchase screen with a horizontal product list, a banner header, notices, a
 * restore button and terms links, all driven by a view model shared with the host activity.
 * onCreate asks the view model to refresh and builds the list adapter. onCreateView binds the
 * views and pads the back button around a display cutout. onViewCreated then attaches the adapter,
 * the observers and the click listeners. Tapping a product hands it to the view model for a
 * checked purchase, and when the view model publishes a purchase item, the fragment builds a
 * market-specific request and runs it only after the KidsLock dialog passes.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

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

class ProductFragment : Fragment() {
    companion object {
        fun createInstance(): ProductFragment {
            return ProductFragment()
        }
    }

    /**
     * Scoped to the host activity through activityViewModels, so its state outlives this
     * fragment's view and is shared with anything else in the same activity.
     */
    private val viewModel: ProductViewModelImpl by activityViewModels()
    /**
     * Tracks taps on the hidden area, and the activity is asked to show its hidden view only when
     * attemptAccess returns true.
     */
    private val hiddenAccessor = FragmentAccessor()
    private lateinit var backView: ImageView
    private lateinit var headerView: ImageView
    private lateinit var productListView: RecyclerView
    private lateinit var noticesView: NoticeArea
    private lateinit var hiddenAreaView: View
    private lateinit var restoreBtnView: TextView
    private lateinit var pinkfongServiceTosView: TextView
    private lateinit var pinkfongAppTosView: TextView
    private lateinit var privacyTosView: TextView

    private lateinit var productListAdapter: ProductListAdapter

    private lateinit var glide: RequestManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        glide = Glide.with(this)
        // Runs once per fragment creation rather than per view creation, so a recreated view
        // reuses the data already loaded.
        viewModel.refreshPage()
        // Built before any view exists, so it survives view recreation. The click handler reads
        // the product list at click time and shows the unavailable toast instead of purchasing
        // when that list is null or empty.
        productListAdapter = ProductListAdapter { productItem ->
            viewModel.productList.value.let { productList ->
                if (productList.isNullOrEmpty()) {
                    requireContext().toast(R.string.membership_item_unavailable)
                } else {
                    viewModel.purchaseWithCheck(productItem, productList)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_product_for_interactive, container, false).also {
            headerView = it.findViewById(R.id.header)
            backView = it.findViewById(R.id.back)
            productListView = it.findViewById(R.id.product_list)
            noticesView = it.findViewById(R.id.notices_area)
            hiddenAreaView = it.findViewById(R.id.hidden_area)
            restoreBtnView = it.findViewById(R.id.restore_btn)
            pinkfongServiceTosView = it.findViewById(R.id.pinkfong_service_tos)
            pinkfongAppTosView = it.findViewById(R.id.pinkfong_app_tos)
            privacyTosView = it.findViewById(R.id.privacy_tos)

            // Widens the back button's touch area by 24 dp, converted to pixels.
            backView.increaseTouchScale(SSCoreUtils.dpToPx(24f))

            // Left padding becomes the cutout's safe left inset minus the view's left margin, but
            // never less than that margin. For example, an inset of 80 and a margin of 16 give a
            // padding of 64, while an inset of 10 gives -6, which is raised to 16. Without a
            // top-left cutout hole the inset is 0, so the padding equals the margin.
            ViewCompat.setOnApplyWindowInsetsListener(it.findViewById(R.id.back_wrap)) { view, insets ->
                val displayCutout = insets.displayCutout

                // With no cutout, the padding is left as it is.
                if (displayCutout != null) {
                    val leftInset = if (displayCutout.hasLeftTopCutoutHole(it.context)) {
                        displayCutout.safeInsetLeft
                    } else {
                        0
                    }
                    val adjustedLeft = leftInset - ((view.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0)
                    view.setPadding(
                        adjustedLeft.coerceAtLeast((view.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0),
                        view.paddingTop,
                        view.paddingRight,
                        view.paddingBottom
                    )
                }
                // The insets are returned unchanged, so child views still receive them.
                insets
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        observeLiveData()
        setClickListeners()
    }

    private fun initView() {
        productListView.adapter = productListAdapter
        // Products scroll sideways, in the non-reversed order.
        productListView.layoutManager = LinearLayoutManager(productListView.context, RecyclerView.HORIZONTAL, false)
    }

    private fun setClickListeners() {
        backView.setOnClickListener {
            // Finishes the whole activity rather than popping this fragment.
            requireActivity().finish()
        }

        hiddenAreaView.setOnClickListener {
            if (hiddenAccessor.attemptAccess()) {
                (requireActivity() as? HiddenViewAccessible)?.showHiddenView()
            }
        }
        restoreBtnView.setOnClickListener {
            viewModel.sync()
        }
        pinkfongServiceTosView.onClickUrlWithKidsLock(R.string.pinkfong_total_service_tos_url)
        pinkfongAppTosView.onClickUrlWithKidsLock(R.string.interactive_app_tos_url)
        privacyTosView.onClickUrlWithKidsLock(R.string.privacy_tos_url)

        headerView.setOnClickListener {
            // Header taps do nothing until the banner has a value.
            viewModel.banner.value?.apply {
                requireActivity().handleHeaderClick(this)
            }
        }
    }

    private fun observeLiveData() {
        // Every observer is tied to viewLifecycleOwner, so it detaches when the view is destroyed
        // and is added again on the next onViewCreated.
        viewModel.purchase.observe(viewLifecycleOwner) {
            // Google Play requests need the activity, while Amazon requests are built from the
            // item alone.
            val purchaseRequest: PurchaseRequest? = when (Market.current) {
                Market.GOOGLE_PLAY -> PurchaseRequest.Google.create(requireActivity(), it)
                Market.AMAZON -> PurchaseRequest.Amazon.create(it)
                else -> TODO()
            }
            // A null request means the item could not be turned into a purchase, so the user gets
            // the unknown-error toast.
            if (purchaseRequest == null) {
                requireContext().toast(R.string.membership_unknown_error)
            } else {
                // The purchase runs only from the KidsLock callback, so nothing is bought until
                // the lock is passed.
                KidsLock(requireActivity(), { viewModel.purchase(purchaseRequest) }).show()
            }
        }
        viewModel.productList.observe(viewLifecycleOwner) { productList ->
            productListAdapter.setProducts(productList)
        }
        viewModel.banner.observe(viewLifecycleOwner) {
            // Only NavigationHeader banners change the header image, and other banner types leave
            // it untouched.
            if (it is NavigationHeader) {
                headerView.setBannerImage(it.imageUrl)
            }
        }
        viewModel.noticeList.observe(viewLifecycleOwner) { noticeList ->
            noticesView.setNotices(noticeList)
        }
    }
}

/*
 * Hosts the interactive membership page. The activity supplies a cached view model factory, shows
 * the shared progress flag, adds the product fragment once and reloads the page whenever the back
 * stack lands on that fragment. The view model's outcomes reach the user through the LiveData
 * helper. Activity results and saved state go through ActivityResultDelegate, a lateinit that
 * onCreate must set before onSaveInstanceState or onActivityResult uses it.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.injection.Injector
import kr.co.sysavan.pinkfongid.membership.ui.BaseProductActivity
import kr.co.sysavan.pinkfongid.membership.ui.HiddenViewAccessible
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductCaseHandlerImpl
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModelFactory
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityLiveDataDelegate
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityResultDelegate
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityResultHelperImpl
import kr.co.sysavan.pinkfongid.membership.ui.delegate.MembershipActivityLiveDataHelperImpl

/**
 * The interactive membership page: hosts ProductFragment in R.id.frame and swaps in HiddenFragment
 * on request. Same shape as the pinkfongtv page.
 */
class ProductActivity : BaseProductActivity(), HiddenViewAccessible {
    override val layoutId: Int = R.layout.activity_product

    private lateinit var progressBar: ProgressBar
    /**
     * Created lazily through getDefaultViewModelProviderFactory on first use.
     */
    private val viewModel by viewModels<ProductViewModelImpl>()

    private lateinit var activityResultDelegate: ActivityResultDelegate

    /**
     * Null until the first factory request, then reused for this activity instance.
     */
    private var viewModelFactory: ProductViewModelFactory? = null

    /**
     * Cached, so this activity and the fragments' activityViewModels get the same factory.
     */
    override fun getDefaultViewModelProviderFactory(): ViewModelProvider.Factory {
        return viewModelFactory ?: ProductViewModelFactory(
            Injector.provideProductUseCase(applicationContext),
            ProductCaseHandlerImpl()
        ).also { viewModelFactory = it }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The base class sets the content view here, so the views below can be found.
        super.onCreate(savedInstanceState)

        bindViews()
        // Runs after bindViews because the observer writes to progressBar, which must already be
        // set.
        bindObservers()
        initFragment()

        ActivityLiveDataDelegate(MembershipActivityLiveDataHelperImpl(this, viewModel)).apply {
            observeMessage()
            observeResMessage()
            observeRestoreError()
            observeRetry()
            observeError()
            observePurchasableDialog()
            observeUnPurchasableDialog()
        }

        // Receives savedInstanceState here and writes to outState in onSaveInstanceState, so the
        // two calls pair up across recreation.
        activityResultDelegate = ActivityResultDelegate(ActivityResultHelperImpl(viewModel)).apply {
            init(this@ProductActivity, savedInstanceState)
        }
    }

    private fun bindViews() {
        progressBar = findViewById(R.id.progress)
    }

    private fun bindObservers() {
        // GONE, not INVISIBLE, so the hidden bar takes no layout space.
        viewModel.progress.observe(this) { isProgress ->
            progressBar.visibility = when (isProgress) {
                true -> View.VISIBLE
                false -> View.GONE
            }
        }
    }

    private fun initFragment() {
        // Reload the product page when the back stack returns to the product fragment
        supportFragmentManager.addOnBackStackChangedListener {
            val fragment = supportFragmentManager.findFragmentByTag("product_fragment")
            if (fragment is ProductFragment) {
                viewModel.refreshPage()
            }
        }

        // A recreated activity gets the restored fragment back, so it is added only once.
        if (supportFragmentManager.findFragmentByTag("product_fragment") == null) supportFragmentManager.beginTransaction()
            .add(R.id.frame, ProductFragment.createInstance(), "product_fragment")
            .commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        activityResultDelegate.saveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // super runs first so the fragments get the result before the delegate handles it.
        super.onActivityResult(requestCode, resultCode, data)
        activityResultDelegate.performActivityResult(this, requestCode, resultCode, data)
    }

    override fun showHiddenView() {
        // The transaction is added to the back stack, so Back brings the product fragment back,
        // and the back stack listener then reloads the page.
        supportFragmentManager.beginTransaction()
            .replace(R.id.frame, HiddenFragment.createInstance(), "hidden_fragment")
            .addToBackStack(null)
            .commit()
    }
}

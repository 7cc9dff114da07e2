/*
 * Runs the example end to end: MembershipServer starts, its baseUrl goes to HostActivity, and the
 * intent HostActivity starts is used to build ProductActivity, so the host must be set up first.
 * The test then waits for the product list to lay out rows. It prints each row's title, price and
 * period, the notice texts and the banner's link. Last, it runs MembershipManager.sync and prints
 * its result and the owned vSKUs.
 */
package example

import android.content.Intent
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity
import kr.co.sysavan.pinkfongid.membership.ui.view.NoticeArea
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.MembershipServer

/**
 * Runs the host example under Robolectric: starts the membership server stand-in, lets
 * HostActivity open the membership page, prints what the page shows, then syncs.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleMain {
    /**
     * Drains the main looper and sleeps 5 ms between checks until condition holds; after 10 000 ms
     * the final check throws IllegalStateException("timed out").
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        check(condition()) { "timed out" }
    }

    @Test
    fun run() {
        val server = MembershipServer().start()
        val hostIntent = Intent(RuntimeEnvironment.getApplication(), HostActivity::class.java)
            .putExtra(HostActivity.EXTRA_SERVER_URL, server.baseUrl)
        val host = Robolectric.buildActivity(HostActivity::class.java, hostIntent).setup().get()

        val pageIntent = shadowOf(host).nextStartedActivity
        val page = Robolectric.buildActivity(ProductActivity::class.java, pageIntent).setup().visible().get()
        val list = page.findViewById<RecyclerView>(R.id.product_list)
        // Rows exist only once the adapter has items and a layout pass has run, so both are
        // awaited.
        idleUntil { (list.adapter?.itemCount ?: 0) > 0 && list.childCount > 0 }
        println("Membership page products:")
        // childCount counts laid-out rows only, so items off screen are not printed.
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            fun text(id: Int) = row.findViewById<TextView>(id).text
            println("  ${text(R.id.title)}  ${text(R.id.price)} / ${text(R.id.period)}")
        }
        val notices = page.findViewById<NoticeArea>(R.id.notices_area)
        // Any child of NoticeArea that is not a TextView makes this cast throw.
        println("Notices: " + (0 until notices.childCount).map { (notices.getChildAt(it) as TextView).text })
        page.findViewById<ImageView>(R.id.header).performClick()
        println("Banner opens: ${shadowOf(page).nextStartedActivity?.data}")

        var synced: Any? = null
        MembershipManager.sync(SyncParams { synced = it })
        idleUntil { synced != null }
        println("Sync: $synced")
        println("Owned vSKUs: ${MembershipManager.getOwnedVSKUs()}")
        server.stop()
    }
}

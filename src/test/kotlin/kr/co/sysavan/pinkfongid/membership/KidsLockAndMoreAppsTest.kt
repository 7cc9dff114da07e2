/*
 * Robolectric tests for MembershipManager's kids-lock dialog and its more-apps dialog, driven by
 * clicking buttons of the latest android.app.AlertDialog and idling the main looper so the click
 * handlers run. showKidsLock must report success only for a right answer. showMoreApps and
 * showMoreAppsEx must call the close callback on the negative button and open ProductActivity on
 * the positive one, either for a result with the given request code or through a MembershipPage
 * launcher. Each test starts from TestSupport.initMembership.
 */
package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import kr.co.sysavan.pinkfongid.membership.TestSupport.answerKidsLock
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class KidsLockAndMoreAppsTest {

    /** A host that creates the launcher as a field, before it is started. */
    class Host : AppCompatActivity() {
        /**
         * The result callback does nothing; these tests only check which activity gets started.
         */
        val page = MembershipActivityResultLauncher.MembershipPage(this) {}
    }

    private lateinit var activity: Activity

    @Before
    fun setUp() {
        TestSupport.initMembership()
        // A plain Activity makes showMoreApps start the page for a result, which the shadow
        // records with its request code.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Presses a button of the latest android.app.AlertDialog (kids lock or more apps). */
    private fun press(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        // Idling runs the work posted by the click, such as dismissal and the next dialog, before
        // the caller looks again.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showKidsLockReportsPassedAsSuccessAndWrongOrCancelledAsFailure() {
        val results = mutableListOf<Boolean>()
        // Every attempt appends one value, so the list keeps the order of the attempts.
        val show = { MembershipManager.showKidsLock(activity, onSuccess = { results += true }, onFailure = { results += false }) }
        show()
        answerKidsLock(right = true)
        show()
        answerKidsLock(right = false)
        show()
        // The negative button counts as a failure, just like a wrong answer.
        press(AlertDialog.BUTTON_NEGATIVE)
        show()
        // Cancelling stands for dismissing the dialog without any button; its listener is posted,
        // so the looper is idled before the results are checked.
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        // Only the first of the four attempts, the right answer, is a success.
        assertEquals(listOf(true, false, false, false), results)
    }

    @Test
    fun showMoreAppsClosesOrOpensThePageForResultPastTheKidsLock() {
        var closed = false
        // Request code 77 comes back on the started intent in the second half of this test.
        MembershipManager.showMoreApps(activity, startMembershipPageReqCode = 77) { closed = true }
        press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(closed)

        MembershipManager.showMoreApps(activity, startMembershipPageReqCode = 77)
        press(AlertDialog.BUTTON_POSITIVE)
        answerKidsLock(right = true)
        // Throws if nothing was started, so this also proves the kids lock let the page through.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ProductActivity::class.java.name, started.intent.component!!.className)
        assertEquals(77, started.requestCode)
    }

    @Test
    fun showMoreAppsExLaunchesThePageThroughTheLauncher() {
        // Host must go through setup so the launcher created with it is in place before it is
        // used.
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        var closed = false
        MembershipManager.showMoreAppsEx(host, host.page) { closed = true }
        press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(closed)

        MembershipManager.showMoreAppsEx(host, host.page)
        press(AlertDialog.BUTTON_POSITIVE)
        answerKidsLock(right = true)
        // The launcher path records a plain started activity, not one started for a result.
        assertEquals(ProductActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)

        // Without the kids lock, the action launches the page at once.
        MembershipManager.showMoreAppsEx(host, host.page, useKidsLock = false)
        // Kept so the check below can tell whether pressing the button raised a kids-lock dialog.
        val moreApps = ShadowAlertDialog.getLatestAlertDialog()
        press(AlertDialog.BUTTON_POSITIVE)
        // The latest dialog is still the more-apps one, so no kids lock appeared between the press
        // and the launch.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === moreApps)
        assertEquals(ProductActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }
}

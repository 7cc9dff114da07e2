package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.android.billingclient.api.BillingStore
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.SignInActivity
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.MembershipServer

/**
 * One membership server stand-in for the test JVM, and a clean library, store and sign-in for
 * each test: Robolectric gives every test a new application, so MembershipManager starts over.
 */
object TestSupport {
    val server: MembershipServer by lazy { MembershipServer().start() }

    fun initMembership(productServer: Config.Server = Config.Server.Pinkfongtv(server.baseUrl, isTest = false)) {
        server.reset()
        BillingStore.reset()
        PinkfongID.logout()
        MembershipManager::class.java.getDeclaredField("initializer").apply { isAccessible = true }.set(MembershipManager, null)
        MembershipManager.init(RuntimeEnvironment.getApplication(), Config(productServer))
    }

    fun interactiveServer() = Config.Server.Interactive(server.baseUrl)

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun signIn(account: String) {
        PinkfongID.LoginResult.fromOnActivityResult(Activity.RESULT_OK, Intent().putExtra(SignInActivity.EXTRA_ACCOUNT, account))
    }

    /** Answers the kids lock that is showing, rightly or wrongly. */
    fun answerKidsLock(right: Boolean = true) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val (a, b) = Regex("(\\d+) \\+ (\\d+)").find(shadowOf(dialog).message)!!.destructured
        val sum = a.toInt() + b.toInt() + if (right) 0 else 1
        (shadowOf(dialog).view as EditText).setText("$sum")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

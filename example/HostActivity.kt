package example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager

/**
 * The host app's part: it sets the library up with the membership server's address and opens the
 * membership page.
 */
class HostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val serverUrl = intent.getStringExtra(EXTRA_SERVER_URL)!!
        MembershipManager.init(this, Config(Config.Server.Pinkfongtv(serverUrl)))
        MembershipManager.startMembershipPage(this)
    }

    companion object {
        const val EXTRA_SERVER_URL = "server_url"
    }
}

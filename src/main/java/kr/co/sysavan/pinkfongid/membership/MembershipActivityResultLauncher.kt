package kr.co.sysavan.pinkfongid.membership

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts

object MembershipActivityResultLauncher {

    /**
     * Create it before the activity is started (a field initializer or onCreate), because it
     * registers for an activity result. The page's result goes to onResult.
     */
    class MembershipPage(private val activity: ComponentActivity, onResult: (ActivityResult) -> Unit) {

        private val launcher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onResult(it)
        }

        fun launchMembershipPage(bundle: Bundle?) {
            launcher.launch(MembershipManager.getMembershipPageIntent(activity, bundle))
        }
    }
}

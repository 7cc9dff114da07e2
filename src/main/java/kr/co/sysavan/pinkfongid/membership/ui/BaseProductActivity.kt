package kr.co.sysavan.pinkfongid.membership.ui

import android.content.pm.ActivityInfo
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Sets the content view from layoutId, so subclasses can find their views right after
 * super.onCreate. The orientation follows the "screen_orientation" extra (true: portrait) when
 * the caller sent one.
 */
abstract class BaseProductActivity : AppCompatActivity() {
    abstract val layoutId: Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent.hasExtra(SCREEN_ORIENTATION)) {
            requestedOrientation = if (intent.getBooleanExtra(SCREEN_ORIENTATION, true)) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }
        setContentView(layoutId)
    }

    companion object {
        private const val SCREEN_ORIENTATION = "screen_orientation"
    }
}

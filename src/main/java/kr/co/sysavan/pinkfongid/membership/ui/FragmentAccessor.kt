package kr.co.sysavan.pinkfongid.membership.ui

import android.os.SystemClock

/**
 * Counts quick taps: the 5th tap, each within 1 s of the previous one, grants access and the count
 * starts over. A slower tap counts as the first again.
 */
class FragmentAccessor {
    private var tapCount = 0
    private var lastTapTime = 0L

    fun attemptAccess(): Boolean {
        val now = SystemClock.elapsedRealtime()
        tapCount = if (tapCount > 0 && now - lastTapTime <= TAP_INTERVAL_MS) tapCount + 1 else 1
        lastTapTime = now

        if (tapCount < TAP_COUNT) return false
        tapCount = 0
        return true
    }

    companion object {
        private const val TAP_COUNT = 5
        private const val TAP_INTERVAL_MS = 1000L
    }
}

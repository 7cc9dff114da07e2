/*
 * Converts density-independent pixels to pixels with the system display density.
 */
package kr.co.sysavan.sscore

import android.content.res.Resources

object SSCoreUtils {
    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.625 gives 26.25
     * + 0.5 = 26.75, which becomes 26.
     */
    @JvmStatic
    fun dpToPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}

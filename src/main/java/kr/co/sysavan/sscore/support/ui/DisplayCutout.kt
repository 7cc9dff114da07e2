package kr.co.sysavan.sscore.support.ui

import android.content.Context
import androidx.core.view.DisplayCutoutCompat

/**
 * True when a cutout lies in the top-left corner, i.e. within the left half of the top edge.
 */
fun DisplayCutoutCompat.hasLeftTopCutoutHole(context: Context): Boolean {
    val halfWidth = context.resources.displayMetrics.widthPixels / 2
    return boundingRects.any { it.top == 0 && it.left < halfWidth }
}

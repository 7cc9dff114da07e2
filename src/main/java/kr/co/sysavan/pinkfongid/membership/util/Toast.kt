/*
 * Shows a short-length toast from either a literal message or a string resource, and reads a
 * string resource through a given context.
 */
package kr.co.sysavan.pinkfongid.membership.util

import android.content.Context
import android.widget.Toast

fun toast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

fun toast(context: Context, resId: Int) {
    Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
}

fun getString(context: Context, resId: Int): String = context.getString(resId)

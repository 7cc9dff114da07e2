/*
 * Gives any Context the short-toast helpers, passing the receiver itself as the context.
 */
package kr.co.sysavan.pinkfongid.membership.util

import android.content.Context

fun Context.toast(message: String) = toast(this, message)

fun Context.toast(resId: Int) = toast(this, resId)

package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.view.TouchDelegate
import android.view.View
import android.widget.ImageView

import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide

import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.membership.data.NavigationHeader

fun FragmentActivity.handleHeaderClick(banner: NavigationHeader) {
    openUrl(banner.linkUrl)
}

/**
 * Enlarges this view's touch area by px on each side, through a TouchDelegate on its parent. Posted
 * to the parent so the hit rect is read after layout.
 */
fun View.increaseTouchScale(px: Int) {
    val parentView = parent as? View ?: return
    parentView.post {
        val rect = Rect()
        getHitRect(rect)
        rect.inset(-px, -px)
        parentView.touchDelegate = TouchDelegate(rect, this)
    }
}

/**
 * A tap opens the url only after the kids lock is passed.
 */
fun View.onClickUrlWithKidsLock(@StringRes urlRes: Int) {
    onClickUrlWithKidsLock(context.getString(urlRes))
}

internal fun View.onClickUrlWithKidsLock(url: String) {
    setOnClickListener {
        KidsLock(context, onSuccess = { context.openUrl(url) }).show()
    }
}

fun ImageView.setBannerImage(url: String) {
    Glide.with(this).load(url).into(this)
}

private fun Context.openUrl(url: String) {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

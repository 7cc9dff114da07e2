package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

import kr.co.sysavan.pinkfongid.membership.data.Notice

/**
 * A vertical list of notice titles; tapping one opens its url behind the kids lock.
 */
class NoticeArea(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
    }

    /**
     * Replaces the shown notices; null shows none.
     */
    fun setNotices(notices: List<Notice>?) {
        removeAllViews()
        notices?.forEach { notice ->
            addView(TextView(context).apply {
                text = notice.title
                onClickUrlWithKidsLock(notice.url)
            })
        }
    }
}

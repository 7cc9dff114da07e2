package kr.co.sysavan.pinkfongid.membership.ui

/**
 * Implemented by an activity that can show the hidden (test) screen.
 */
interface HiddenViewAccessible {
    fun showHiddenView()
}

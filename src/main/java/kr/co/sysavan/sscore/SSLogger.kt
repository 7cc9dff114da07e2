/*
 * Writes debug lines through android.util.Log under a fixed tag; instances come only from
 * getLogger.
 */
package kr.co.sysavan.sscore

import android.util.Log

class SSLogger private constructor(private val tag: String) {
    fun debug(message: String) {
        Log.d(tag, message)
    }

    companion object {
        @JvmStatic
        fun getLogger(name: String): SSLogger = SSLogger(name)
    }
}

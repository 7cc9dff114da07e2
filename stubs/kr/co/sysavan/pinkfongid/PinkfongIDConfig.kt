// Stand-in for the sign-in library's configuration (kr.co.sysavan.pinkfongid.PinkfongIDConfig).
package kr.co.sysavan.pinkfongid

import android.content.Context

class PinkfongIDConfig private constructor(val context: Context, val isTest: Boolean) {

    companion object {
        @JvmStatic
        fun createInstance(context: Context) = PinkfongIDConfig(context.applicationContext, isTest = false)

        @JvmStatic
        fun createInstanceForTest(context: Context) = PinkfongIDConfig(context.applicationContext, isTest = true)
    }
}

// Stand-in for the sign-in library's sign-in screen: the user types an account name.
// Sign in returns RESULT_OK with the name in EXTRA_ACCOUNT; back returns RESULT_CANCELED.
package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

class SignInActivity : Activity() {

    companion object {
        const val EXTRA_ACCOUNT = "account"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val nameView = EditText(this).apply { hint = "Account" }
        val signInView = Button(this).apply {
            text = "Sign in"
            setOnClickListener {
                setResult(RESULT_OK, Intent().putExtra(EXTRA_ACCOUNT, nameView.text.toString()))
                finish()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(nameView)
            addView(signInView)
        })
    }
}

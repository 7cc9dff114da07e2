// Stand-in for the kids lock library (kr.co.sysavan.kidslock.KidsLock): a dialog asking a sum
// that a parent answers. Each show() calls exactly one of the callbacks.
package kr.co.sysavan.kidslock

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.widget.EditText
import kotlin.random.Random

class KidsLock(
    private val context: Context,
    private val onSuccess: (() -> Unit)?,
    private val onFailure: (() -> Unit)? = null
) {

    fun show() {
        val a = Random.nextInt(10, 50)
        val b = Random.nextInt(10, 50)
        val answerView = EditText(context).apply { inputType = InputType.TYPE_CLASS_NUMBER }
        AlertDialog.Builder(context)
            .setMessage("Ask a grown-up: $a + $b = ?")
            .setView(answerView)
            .setPositiveButton("OK") { _, _ ->
                if (answerView.text.toString().trim().toIntOrNull() == a + b) onSuccess?.invoke() else onFailure?.invoke()
            }
            .setNegativeButton("Cancel") { _, _ -> onFailure?.invoke() }
            .setOnCancelListener { onFailure?.invoke() }
            .show()
    }
}

// Stand-in for Anko (org.jetbrains.anko), which no registry serves: only the members that the app calls.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Runs the tasks of doAsync one after another, off the main thread. */
val ankoExecutor: ExecutorService = Executors.newSingleThreadExecutor()

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/** Runs [task] in the background; a failure there is printed and does not end the app. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<*> {
    val context = AnkoAsyncContext(WeakReference(this))
    return ankoExecutor.submit(Runnable {
        try {
            context.task()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    })
}

/** Runs [f] on the main thread with the receiver, unless it is gone. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    // Always posts, even from the main thread, where Anko runs f at once.
    Handler(Looper.getMainLooper()).post { f(ref) }
    return true
}

open class AlertBuilder<out D : DialogInterface>(context: Context) {
    val builder = AlertDialog.Builder(context)

    fun positiveButton(text: String, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(text: String, onClicked: (DialogInterface) -> Unit) {
        builder.setNegativeButton(text) { dialog, _ -> onClicked(dialog) }
    }

    @Suppress("UNCHECKED_CAST")
    fun show(): D = builder.show() as D
}

fun Context.alert(
    message: CharSequence,
    title: CharSequence? = null,
    init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> = AlertBuilder<DialogInterface>(this).apply {
    builder.setMessage(message).setTitle(title)
    init?.invoke(this)
}

package com.fenravia.ang

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import com.fenravia.ang.ui.MainActivity
import org.jetbrains.anko.ankoExecutor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * port is a string, which importoneConfig accepts because getInt converts numeric strings.
 */
const val SERVER_JSON = """{"ps":"大阪","add":"osaka.example","port":"443","id":"5783a3e7-e373-51cd-8642-c83782b807c5"}"""

/** Waits for the app's background work, then runs what it posted to the main thread. */
fun sync() {
    // The executor has one thread, so once this empty task finishes, everything queued before it
    // has finished too.
    ankoExecutor.submit {}.get()
    // Runs what those tasks posted to the main thread.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Starts the app as the launcher does and lets its start-up work finish. */
fun launch(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // Takes the launcher activity from the manifest; setup runs it through create, start and
    // resume.
    val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
    sync()
    return activity as MainActivity
}

/** The dialog on top: its title, message and the texts of its buttons. */
fun topDialog(): List<String?> {
    // Gives an empty list when no dialog has been shown yet.
    val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog() ?: return emptyList()
    // Buttons the app did not set stay hidden and are left out.
    val buttons = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
        .map { dialog.getButton(it) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
    return listOf(shadowOf(dialog).title?.toString(), shadowOf(dialog).message?.toString()) + buttons
}

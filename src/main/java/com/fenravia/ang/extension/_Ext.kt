/*
 * Builds alert dialogs and reads the default shared preferences. alert() sets the message and
 * title, then runs the optional init block, and returns the builder without showing it.
 * defaultDPreference makes a new DPreference on every access.
 */
package com.fenravia.ang.extension

import android.content.Context
import android.content.DialogInterface
import android.preference.PreferenceManager
import org.jetbrains.anko.AlertBuilder

class KAlertDialogBuilder(context: Context) : AlertBuilder<DialogInterface>(context) {
    fun neutralButton(text: String, onClicked: (DialogInterface) -> Unit) {
        // The click listener's button index is dropped, so the callback gets only the dialog.
        builder.setNeutralButton(text) { dialog, _ -> onClicked(dialog) }
    }
}

fun alert(
    context: Context,
    message: CharSequence,
    title: CharSequence,
    init: (KAlertDialogBuilder.() -> Unit)? = null
) = KAlertDialogBuilder(context).apply {
    builder.setMessage(message).setTitle(title)
    init?.invoke(this)
}

/** The app's default shared preferences. */
class DPreference(context: Context) {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Falls back to defaultValue also when getString yields null, so the result is never null.
     */
    fun getPrefString(key: String, defaultValue: String) = prefs.getString(key, defaultValue) ?: defaultValue
}

val Context.defaultDPreference get() = DPreference(this)

/*
 * Sets up the buttons of the notice dialog that MainActivityOnCreateUi shows: the positive button
 * opens app rating through the task's activity, and the negative one only closes the dialog.
 */
package com.fenravia.ang.ui

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

class MainActivityOnCreateAlert(private val ui: MainActivityOnCreateUi): (AlertBuilder<out DialogInterface>) -> Unit{
    override fun invoke(it: AlertBuilder<out DialogInterface>) {
        it.positiveButton("去好评") { ui.task.activity.openAppRating(ui.task.activity) }
        it.negativeButton("朕已阅") {  }
    }
}

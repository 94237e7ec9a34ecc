/*
 * Sets up the update dialog's buttons: the positive one opens app rating, and the negative one
 * only closes the dialog.
 */
package com.fenravia.ang.ui

import com.fenravia.ang.extension.KAlertDialogBuilder

class MainActivityUpdateDialog(private val activity: MainActivity):(KAlertDialogBuilder) -> Unit{
    override fun invoke(it: KAlertDialogBuilder) {
        it.positiveButton("去升级，顺便给阿福打分") { activity.openAppRating(activity)  }
        it.negativeButton("残忍拒绝") {}
    }
}

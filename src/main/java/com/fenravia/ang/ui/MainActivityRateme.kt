/*
 * Sets up the rate-me dialog with three choices: open app rating, open telegram through the
 * activity, or cancel with no action.
 */
package com.fenravia.ang.ui

import com.fenravia.ang.extension.KAlertDialogBuilder

class MainActivityRateme(private val activity: MainActivity):(KAlertDialogBuilder) -> Unit{
    override fun invoke(it: KAlertDialogBuilder) {
        it.positiveButton("去五星好评") { activity.openAppRating(activity)}
        it.negativeButton("去解决问题") { activity.opentelegram(activity)  }
        it.neutralButton("取消"){}
    }
}

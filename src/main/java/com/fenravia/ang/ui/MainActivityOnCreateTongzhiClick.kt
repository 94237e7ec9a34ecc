/*
 * When the notice text view is clicked, shows that view's current text again in an alert with a
 * rating button and a button that only dismisses.
 */
package com.fenravia.ang.ui

import android.view.View
import android.widget.TextView
import com.fenravia.ang.R
import org.jetbrains.anko.alert

//点击公告
class MainActivityOnCreateTongzhiClick(private val activity: MainActivity):View.OnClickListener{
    override fun onClick(v: View?) {
        activity.alert(activity.findViewById<TextView>(R.id.tongzhitext).text, "通知") {
            positiveButton("去好评") { activity.openAppRating(activity) }
            negativeButton("朕已阅") { }
        }.show()
    }
}

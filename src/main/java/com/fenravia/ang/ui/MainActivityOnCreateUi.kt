/*
 * UI-thread step that runs after MainActivityOnCreateTask. When the fetched notice is not empty,
 * it fills the notice text view and shows an alert set up by MainActivityOnCreateAlert.
 */
package com.fenravia.ang.ui

import android.widget.TextView
import com.fenravia.ang.R
import org.jetbrains.anko.alert

class MainActivityOnCreateUi(val task: MainActivityOnCreateTask): (MainActivity)->Unit {
    /**
     * The activity passed in is ignored; the task's activity is used instead.
     */
    override fun invoke(it: MainActivity) {
        val activity = task.activity
        if(activity.tongzhi!=""){//公告显示
            activity.findViewById<TextView>(R.id.tongzhitext).text=activity.tongzhi
            activity.alert(activity.findViewById<TextView>(R.id.tongzhitext).text, "通知", MainActivityOnCreateAlert(this)).show()
        }
    }

}

/*
 * Click handler for the refresh button: it re-fetches info and imports one config off the main
 * thread, then reports success or failure on the button itself. While the view model says a
 * connection is running, it only shows a toast.
 */
package com.fenravia.ang.ui

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.Toast
import com.fenravia.ang.R
import com.fenravia.ang.util.AngConfigManager
import me.drakeet.support.toast.ToastCompat
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MainActivityOnCreateRefresh(private val activity: MainActivity):View.OnClickListener{
    override fun onClick(v: View?) {
        // A null running value counts as not running, so the refresh still goes ahead.
        if(activity.mainViewModel.isRunning.value!=true) {
            activity.doAsync {
                // i stays 1 when vmesslink is empty, so that case shows the failure text.
                var i=1
                activity.getHttpinfo()
                if(activity.vmesslink!="") i= AngConfigManager.importoneConfig(activity.vmesslink,"")
                uiThread {
                    // importoneConfig returning 0 is success; success also turns off further
                    // clicks on the button.
                    if (i==0){
                        activity.findViewById<Button>(R.id.refreshbutton).text="切换成功"
                        activity.findViewById<Button>(R.id.refreshbutton).setTextColor(Color.RED)
                        activity.findViewById<Button>(R.id.refreshbutton).isClickable=false
                    }else{
                        activity.findViewById<Button>(R.id.refreshbutton).text="切换失败"
                        activity.findViewById<Button>(R.id.refreshbutton).setTextColor(Color.RED)
                    }

                }
            }
        }else{
            ToastCompat.makeText(activity, "请先断开链接，再尝试切换服务器", Toast.LENGTH_SHORT).apply { show() }
        }

    }
}

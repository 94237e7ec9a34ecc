/*
 * Background startup work: loads the info and the notice, imports the vmesslink config when one
 * was obtained, then hands off to MainActivityOnCreateUi on the UI thread.
 */
package com.fenravia.ang.ui

import com.fenravia.ang.util.AngConfigManager
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class MainActivityOnCreateTask(val activity: MainActivity): (AnkoAsyncContext<MainActivity>) -> Unit{
    override fun invoke(asyncContext: AnkoAsyncContext<MainActivity>) {
        activity.getHttpinfo()
        activity.gettongzhi()//缺省执行_公告检查

        if (activity.vmesslink!="") AngConfigManager.importoneConfig(activity.vmesslink,"")//执行订阅更新

        asyncContext.uiThread (MainActivityOnCreateUi(this))
    }

}

package com.fenravia.ang.ui

import com.fenravia.ang.util.AngConfigManager
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class MainActivityOnCreateTask(val activity: MainActivity): (AnkoAsyncContext<MainActivity>) -> Unit{
    override fun invoke(p1: AnkoAsyncContext<MainActivity>) {
        activity.getHttpinfo()
        activity.gettongzhi()//缺省执行_公告检查

        if (activity.vmesslink!="") AngConfigManager.importoneConfig(activity.vmesslink,"")//执行订阅更新

        p1.uiThread (MainActivityOnCreateUi(this))
    }

}

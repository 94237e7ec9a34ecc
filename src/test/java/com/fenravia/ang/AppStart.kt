package com.fenravia.ang

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import updates.UpdateServer

/**
 * Starts the app in its host, Robolectric, against the update-server stand-in on this machine,
 * and prints what the screen then shows. Not part of the test run: `mvn -q test -Dtest=AppStart`.
 * -Dvmess=<server JSON>, -Dversion=<latest version code> and -Dnotice=<text> set what the server sends.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    /**
     * Asserts nothing; it only prints.
     */
    @Test
    fun start() {
        // Must be made before launch: its constructor points this JVM's HTTPS proxy at it.
        UpdateServer(System.getProperty("vmess", SERVER_JSON), Integer.getInteger("version", 10),
            System.getProperty("notice", "欢迎使用，点击圆形按钮连接"))
        val activity = launch()
        println("title: ${activity.title}")
        // Each view is read as a TextView, which a Button also is.
        for (id in listOf(R.id.tongzhitext, R.id.qiuzhubutton, R.id.Telebutton, R.id.refreshbutton)) {
            println("${activity.resources.getResourceEntryName(id)}: ${activity.requireViewById<TextView>(id).text}")
        }
        println("dialog: ${topDialog()}")
    }
}

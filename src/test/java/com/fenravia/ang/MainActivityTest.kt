/*
 * Robolectric tests that launch the main screen against an UpdateServer and check its buttons,
 * dialogs, start-up sync, server import, and connecting through V2RayVpnService.
 * AngConfigManager.configs and V2RayCore hold process-wide state, so each test resets both first
 * and reads them to see results. Services started by the activity are not run by themselves:
 * runStartedService takes the queued intent and drives the service with it.
 */
package com.fenravia.ang

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.KeyEvent
import com.fenravia.ang.service.V2RayVpnService
import com.fenravia.ang.ui.MainActivity
import com.fenravia.ang.util.AngConfigManager
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import java.util.Base64
import kotlinx.android.synthetic.main.activity_main.*
import libv2ray.V2RayCore
import org.jetbrains.anko.ankoExecutor
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVpnService
import updates.UpdateServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notice = "今晚十点维护"
    /**
     * The help dialog's negative button and the group button both open this link.
     */
    private val telegram = "https://t.me/joinchat/EXAMPLE_INVITE"
    /**
     * Button texts of the update dialog, in positive, negative order.
     */
    private val update = listOf("去升级，顺便给阿福打分", "残忍拒绝")
    /**
     * JUnit builds one instance per test, so each test gets its own server, which also points this
     * JVM's HTTPS proxy settings at its port.
     */
    private val server = UpdateServer(SERVER_JSON, 10, notice)
    private val configs = AngConfigManager.configs

    @Before
    fun reset() {
        // Servers left by an earlier test would otherwise shift the indices the tests assert on.
        configs.vmess.clear()
        configs.index = -1
        V2RayCore.stop()
        ShadowVpnService.setPrepareResult(null) // the VPN permission is given, unless a test asks for it
    }

    /**
     * The next test's UpdateServer sets the proxy properties to its own port.
     */
    @After
    fun stopServer() = server.stop()

    private fun clickTop(which: Int) {
        // Presses a button of the most recent dialog, then idles the main looper so work the click
        // posted has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // The main screen

    @Test
    fun launchShowsTheScreenAndLoadsAds() {
        // Reset first, so the assertion below shows that the launch itself initialised the ads.
        MobileAds.initialized = false
        val activity = launch()
        assertEquals(app.getString(R.string.title_server), activity.title)
        assertEquals(TextUtils.TruncateAt.MARQUEE, activity.tongzhitext.ellipsize)
        assertEquals(listOf("使用说明", "进群讨论", "切换服务器"),
            listOf(activity.qiuzhubutton, activity.Telebutton, activity.refreshbutton).map { it.text.toString() })
        // Before connecting, the fab shows the idle icon.
        assertEquals(R.drawable.ic_v_idle, shadowOf(activity.fab.drawable).createdFromResId)
        assertTrue(MobileAds.initialized)
        assertNotNull(activity.requireViewById<AdView>(R.id.adView2).request)
    }

    @Test
    fun helpOffersRatingTheGroupAndCancel() {
        val activity = launch()
        activity.qiuzhubutton.performClick()
        val dialog = topDialog()
        assertEquals("使用说明", dialog[0])
        // drop(2) skips title and message, leaving the visible button texts in the order topDialog
        // lists them.
        assertEquals(listOf("去五星好评", "去解决问题", "取消"), dialog.drop(2))
        clickTop(DialogInterface.BUTTON_NEGATIVE)
        // nextStartedActivity takes the intent off the queue, so each check sees only what the
        // last click started.
        assertEquals(telegram, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun telegramButtonOpensTheGroup() {
        val activity = launch()
        activity.Telebutton.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(telegram, intent.dataString)
    }

    @Test
    fun ratingOpensTheStoreAppElseTheStoreWebPage() {
        val activity = launch()
        activity.qiuzhubutton.performClick()
        // With no app for the store intent yet, the page opens in the browser.
        clickTop(DialogInterface.BUTTON_POSITIVE)
        assertEquals("https://play.google.com/store/apps/details?id=com.fenravia.ang",
            shadowOf(activity).nextStartedActivity.dataString)

        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fenravia.ang"))
        // Once an activity resolves the store intent, the same click targets the store app
        // instead.
        shadowOf(app.packageManager).addResolveInfoForIntent(market, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                name = "StoreActivity"
                applicationInfo = ApplicationInfo().apply { packageName = "com.android.vending" }
            }
        })
        activity.qiuzhubutton.performClick()
        clickTop(DialogInterface.BUTTON_POSITIVE)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("com.android.vending", intent.component!!.packageName)
        assertEquals(market.data, intent.data)
    }

    @Test
    fun backKeyMovesTheAppToTheBackground() {
        val activity = launch()
        // True means the key was handled: the task moves back rather than finishing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
    }

    // Update server: start-up sync, version check, switch server, notice bar

    @Test
    fun startUpShowsTheNoticeAndImportsTheServer() {
        val activity = launch()
        assertEquals(notice, activity.tongzhitext.text.toString())
        // Title, notice text and the two button texts of the start-up dialog.
        assertEquals(listOf("通知", notice, "去好评", "朕已阅"), topDialog())
        // The import selects the server it adds, the first, so index 0.
        assertEquals(0, configs.index)
        assertEquals("大阪", configs.vmess[0].remarks)
    }

    @Test
    fun versionCheckWarnsByHowFarBehind() {
        // No notice and an unchanged version code leave no dialog at all, so topDialog is empty.
        server.notice = ""
        launch()
        assertEquals(emptyList<String>(), topDialog())
        // At 13 and at 14 the check shows different messages, both with the same two buttons.
        server.versionCode = 13
        launch()
        assertTrue(topDialog()[1]!!.contains("即将停止使用"))
        assertEquals(update, topDialog().drop(2))
        server.versionCode = 14
        launch()
        assertTrue(topDialog()[1]!!.contains("已停用"))
        assertEquals(update, topDialog().drop(2))
    }

    @Test
    fun refreshSwitchesServerOrSaysNoneIsLeft() {
        // "{}" has no add, port or id, so the import refuses it and no server exists.
        server.vmess = "{}"
        var activity = launch()
        activity.refreshbutton.performClick()
        sync()
        assertEquals("无节点连接", activity.refreshbutton.text.toString())
        assertEquals(Color.RED, activity.refreshbutton.currentTextColor)
        assertFalse(activity.refreshbutton.isClickable)

        server.vmess = SERVER_JSON
        activity = launch()
        server.vmess = SERVER_JSON.replace("大阪", "东京")
        // ankoExecutor runs one task at a time, so the refresh queued by the click waits behind
        // this sleep, and sync() waits for both.
        ankoExecutor.submit { Thread.sleep(1500) } // the server answers after more than a second
        activity.refreshbutton.performClick()
        sync()
        assertEquals("切换服务器(已上传1个)", activity.refreshbutton.text.toString())
        // The refresh appends the new server and keeps the one imported at launch.
        assertEquals(listOf("大阪", "东京"), configs.vmess.map { it.remarks })
    }

    @Test
    fun tappingTheNoticeBarShowsTheNotice() {
        val activity = launch()
        val startUp = ShadowAlertDialog.getLatestAlertDialog()
        activity.tongzhitext.performClick()
        // A new dialog, not the start-up one shown again.
        assertNotSame(startUp, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("通知", notice, "去好评", "朕已阅"), topDialog())
    }

    @Test
    fun linksThatAreNotVmessJsonAreRefused() {
        // Standard base64, which can contain '+' and '/'.
        val base64 = { text: String -> Base64.getEncoder().encodeToString(text.toByteArray()) }
        // Wrong scheme, undecodable text, text that is not JSON, and JSON without an id.
        for (link in listOf("ss://" + base64(SERVER_JSON), "vmess://%%%", "vmess://" + base64("not json"),
                "vmess://" + base64("""{"ps":"无ID","add":"a.example","port":"443"}"""))) {
            // The link is the failure message; any result other than 0 passes.
            assertNotEquals(link, 0, AngConfigManager.importoneConfig(link, ""))
        }
        // Refused links leave both the list and the selected index untouched.
        assertEquals(-1, configs.index)
        assertTrue(configs.vmess.isEmpty())
        // standard base64, with '+', is taken as well as the URL-safe one the server sends
        assertEquals(0, AngConfigManager.importoneConfig(
            "vmess://" + base64("""{"ps":"大阪","add":"osaka.example","port":443,"id":"1"}"""), ""))
    }

    @Test
    fun unreachableServerLeavesTheAppUpWithNothingToStart() {
        // With the server closed before launch, every request the app makes fails.
        server.stop()
        val activity = launch()
        assertFalse(activity.isFinishing)
        assertEquals("", activity.tongzhitext.text.toString())
        activity.fab.performClick()
        // No server was imported, so the fab starts no service.
        assertNull(shadowOf(app).nextStartedService)
    }

    // Connect and disconnect

    private fun runStartedService(service: ServiceController<V2RayVpnService>? = null) =
        (service ?: Robolectric.buildService(V2RayVpnService::class.java).create()).apply {
            // Delivers the intent the activity passed to startService, then runs what the service
            // posted, such as its state broadcast.
            withIntent(shadowOf(app).nextStartedService).startCommand(0, 0)
            shadowOf(Looper.getMainLooper()).idle()
        }

    @Test
    fun connectRunsTheSelectedServer() {
        val activity = launch()
        activity.fab.performClick()
        runStartedService()
        // The core gets the imported JSON exactly as the server sent it.
        assertEquals(SERVER_JSON, V2RayCore.config)
        // In VPN mode the descriptor comes from establish(), so it is not -1.
        assertTrue(V2RayCore.tunFd >= 0)
        // After the service reported running, the fab shows the running icon.
        assertEquals(R.drawable.ic_v, shadowOf(activity.fab.drawable).createdFromResId)
    }

    @Test
    fun connectAsksForVpnPermissionFirst() {
        // A non-null prepare result means the permission is not yet given, so the activity must
        // ask first.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.PREPARE"))
        val activity = launch()
        activity.fab.performClick()
        // No service starts until the permission request is answered.
        assertNull(shadowOf(app).nextStartedService)
        // Answers the permission request with RESULT_OK, as if the user accepted.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        runStartedService()
        assertTrue(V2RayCore.isRunning)
    }

    @Test
    fun disconnectStopsTheService() {
        val activity = launch()
        activity.fab.performClick()
        val service = runStartedService()
        activity.fab.performClick()
        // The same controller gets the stop intent, as a running service would.
        runStartedService(service)
        assertFalse(V2RayCore.isRunning)
        assertEquals(R.drawable.ic_v_idle, shadowOf(activity.fab.drawable).createdFromResId)
    }

    @Test
    fun otherModesRunTheCoreWithoutInterface() {
        // commit() writes synchronously, so the service reads the new mode at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_mode", "Proxy").commit()
        // The permission stays ungiven, yet the service still starts: outside VPN mode the connect
        // does not ask for it.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.PREPARE"))
        val activity = launch()
        activity.fab.performClick()
        runStartedService()
        assertTrue(V2RayCore.isRunning)
        // No interface was established, so the core got -1.
        assertEquals(-1, V2RayCore.tunFd)
    }
}

/*
 * Runs the main screen: it loads a banner and an interstitial ad, fetches a server link and a
 * version code over HTTP off the main thread, and starts or stops the service through Utils from
 * the floating button. The refresh button calls getHttpinfo in the background. Then, on the UI
 * thread, it runs checkversion, imports the fetched link through AngConfigManager and shows
 * dialogs built from the tongzhi field. The fields vmesslink, tongzhi and nowVersionCode are
 * written by the background fetches and read by UI code afterwards. In VPN mode, starting first
 * asks VpnService for permission, and onActivityResult calls startV2Ray once it is granted.
 */
package com.fenravia.ang.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.fenravia.ang.R
import com.fenravia.ang.extension.alert
import com.fenravia.ang.extension.defaultDPreference
import com.fenravia.ang.util.AngConfigManager
import com.fenravia.ang.util.Utils
import com.fenravia.ang.viewmodel.MainViewModel
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MainActivity : BaseActivity() {
    /**
     * Request codes for startActivityForResult; onActivityResult only matches
     * REQUEST_CODE_VPN_PREPARE, which is the code passed when the VPN permission screen is
     * launched.
     */
    companion object {
        private const val REQUEST_SCAN = 1
        private const val REQUEST_FILE_CHOOSER = 2
        private const val REQUEST_SCAN_URL = 3
        private const val REQUEST_CODE_VPN_PREPARE = 0
    }
    /**
     * Version code reported by the server, set by getHttpinfo from the part after the first "+".
     * It stays 0 until a fetch sets it, so checkversion then finds no gap and shows no dialog.
     */
    private var nowVersionCode:Int=0
    /**
     * Created on first access; ViewModelProviders scopes it to this activity, so the same instance
     * and its isRunning state survive a configuration change.
     */
    val mainViewModel: MainViewModel by lazy {
        ViewModelProviders.of(this).get(MainViewModel::class.java)
    }
    var vmesslink: String = ""
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Both requests are built once when the activity is constructed and reused: adRequest2 for the
     * banner, adRequest3 for every load of the interstitial.
     */
    private val adRequest3: AdRequest = AdRequest.Builder().build()
    private val adRequest2:AdRequest = AdRequest.Builder().build()
    /**
     * Notice text fetched by gettongzhi. forEachLine drops line breaks, so a multi-line body
     * arrives here as a single line.
     */
    var tongzhi:String=""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        title = getString(R.string.title_server)
        MobileAds.initialize(this)
        val mAdView2 = findViewById<AdView>(R.id.adView2)
        mAdView2.loadAd(adRequest2)
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mInterstitialAd.loadAd(adRequest3)
        // A marquee TextView only scrolls while it is single-line and selected, so these calls set
        // both before the click listener is attached.
        tongzhitext.ellipsize= TextUtils.TruncateAt.MARQUEE
        tongzhitext.setSingleLine(true)
        tongzhitext.setSelected(true)
        tongzhitext.setFocusable(true)
        tongzhitext.setFocusableInTouchMode(true)
        tongzhitext.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG)
        tongzhitext.setFocusable(false)
        // fetch the server link and the notice, then check the version on the UI thread
        doAsync {
            MainActivityOnCreateTask(this@MainActivity)(this)
            // Runs only after the task above returns on the background thread, so checkversion
            // reads nowVersionCode as it stands at that point.
            uiThread { checkversion() }
        }

        qiuzhubutton.setOnClickListener{
        rateme()
        }
        Telebutton.setOnClickListener { opentelegram(this) }
        refreshbutton.setOnClickListener (object : View.OnClickListener {

            override fun onClick(v: View?) {
                // getHttpinfo does blocking network I/O, so it runs here off the main thread. Any
                // exception is printed and swallowed, and the UI block still runs with whatever
                // values the fields already held.
                doAsync {
                try { getHttpinfo() }
                catch (e: Exception) { e.printStackTrace() }
                uiThread {
                // A result of 0 means the app is four or more versions behind; updatediaglog2 has
                // then already shown its dialog, and no import or notice follows.
                if (checkversion() != 0) {
                    if(vmesslink!=""){
                        importBatchConfig(vmesslink)
                        // The label shows useprofilecount as set by importBatchConfig on the
                        // previous line.
                        refreshbutton.text = "切换服务器"+"(已上传"+useprofilecount.toString()+"个)"
                        refreshbutton.isClickable=true
                        refreshbutton.setTextColor(Color.BLACK)
                    }
                    else{refreshbutton.text = "切换服务器"}
                    // Counted after the import, so zero means AngConfigManager holds no vmess
                    // configs at all. The button is then disabled and turned red until the fab
                    // click resets it.
                    if (getServerCount()==0) {
                        refreshbutton.text = "无节点连接"
                        refreshbutton.setTextColor(Color.RED)
                        refreshbutton.isClickable=false
                        if (tongzhi!="")
                        {
                            alert(
                                this@MainActivity,
                                tongzhi,
                                "重要通知！"
                            )
                                .show()
                        }
                    }
                    else{
                        if (tongzhi!="")
                        {
                            alert(
                                this@MainActivity,
                                tongzhi,
                                "通知！"
                            )
                                .show()
                        }
                        if(vmesslink!="")
                        {
                            if (tongzhi !="")
                            {
                                alert(
                                    this@MainActivity,
                                    tongzhi,
                                    "重要通知！"
                                )
                                    .show()
                            }
                            alert(
                                this@MainActivity,
                                "节点可能因为遗忘而失效\n上次连接遗忘了打开网页\n上次连接遗忘了加入Telegram\n上次连接遗忘了给二维码\n建议先上网再断开连接，\n再刷新服务器列表",
                                "防止忘记使用VPN"
                            )
                                .show()
                        }else
                        {
                            alert(
                                this@MainActivity,
                                tongzhi ,
                                "重要通知！"
                            )
                                .show()

                        }
                    }
                }
                } }
            }
        }
            )

        tongzhitext.setOnClickListener(MainActivityOnCreateTongzhiClick(this))
        fab.setOnClickListener {
            // While the service runs, a click stops it and starts loading the interstitial again
            // if none is loaded, so one is ready for the next start.
            if (mainViewModel.isRunning.value == true) {
                if(!mInterstitialAd.isLoaded()) {
                    mInterstitialAd.loadAd(adRequest3)
                }
                Utils.stopVService(this)
            } else if (defaultDPreference.getPrefString("pref_mode", "VPN") == "VPN") {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show()
                }
                refreshbutton.text = "切换服务器"
                refreshbutton.setTextColor(Color.BLACK)
                refreshbutton.isClickable=true
                // VpnService.prepare returns null when this app already holds VPN permission.
                // Otherwise it returns the system consent intent, whose result comes back to
                // onActivityResult.
                val intent = VpnService.prepare(this)
                if (intent == null) {
                    startV2Ray()
                } else {
                    startActivityForResult(intent, REQUEST_CODE_VPN_PREPARE)
                }

            } else {
                startV2Ray()
            }
        }
        setupViewModelObserver()
    }


    private fun setupViewModelObserver() {
        // A null value is ignored. true shows the running icon and false the idle one, so the fab
        // icon follows the service state rather than the last click.
        mainViewModel.isRunning.observe(this, Observer {
            if (it == null) return@Observer
            if (it) {
                fab.setImageResource(R.drawable.ic_v)
            } else {
                fab.setImageResource(R.drawable.ic_v_idle)
            }
        })
        // Called after the observer is registered, so state changes reported through the view
        // model reach the fab icon.
        mainViewModel.startListenBroadcast()
    }
    var useprofilecount = 0
    fun importBatchConfig(servers: String) {
        // Splits the text on line breaks and counts the trimmed lines for which importoneConfig
        // returns 0. For example, three lines where two calls return 0 give 2.
        useprofilecount = servers.lines().count { AngConfigManager.importoneConfig(it.trim(), "") == 0 }
    }
    fun getServerCount(): Int = AngConfigManager.configs.vmess.size
    fun getHttpinfo() {
        // Sends a POST with no body, with 5-second connect and read timeouts. It must not run on
        // the main thread; its exceptions go to the caller.
        val url = URL("https://updates.example/vme")
        val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
        conn.setConnectTimeout(5000)
        conn.setReadTimeout(5000)
        conn.setDoOutput(true)
        conn.setDoInput(true)
        conn.setUseCaches(false)
        conn.setRequestMethod("POST")
        conn.connect()
        val remoteInputStream = conn.getInputStream()
        val localInputStream = BufferedReader(InputStreamReader(remoteInputStream))
        var strBuilder = StringBuilder()
        localInputStream.forEachLine {
            strBuilder.append(it)
        }
        val parts = strBuilder.toString().split("+")
        vmesslink = "vmess://" + parts[0]
        if(parts[1]!="")
        {nowVersionCode=parts[1].toInt()}
        remoteInputStream.close()
        localInputStream.close()
    }
    fun gettongzhi() {
        // Same request shape as getHttpinfo; the whole response body, with its lines joined,
        // becomes tongzhi.
        val url = URL("https://updates.example/tz")
        val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
        conn.setConnectTimeout(5000)
        conn.setReadTimeout(5000)
        conn.setDoOutput(true)
        conn.setDoInput(true)
        conn.setUseCaches(false)
        conn.setRequestMethod("POST")
        conn.connect()
        val remoteInputStream = conn.getInputStream()
        val localInputStream = BufferedReader(InputStreamReader(remoteInputStream))
        var strBuilder = StringBuilder()
        localInputStream.forEachLine {
            strBuilder.append(it)
        }
        tongzhi=strBuilder.toString()
        remoteInputStream.close()
        localInputStream.close()
    }
    fun getVersionCode(): Int {
        var versionCode = 0
        try {
            // Returns 0 if the package lookup throws NameNotFoundException. checkversion then sees
            // every positive server version as ahead.
            versionCode = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionCode
        } catch (e:PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionCode
    }
    fun checkversion():Int{
        // Example: server 15 and installed 13 give 2, which shows updatediaglog and returns 1. A
        // gap of 4 or more shows updatediaglog2 and returns 0. Zero or less returns 2 with no
        // dialog.
        val versionsBehind = nowVersionCode-getVersionCode()
        if (versionsBehind <=0) {
            return 2
        } else if ((versionsBehind >0)&&(versionsBehind <4)){
            updatediaglog()
            return 1
        }else {
            updatediaglog2()
            return 0
        }

    }
    fun updatediaglog() {
            alert(
                this@MainActivity,
                "该版本即将停止使用，请尽快去谷歌商店更新，否则将影响正常使用！",
                "版本更新提示",
                MainActivityUpdateDialog(this@MainActivity)
            )
                .show()
    }

    fun updatediaglog2() {
        alert(
            this@MainActivity,
            "当前版本已停用，您随时有链接不到服务器的风险，请立刻到Google商店更新最新版！",
            "版本更新提示",
            MainActivityUpdateDialog2(this@MainActivity)
        )
            .show()
    }

    fun rateme(){
        alert(
            this@MainActivity,
            "如有安卓9及以下版本的用户不能连接的，请到谷歌商店下载猫王VPN 【没有Pro后缀】的版本"+"\n"
                    +"1.点击圆形按钮直接连接。"+"\n"
                    +"2.如需切换服务器，请先断开链接，然后点击“切换服务器”，切换成功后会显示“切换成功”。"+"\n"
                    +"3.切换服务器是通过算法从后台自动选取当前最佳节点，避免人工误选，省时省力高效。"+"\n"
                    +"4.由于集群统计最佳节点的周期为一分钟，因此请勿在一分钟内频繁切换节点。"+"\n"
                    +"5.通知栏滚动显示，点击可展示详细信息。"+"\n"
                    +"6.如果显示链接成功却出现打不开网页的情况，请先断开链接，点击切换服务器，再次链接。"+"\n"
                    +"7.如有问题，请点击“进群讨论”，反应问题，我会尽全力解决。如没有问题，请给予五星好评。谢谢！",
            "使用说明",
            MainActivityRateme(this@MainActivity)
        )
            .show()
    }

    /**
     * The invite link opens through ACTION_VIEW, so whichever installed app or browser handles
     * that URL receives it.
     */
    fun opentelegram(context: Context) {
        try {
            context.packageManager.getPackageInfo("org.telegram.messenger", 0)
        } catch (e: Exception) {
            try {
                context.packageManager.getPackageInfo("org.thunderdog.challegram", 0)

            } catch (e: Exception) {
            }
        }
        context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://t.me/joinchat/EXAMPLE_INVITE")
            )
        )
    }

    fun openAppRating(context: Context) {
        val packageName = context.packageName
        var found = false

        var marketIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$packageName")
        )
        // Lists every activity that can handle the market: URI. Only the one belonging to
        // com.android.vending is picked, and it is made the explicit target so no chooser appears.
        val otherApps  = context.packageManager.queryIntentActivities(marketIntent, 0)
        for (otherApp in otherApps) {
            val otherAppName = otherApp.activityInfo.applicationInfo.packageName
            if (otherAppName == "com.android.vending") {
                val otherAppActivity = otherApp.activityInfo
                val componentName = ComponentName(
                    otherAppActivity.applicationInfo.packageName,
                    otherAppActivity.name
                )
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                marketIntent.component = componentName
                context.startActivity(marketIntent)
                found = true
                break
            }
        }
        // Falls back to the web store page when no such store activity exists.
        if (!found) {

            var webIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            )
            context.startActivity(webIntent)
        }
    }

    fun startV2Ray() {
        // A negative index means no config is selected, so nothing is started.
        if (AngConfigManager.configs.index < 0) {
            return
        }
        Utils.startVService(this, AngConfigManager.configs.index)
    }

    override fun onResume() {
        super.onResume()
        // Repeats the version check each time the screen returns to the foreground, which can show
        // an update dialog again.
        checkversion()
    }
    override fun onPause() {
        super.onPause()

    }
override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    when (requestCode) {
        // Only a granted permission starts the service; a cancelled consent screen leaves it
        // stopped.
        REQUEST_CODE_VPN_PREPARE -> if (resultCode == Activity.RESULT_OK) {
            startV2Ray()
        }

    }
}
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> { // 拦截返回按钮
                // The task is moved to the background instead of finishing, so the activity and
                // its fetched fields stay alive; returning true consumes the key.
                moveTaskToBack(false)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)}
}

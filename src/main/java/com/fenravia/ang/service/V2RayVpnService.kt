/*
 * Starts or stops the V2Ray core according to its start intent. A non-negative index picks that
 * server from AngConfigManager.configs, and a missing intent or -1 stops the service. In VPN mode
 * it first establishes an interface and passes its descriptor to the core. Each successful start,
 * and each stop, broadcasts the running state inside this app's package.
 */
package com.fenravia.ang.service

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.fenravia.ang.extension.defaultDPreference
import com.fenravia.ang.util.AngConfigManager
import libv2ray.V2RayCore

class V2RayVpnService : VpnService() {
    companion object {
        const val EXTRA_INDEX = "index"
        const val ACTION_STATE = "com.fenravia.ang.action.STATE"
        const val EXTRA_RUNNING = "running"
    }

    private var mInterface: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val index = intent?.getIntExtra(EXTRA_INDEX, -1) ?: -1
        if (index < 0) stopV2Ray() else startV2Ray(AngConfigManager.configs.vmess[index])
        // Once the service is killed, the system does not recreate it with a null intent.
        return START_NOT_STICKY
    }

    private fun startV2Ray(server: AngConfigManager.VmessBean) {
        if (defaultDPreference.getPrefString("pref_mode", "VPN") == "VPN") {
            // If establish() yields null, the method returns before starting the core or
            // broadcasting.
            mInterface = Builder()
                .setSession(server.remarks)
                .addAddress("172.19.0.1", 30)
                .addRoute("0.0.0.0", 0)
                .establish() ?: return
        }
        // Outside VPN mode there is no interface, so the core gets -1.
        V2RayCore.start(server.json, mInterface?.fd ?: -1)
        sendState(true)
    }

    private fun stopV2Ray() {
        V2RayCore.stop()
        mInterface?.close()
        // Cleared so a later start in another mode passes -1, not a closed descriptor.
        mInterface = null
        sendState(false)
        stopSelf()
    }

    private fun sendState(running: Boolean) {
        sendBroadcast(Intent(ACTION_STATE).setPackage(packageName).putExtra(EXTRA_RUNNING, running))
    }
}

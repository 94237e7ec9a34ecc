package com.fenravia.ang.util

import android.content.Context
import android.content.Intent
import com.fenravia.ang.service.V2RayVpnService

object Utils {
    /** Starts the V2Ray service with server [index] of AngConfigManager.configs; -1 stops it. */
    fun startVService(context: Context, index: Int) {
        // Also used to stop: index -1 reaches onStartCommand, and the service stops itself.
        context.startService(Intent(context, V2RayVpnService::class.java).putExtra(V2RayVpnService.EXTRA_INDEX, index))
    }

    /** Asked, not stopped from outside: the system stays bound to the service while its VPN runs. */
    fun stopVService(context: Context) {
        startVService(context, -1)
    }
}

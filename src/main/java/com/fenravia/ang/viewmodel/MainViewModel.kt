/*
 * Exposes as LiveData whether the V2Ray service runs, fed by the service's state broadcasts.
 * startListenBroadcast must be called before the ViewModel is cleared, because onCleared
 * unregisters the receiver unconditionally.
 */
package com.fenravia.ang.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.fenravia.ang.service.V2RayVpnService

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val isRunning = MutableLiveData<Boolean>()

    private val mMsgReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The receiver runs on the main thread, so setting value directly is allowed. A
            // missing intent yields null.
            isRunning.value = intent?.getBooleanExtra(V2RayVpnService.EXTRA_RUNNING, false)
        }
    }

    fun startListenBroadcast() {
        // Not exported: only broadcasts sent from within the app reach it.
        getApplication<Application>().registerReceiver(
            mMsgReceiver, IntentFilter(V2RayVpnService.ACTION_STATE), Context.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onCleared() {
        getApplication<Application>().unregisterReceiver(mMsgReceiver)
        super.onCleared()
    }
}

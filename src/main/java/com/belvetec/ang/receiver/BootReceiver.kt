package com.belvetec.ang.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.VpnServiceManager
import kotlin.concurrent.thread

/** Starts the VPN after the device boots, when "start on boot" is on. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED || !MmkvManager.decodeStartOnBoot()) return
        val pending = goAsync()
        thread {
            try {
                VpnServiceManager.startVpn()
            } finally {
                pending.finish()
            }
        }
    }
}

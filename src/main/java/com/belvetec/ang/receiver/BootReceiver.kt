package com.belvetec.ang.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionUpdater
import com.belvetec.ang.handler.VpnServiceManager
import kotlin.concurrent.thread

/** After the device boots: schedules the subscriptions' update again, and starts the VPN when "start on boot" is on. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // Alarms don't outlive a reboot.
        SubscriptionUpdater.sync()
        if (!MmkvManager.decodeStartOnBoot()) return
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

package com.belvetec.ang.handler

import tunnel.ProxyTunnel

/** Starts and stops the VPN on the chosen server, and measures servers' delays. Blocking: call off the main thread. */
object VpnServiceManager {
    val isRunning: Boolean get() = ProxyTunnel.isRunning

    /** Starts the tunnel on the chosen server with the per-app list; false when there is none or it fails. */
    fun startVpn(): Boolean {
        val config = MmkvManager.getSelectServer()?.let(MmkvManager::decodeServerConfig) ?: return false
        return runCatching { ProxyTunnel.start(config.server, config.serverPort, MmkvManager.decodePerAppSet()) }.isSuccess
    }

    fun stopVpn() {
        ProxyTunnel.stop()
    }

    /** The server's delay in ms, or the failure's message; the result is stored with the server (-1 on failure). */
    fun testDelay(guid: String): Result<Long> {
        val result = runCatching {
            val config = checkNotNull(MmkvManager.decodeServerConfig(guid)) { "No server $guid" }
            ProxyTunnel.measureDelay(config.server, config.serverPort)
        }
        MmkvManager.encodeServerTestDelayMillis(guid, result.getOrDefault(-1L))
        return result
    }
}

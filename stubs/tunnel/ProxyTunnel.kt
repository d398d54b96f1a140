/*
 * Stand-in for the VPN tunnel and its proxy core, a device-level host that can't run here. Started with a
 * server's host and port and the per-app list, it opens a real TCP connection to the server and holds it
 * while it runs, so an unreachable server fails; a server's delay is the time of a TCP connect.
 */
package tunnel

import java.net.InetSocketAddress
import java.net.Socket

object ProxyTunnel {
    private const val TIMEOUT_MS = 5_000

    private var socket: Socket? = null

    /** The packages that the running tunnel carries; empty means every app. */
    var apps: Set<String> = emptySet()
        private set

    val isRunning: Boolean
        @Synchronized get() = socket?.isClosed == false

    /** Connects to the server, replacing a running connection; throws the connect's IOException. */
    @Synchronized
    fun start(host: String, port: Int, apps: Set<String>) {
        stop()
        socket = connect(host, port)
        this.apps = apps
    }

    @Synchronized
    fun stop() {
        socket?.close()
        socket = null
        apps = emptySet()
    }

    /** Milliseconds that a TCP connect to the server takes, at least 1; throws on failure. */
    fun measureDelay(host: String, port: Int): Long {
        val start = System.nanoTime()
        connect(host, port).close()
        return ((System.nanoTime() - start) / 1_000_000).coerceAtLeast(1)
    }

    private fun connect(host: String, port: Int) = Socket().apply {
        try {
            connect(InetSocketAddress(host, port), TIMEOUT_MS)
        } catch (e: Exception) {
            close()
            throw e
        }
    }
}

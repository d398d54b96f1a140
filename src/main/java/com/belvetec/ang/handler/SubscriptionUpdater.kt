package com.belvetec.ang.handler

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.belvetec.ang.AvlodonApplication
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import com.belvetec.ang.ui.avlodon.AvlodonConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import kotlin.concurrent.thread

/** Fetches the subscriptions' servers and usage, and schedules that update with the AlarmManager. */
object SubscriptionUpdater {
    /** The interval, in minutes, of a subscription whose own isn't set, when defaults apply. */
    private const val DEFAULT_INTERVAL_MIN = AvlodonConfig.SUB_UPDATE_MIN
    private const val TIMEOUT_MS = 15_000
    private val LINK = Regex("""^([A-Za-z][A-Za-z0-9+.-]*)://(?:[^@/?#\s]*@)?(\[[^\]\s]+]|[^:/?#@\s\[\]]+):(\d{1,5})(?:[/?][^#\s]*)?(?:#(.*))?$""")

    /**
     * Schedules the periodic update at the shortest interval of the subscriptions whose auto-update is on,
     * or cancels it when none is; with [applyDefaults], an interval that isn't set takes the default.
     */
    fun sync(applyDefaults: Boolean = false) {
        val context = AvlodonApplication.application
        val minutes = MmkvManager.decodeSubscriptions().map { it.subscription }
            .filter { it.autoUpdate && it.url.isNotEmpty() }
            .map { if (applyDefaults && it.updateInterval <= 0) DEFAULT_INTERVAL_MIN else it.updateInterval }
            .filter { it > 0 }.minOrNull()
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = PendingIntent.getBroadcast(
            context, 0, Intent(context, Receiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        if (minutes == null) {
            alarm.cancel(intent)
        } else {
            val ms = minutes * 60_000L
            alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + ms, ms, intent)
        }
    }

    /** Updates every subscription with a URL; returns how many were updated. */
    fun updateAll(): Int = MmkvManager.decodeSubscriptions().count { update(it.guid, it.subscription) }

    /**
     * Fetches the subscription and replaces its servers with the links in the body, and its usage with the
     * `subscription-userinfo` header. A failed fetch changes nothing and gives false.
     */
    fun update(guid: String, item: SubscriptionItem): Boolean {
        if (item.url.isEmpty()) return false
        val (body, userInfo) = try {
            val conn = URL(item.url).openConnection() as HttpURLConnection
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            try {
                if (conn.responseCode !in 200..299) return false
                conn.inputStream.bufferedReader().readText() to conn.getHeaderField("subscription-userinfo")
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            return false
        }
        MmkvManager.decodeAllServerList()
            .filter { MmkvManager.decodeServerConfig(it)?.subscriptionId == guid }
            .forEach(MmkvManager::removeServer)
        // A guid made from the link itself keeps a server's guid, and so the choice of it, across updates.
        decodeBody(body).lines().map { it.trim() }.forEach { line ->
            val profile = parseLink(line, guid) ?: return@forEach
            MmkvManager.encodeServerConfig(UUID.nameUUIDFromBytes((guid + line).toByteArray()).toString(), profile)
        }
        item.usageInfo = parseUserInfo(userInfo) ?: item.usageInfo
        item.lastUpdated = System.currentTimeMillis()
        MmkvManager.encodeSubscription(guid, item)
        return true
    }

    /** The body as plain text when it holds links, else decoded from base64 (standard or URL-safe). */
    fun decodeBody(body: String): String {
        if (body.contains("://")) return body
        val b64 = body.trim().replace('-', '+').replace('_', '/')
        return runCatching { String(Base64.getMimeDecoder().decode(b64)) }.getOrDefault("")
    }

    /** A share link `scheme://[userinfo@]host:port[?query]#remarks` as a server, or null when it isn't one. */
    fun parseLink(line: String, subscriptionId: String): ProfileItem? {
        val m = LINK.matchEntire(line) ?: return null
        val (scheme, host, port, fragment) = m.destructured
        val portNum = port.toInt().takeIf { it in 1..65535 } ?: return null
        val remarks = runCatching { URLDecoder.decode(fragment, "UTF-8") }.getOrDefault(fragment)
        return ProfileItem(scheme.lowercase(), remarks.ifEmpty { host }, host.removeSurrounding("[", "]"), portNum, subscriptionId)
    }

    /** `upload=..; download=..; total=..; expire=..` as usage, or null without the header. */
    fun parseUserInfo(header: String?): SubscriptionUsageInfo? {
        header ?: return null
        val fields = header.split(';').mapNotNull { part ->
            part.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim().lowercase() to it[1].trim().toLongOrNull() }
        }.toMap()
        return SubscriptionUsageInfo(
            upload = fields["upload"] ?: 0L,
            download = fields["download"] ?: 0L,
            total = fields["total"] ?: 0L,
            expire = fields["expire"] ?: 0L,
        )
    }

    /** Runs the scheduled update. */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val pending = goAsync()
            thread {
                try {
                    updateAll()
                } finally {
                    pending.finish()
                }
            }
        }
    }
}

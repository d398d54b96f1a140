package com.belvetec.ang.ui.avlodon

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.belvetec.ang.handler.MmkvManager

/**
 * App preferences (favorites, auto-connect, failover), support links and
 * subscription auto-update settings.
 */
object AvlodonConfig {

    const val PREF_FAVORITES = "avlodon_favorites"
    const val PREF_AUTOCONNECT = "avlodon_autoconnect"
    const val PREF_FAILOVER = "avlodon_failover"
    val TELEGRAM_SUPPORT_URL = "https://t.me/example_support_bot"
    val TELEGRAM_BOT_URL = "https://t.me/example_support_bot"
    val DOCS_URL = "https://docs.example:2097/docs"
    fun docsUrl(page: String) = "$DOCS_URL/$page"

    private fun telegramUsername(url: String): String? =
        Regex("t\\.me/([A-Za-z0-9_]{4,})").find(url)?.groupValues?.get(1)

    /**
     * Opens a Telegram link: `tg://` deep link when an app can handle it,
     * otherwise the plain URL. If nothing can open it, the URL is copied to
     * the clipboard and false is returned.
     */
    fun openTelegram(context: android.content.Context, url: String = TELEGRAM_SUPPORT_URL): Boolean {
        val username = telegramUsername(url)
        if (username != null) {
            val deep = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("tg://resolve?domain=$username"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (deep.resolveActivity(context.packageManager) != null) {
                try {
                    context.startActivity(deep)
                    return true
                } catch (_: Throwable) {
                    // fall through to the generic https:// path below
                }
            }
        }
        val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any failure to start the https intent lands in getOrElse, so the caller gets false
        // rather than an exception.
        return runCatching { context.startActivity(intent) }
            .map { true }
            .getOrElse {
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                cm?.setPrimaryClip(ClipData.newPlainText("AVLODON", url))
                false
            }
    }

    /** Auto-failover preference, on by default */
    var autoFailover: Boolean
        get() = MmkvManager.decodeSettingsBool(PREF_FAILOVER, true)
        set(v) = MmkvManager.encodeSettings(PREF_FAILOVER, v)

    /** Subscription auto-update interval (6 h). */
    const val SUB_UPDATE_MIN = 360L // минуты

    /**
     * Every subscription with a URL gets auto-update switched on with an
     * interval of at most SUB_UPDATE_MIN; if anything changed, a sync is started.
     */
    fun ensureAutoUpdate() {
        var changed = false
        MmkvManager.decodeSubscriptions().forEach { sub ->
            val item = sub.subscription
            // The interval is only lowered, never raised. 720 becomes 360, while 60 stays 60.
            if (item.url.isNotEmpty() && (!item.autoUpdate || item.updateInterval > SUB_UPDATE_MIN)) {
                item.autoUpdate = true
                item.updateInterval = item.updateInterval.takeIf { it in 1..SUB_UPDATE_MIN } ?: SUB_UPDATE_MIN
                MmkvManager.encodeSubscription(sub.guid, item)
                changed = true
            }
        }
        // Sync runs once after all subscriptions are written, not once per changed item.
        if (changed) com.belvetec.ang.handler.SubscriptionUpdater.sync(applyDefaults = true)
    }

    /**
     * True if the subscription has a URL and was never updated or not updated
     * for longer than SUB_UPDATE_MIN.
     */
    fun subscriptionStale(groupId: String): Boolean {
        val item = MmkvManager.decodeSubscription(groupId) ?: return false
        if (item.url.isEmpty()) return false
        // A lastUpdated of 0 or less counts as never updated. The limit is 360 * 60_000 =
        // 21,600,000 ms.
        return item.lastUpdated <= 0 || System.currentTimeMillis() - item.lastUpdated > SUB_UPDATE_MIN * 60_000L
    }

    /**
     * Stored as comma-joined guids. A missing or empty value gives an empty set, blank entries are
     * dropped and duplicates collapse.
     */
    fun favorites(): Set<String> =
        (MmkvManager.decodeSettingsString(PREF_FAVORITES) ?: "")
            .split(',').filter { it.isNotBlank() }.toSet()

    fun toggleFavorite(guid: String): Set<String> {
        val next = favorites().toMutableSet()
        // add returns false when the guid is already present, so one call either adds or removes
        // it.
        if (!next.add(guid)) next.remove(guid)
        MmkvManager.encodeSettings(PREF_FAVORITES, next.joinToString(","))
        return next
    }

    var autoConnect: Boolean
        get() = MmkvManager.decodeSettingsBool(PREF_AUTOCONNECT, false)
        set(v) = MmkvManager.encodeSettings(PREF_AUTOCONNECT, v)

    // Backed by the app-wide "Start on boot" setting.
    var startOnBoot: Boolean
        get() = MmkvManager.decodeStartOnBoot()
        set(v) = MmkvManager.encodeStartOnBoot(v)

}

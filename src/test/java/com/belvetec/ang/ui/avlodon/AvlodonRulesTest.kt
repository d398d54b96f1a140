/*
 * Checks the helpers the screens rely on, under Robolectric with real MMKV storage. One group
 * covers how a server remark splits into flag, country, city, title and tag. Another covers how
 * sizes, speeds, timers, day words and plan dates are written. The rest cover how favourites and
 * subscription staleness are stored, and how theme, language and Telegram links behave. Checks
 * that depend on the app language run inside a throwaway AppCompatActivity. tearDown clears the
 * app locales and sets the theme back to system, so no test sees another's choice.
 */
package com.belvetec.ang.ui.avlodon

import android.app.AlarmManager
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import com.belvetec.ang.handler.MmkvManager
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules under the screens: parsing, formatting, the plan's dates, favourites, subscriptions, preferences. */
@RunWith(RobolectricTestRunner::class)
class AvlodonRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun tearDown() {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        AvTheme.set("system")
    }

    // AppCompat's per-app language needs a running AppCompatActivity (one without the animated UI).
    private fun inActivity(block: () -> Unit) =
        Robolectric.buildActivity(AppCompatActivity::class.java).create().apply { block() }.destroy()

    @Test fun parseServerReadsFlagLabelAndLanguage() {
        // Gives the five parsed fields in a fixed order for one comparison.
        fun p(r: String) = parseServer("g", r, 5).run { listOf(flag, country, city, title, tag) }
        // Parts are split at "|": the first gives flag and title, the rest join into the tag with
        // " · ", and the "⏳ 3d" part is left out.
        assertEquals(listOf("🇩🇪", "Германия", "Франкфурт", "Frankfurt", "Fast · x2"), p("🇩🇪 Frankfurt | Fast | ⏳ 3d | x2"))
        // A flag alone still yields a country and a city, and the title falls back to the country.
        assertEquals(listOf("🇩🇪", "Германия", "Франкфурт", "Германия", ""), p("🇩🇪"))
        // Here the text after the flag becomes both country and title, and the city stays empty.
        assertEquals(listOf("🇧🇷", "Rio", "", "Rio", ""), p("🇧🇷 Rio"))
        // No flag gives the globe, and the whole text serves as country and title.
        assertEquals(listOf("🌐", "Plain", "", "Plain", ""), p("Plain"))
        inActivity {
            AvLang.set("tg")
            // In Tajik the known country name is translated, and a trailing number stays in the
            // title.
            assertEquals(listOf("🇩🇪", "Олмон", "Франкфурт", "Олмон 2", ""), p("🇩🇪 Германия 2"))
            assertEquals("рӯз", daysWord(5))
        }
    }

    @Test fun formattersUseBinaryUnitsAndDecimalComma() {
        // Powers of 1024 with a decimal comma: bytes and KB are whole numbers (1536 rounds to 2),
        // MB has one decimal and GB two.
        assertEquals(
            listOf("1023 Б", "1 КБ", "2 КБ", "1,0 МБ", "1,5 МБ", "3,00 ГБ"),
            listOf(1023L, 1024L, 1536L, 1L shl 20, 3L shl 19, 3L shl 30).map(::formatBytes),
        )
        assertEquals(listOf("500 Б/с", "2 КБ/с", "1,5 МБ/с"), listOf(500f, 2048f, 1572864f).map(::formatSpeed))
        // 90061 s is 25 h 1 min 1 s; hours do not wrap at 24.
        assertEquals("25:01:01", formatTimer(90061))
    }

    @Test fun planDaysWordsAndDates() {
        // Russian plural forms: 1, 21 and 101 take the singular; 2 and 22 take the few form; 11,
        // 111, 12 and 14 are teens; 5 and 0 take the many form.
        assertEquals(
            "день день день дней дней дня дня дней дней дней дней",
            listOf(1L, 21, 101, 11, 111, 2, 22, 12, 14, 5, 0).joinToString(" ") { daysWord(it) },
        )
        val now = System.currentTimeMillis() / 1000
        fun u(expire: Long) = SubscriptionUsageInfo(expire = expire)
        // Whole days left, rounded toward zero: 10 days and 1 hour give 10, one hour gives 0, 25
        // hours past gives -1; an expiry of 0 or missing info gives null.
        assertEquals(listOf(10L, 0L, -1L, null, null), listOf(u(now + 10 * 86400 + 3600), u(now + 3600), u(now - 90000), u(0), null).map(::daysLeft))
        // Noon UTC falls on the same calendar day in any zone within 12 hours of UTC.
        assertEquals("01.01.2026", expireDate(u(1767268800))) // 2026-01-01 12:00 UTC
        assertNull(expireDate(u(0)))
    }

    @Test fun favouritesToggleAndIgnoreBlanks() {
        assertEquals(emptySet<String>(), AvlodonConfig.favorites())
        assertEquals(setOf("a"), AvlodonConfig.toggleFavorite("a"))
        assertEquals(setOf("a", "b"), AvlodonConfig.toggleFavorite("b"))
        assertEquals(setOf("b"), AvlodonConfig.toggleFavorite("a"))
        assertEquals(setOf("b"), AvlodonConfig.favorites())
        // Spaces, empty entries and duplicates in the stored list are dropped.
        MmkvManager.encodeSettings(AvlodonConfig.PREF_FAVORITES, " ,a,,a")
        assertEquals(setOf("a"), AvlodonConfig.favorites())
    }

    @Test fun staleSubscriptionsAndAutoUpdate() {
        val now = System.currentTimeMillis()
        val sixHours = 6 * 3_600_000L
        val subs = mapOf(
            "never" to SubscriptionItem(url = "u"),
            "fresh" to SubscriptionItem(url = "u", autoUpdate = true, updateInterval = 60, lastUpdated = now - sixHours + 60_000),
            "old" to SubscriptionItem(url = "u", autoUpdate = true, updateInterval = 720, lastUpdated = now - sixHours - 60_000),
            "local" to SubscriptionItem(),
            "off" to SubscriptionItem(url = "u", updateInterval = 60, lastUpdated = now),
        )
        subs.forEach(MmkvManager::encodeSubscription)
        // Stale means a URL and a last update more than six hours back, whatever the interval:
        // "fresh" at one minute under is not stale, "old" at one minute over is, and "never" has
        // not been updated. "local" without a URL and the unknown "none" are not stale.
        assertEquals(listOf(true, false, true, false, false, false), (subs.keys + "none").map(AvlodonConfig::subscriptionStale))
        // Turns auto-update on for each subscription with a URL. It gives "never" 360 minutes,
        // lowers "old" from 720 to 360, keeps 60 and leaves "local" untouched.
        AvlodonConfig.ensureAutoUpdate()
        assertEquals(
            listOf(true to 360L, true to 60L, true to 360L, false to 0L, true to 60L),
            subs.keys.map { MmkvManager.decodeSubscription(it)!!.run { autoUpdate to updateInterval } },
        )
        // The update is scheduled at the shortest interval.
        assertEquals(3_600_000L, shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()?.intervalMs)
    }

    @Test fun themeAndLanguageKeptAcrossRestart() {
        inActivity { AvTheme.set("dark"); AvLang.set("tg") }
        // Initializing MMKV again makes storage be read back from its files, as a new process
        // would.
        MMKV.initialize(app) // a new start reads storage from its files
        assertEquals("dark", MmkvManager.decodeSettingsString("avlodon_theme")) // what AvTheme starts with
        inActivity { assertTrue(AvLang.tj) }
    }

    @Test fun telegramOpensAppElseWebElseCopies() {
        val url = AvlodonConfig.TELEGRAM_SUPPORT_URL
        // With no app for tg: links, the web URL itself is opened.
        assertTrue(AvlodonConfig.openTelegram(app, url))
        assertEquals(url, shadowOf(app).nextStartedActivity.dataString)
        // The form the support URL takes once an app handles tg: links.
        val deep = "tg://resolve?domain=example_support_bot"
        val tg = ComponentName("org.telegram", "org.telegram.Main") // an app for tg:// links
        shadowOf(app.packageManager).run {
            addActivityIfNotPresent(tg)
            addIntentFilterForActivity(tg, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("tg") })
        }
        assertTrue(AvlodonConfig.openTelegram(app, url))
        assertEquals(deep, shadowOf(app).nextStartedActivity.dataString)
        // A context whose every startActivity throws: openTelegram then returns false and puts the
        // web URL on the clipboard.
        val failing = object : ContextWrapper(app) {
            override fun startActivity(intent: Intent) = throw ActivityNotFoundException()
        }
        assertFalse(AvlodonConfig.openTelegram(failing, url))
        assertEquals(url, app.getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)?.text)
    }
}

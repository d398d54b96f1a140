/*
 * Turns stored server entries into display records and formats sizes, speeds, timers and
 * subscription expiry for the UI. loadServersFromStorage reads each distinct guid's config and
 * delay and passes the remarks to parseServer. parseServer splits the remarks on "|", reads a flag
 * from the first part, and looks up the country and city by the flag's letter code. The Tajik
 * table and the Tajik wording in t and daysWord are used only while AvLang.tj is set.
 */
package com.belvetec.ang.ui.avlodon

import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import com.belvetec.ang.handler.MmkvManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Country/city names by country code, in Russian and in Tajik
private val COUNTRIES = mapOf(
    "SG" to ("Сингапур" to "Сингапур"),
    "NL" to ("Нидерланды" to "Амстердам"),
    "DE" to ("Германия" to "Франкфурт"),
    "FI" to ("Финляндия" to "Хельсинки"),
    "RU" to ("Россия" to "Москва"),
    "US" to ("США" to "Нью-Йорк"),
    "GB" to ("Великобритания" to "Лондон"),
    "FR" to ("Франция" to "Париж"),
    "TR" to ("Турция" to "Стамбул"),
    "KZ" to ("Казахстан" to "Алматы"),
    "JP" to ("Япония" to "Токио"),
    "PL" to ("Польша" to "Варшава"),
    "SE" to ("Швеция" to "Стокгольм"),
)

/**
 * Consulted only in Tajik mode; a code missing here falls back to the Russian entry.
 */
private val COUNTRIES_TJ = mapOf(
    "SG" to ("Сингапур" to "Сингапур"),
    "NL" to ("Нидерландия" to "Амстердам"),
    "DE" to ("Олмон" to "Франкфурт"),
    "FI" to ("Финландия" to "Хелсинки"),
    "RU" to ("Русия" to "Маскав"),
    "US" to ("ИМА" to "Ню-Йорк"),
    "GB" to ("Британияи Кабир" to "Лондон"),
    "FR" to ("Фаронса" to "Париж"),
    "TR" to ("Туркия" to "Истанбул"),
    "KZ" to ("Қазоқистон" to "Алмаато"),
    "JP" to ("Ҷопон" to "Токио"),
    "PL" to ("Лаҳистон" to "Варшава"),
    "SE" to ("Шветсия" to "Стокҳолм"),
)

fun t(ru: String, tj: String): String = if (AvLang.tj) tj else ru

// Leading regional-indicator pair -> (flag emoji, two-letter country code)
private fun flagCode(s: String): Pair<String, String>? {
    val cps = s.codePoints().toArray()
    // Regional indicators map in order onto A..Z, e.g. 0x1F1E9, 0x1F1EA give offsets 3 and 4, so
    // "DE".
    if (cps.size >= 2 && cps[0] in 0x1F1E6..0x1F1FF && cps[1] in 0x1F1E6..0x1F1FF) {
        val cc = "" + ('A' + (cps[0] - 0x1F1E6)) + ('A' + (cps[1] - 0x1F1E6))
        // The two code points take four UTF-16 chars, so substring(flag.first.length) in
        // parseServer strips exactly the flag.
        return String(cps, 0, 2) to cc
    }
    return null
}

fun parseServer(guid: String, remarks: String, ping: Long): AvServer {
    // Example: "🇩🇪 Германия | Premium | ⏳ 5d" gives head "🇩🇪 Германия" and label "Premium".
    val parts = remarks.split("|").map { it.trim() }.filter { it.isNotEmpty() }
    val head = parts.firstOrNull() ?: remarks
    val flag = flagCode(head)
    val headWithoutFlag = if (flag != null) head.substring(flag.first.length).trim() else head
    val ru = flag?.let { COUNTRIES[it.second] } // lookup always by code
    val tj = if (AvLang.tj) flag?.let { COUNTRIES_TJ[it.second] } else null
    // Without a flag or with an unknown code, the country is the head text and the city is empty.
    val (country, city) = tj ?: ru ?: (headWithoutFlag to "")
    // Parts starting with "⏳" are left out of the label.
    val label = parts.drop(1).filterNot { it.startsWith("⏳") }.joinToString(" · ")
    // A head that held only the flag shows the country name instead.
    val cleanHead = headWithoutFlag.ifEmpty { country }
    // translate the remarks-fallback head to the active language too; user labels stay original
    val displayHead =
        if (ru != null && cleanHead.startsWith(ru.first)) country + cleanHead.removePrefix(ru.first)
        else cleanHead
    return AvServer(guid, flag?.first ?: "🌐", country, city, displayHead, label, ping)
}

/**
 * Duplicate guids are dropped, guids without a config are skipped, and a missing delay gives ping
 * 0.
 */
fun loadServersFromStorage(): List<AvServer> =
    MmkvManager.decodeAllServerList().distinct().mapNotNull { guid ->
        MmkvManager.decodeServerConfig(guid)?.let { cfg ->
            parseServer(guid, cfg.remarks, MmkvManager.decodeServerAffiliationInfo(guid)?.testDelayMillis ?: 0L)
        }
    }

fun formatBytes(b: Long): String = when {
    b < 1024 -> "$b Б"
    // The ru locale uses a comma, e.g. 1572864 bytes gives "1,5 МБ".
    b < 1024 * 1024 -> String.format(Locale("ru"), "%.0f КБ", b / 1024.0)
    b < 1024L * 1024 * 1024 -> String.format(Locale("ru"), "%.1f МБ", b / 1048576.0)
    else -> String.format(Locale("ru"), "%.2f ГБ", b / 1073741824.0)
}

fun formatSpeed(bps: Float): String = when {
    bps < 1024 -> String.format(Locale("ru"), "%.0f Б/с", bps)
    bps < 1024f * 1024 -> String.format(Locale("ru"), "%.0f КБ/с", bps / 1024)
    else -> String.format(Locale("ru"), "%.1f МБ/с", bps / 1024 / 1024)
}

/**
 * Hours do not wrap at 24, e.g. 3725 gives "01:02:05".
 */
fun formatTimer(sec: Long): String =
    String.format("%02d:%02d:%02d", sec / 3600, (sec / 60) % 60, sec % 60)

fun daysWord(n: Long) = when {
    AvLang.tj -> "рӯз"
    // 1 and 21 give "день", 11 gives "дней", 3 gives "дня", 13 gives "дней".
    n % 10 == 1L && n % 100 != 11L -> "день"
    n % 10 in 2..4 && (n % 100 !in 12..14) -> "дня"
    else -> "дней"
}

/**
 * Whole days left until the subscription's expire timestamp (unix seconds),
 * or null if there is no positive expire value.
 */
fun daysLeft(u: SubscriptionUsageInfo?): Long? {
    val exp = u?.expire?.takeIf { it > 0 } ?: return null
    // Integer division truncates toward zero, so under one day left gives 0, and a long-past
    // expiry gives a negative value.
    return (exp * 1000L - System.currentTimeMillis()) / 86400000L
}

/**
 * The same expire timestamp (unix seconds) formatted as dd.MM.yyyy, or null
 * if there is no positive expire value.
 */
fun expireDate(u: SubscriptionUsageInfo?): String? {
    val exp = u?.expire?.takeIf { it > 0 } ?: return null
    // Formatted in the device's default time zone.
    return SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(Date(exp * 1000L))
}

package com.belvetec.ang.handler

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/** The app's own language, through AppCompat's per-app locales. */
object AppLocaleManager {
    /** [code] is a language tag such as "ru" or "tg"; an empty one follows the system. */
    fun setApplicationLanguage(code: String) {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(code))
    }
}

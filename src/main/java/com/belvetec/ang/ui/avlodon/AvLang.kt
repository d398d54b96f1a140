package com.belvetec.ang.ui.avlodon

import androidx.appcompat.app.AppCompatDelegate
import com.belvetec.ang.handler.AppLocaleManager
import java.util.Locale

/** RU/TJ switching through the app's per-app language (AppCompat). [tj] tells which
 * language is active; [set] applies a choice. */
object AvLang {
    val tj: Boolean
        get() {
            // Falls back to the system locale when no app locale is set.
            val lang: String = AppCompatDelegate.getApplicationLocales()[0]?.language
                ?: Locale.getDefault().language
            // Only the language code "tg" counts as TJ. Every other language, whatever it is,
            // reads as RU.
            return lang == "tg"
        }

    fun set(code: String) {
        AppLocaleManager.setApplicationLanguage(code)
    }
}

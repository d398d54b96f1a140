/*
 * Defines the bottom-navigation tabs, each holding a Russian label, a Tajik label and an icon.
 */
package com.belvetec.ang.ui.avlodon

import androidx.compose.ui.graphics.vector.ImageVector

/** Bottom-nav destinations. */
enum class AvTab(private val ru: String, private val tj: String, val icon: ImageVector) {
    Home("Главная", "Асосӣ", AvIcons.home),
    Servers("Серверы", "Серверҳо", AvIcons.globe),
    Stats("Статистика", "Омор", AvIcons.chart),
    Plans("Тарифы", "Тарифҳо", AvIcons.wallet),
    Settings("Настройки", "Танзимот", AvIcons.settings),
    ;

    /**
     * A getter, not a stored field, so it is recomputed from ru and tj on every read.
     */
    val label get() = t(ru, tj)
}

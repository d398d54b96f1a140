/*
 * Holds one back-icon composable for Box slots, kept in this object so each screen reuses the same
 * lambda instance.
 */
package com.belvetec.ang.ui.avlodon

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** ComposableSingletons$AvlodonScreensKt */
object ComposableSingletonsAvlodonScreens {
    /**
     * Centers a 22 dp icon tinted with Av.text; its content description is what t returns for the
     * two wordings.
     */
    val backIcon: @Composable BoxScope.() -> Unit = {
        Icon(
            AvIcons.back,
            t("Назад", "Бозгашт"),
            Modifier.align(Alignment.Center).size(22.dp),
            Av.text
        )
    }
}

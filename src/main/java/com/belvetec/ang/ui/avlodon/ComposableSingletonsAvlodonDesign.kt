/*
 * Keeps one empty Box-scoped composable lambda that every use shares.
 */
package com.belvetec.ang.ui.avlodon

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/** ComposableSingletons$AvlodonDesignKt */
object ComposableSingletonsAvlodonDesign {
    val emptyContent: @Composable BoxScope.() -> Unit = {}
}

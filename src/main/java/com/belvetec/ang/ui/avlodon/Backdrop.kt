/*
 * Holds observable Compose state for a backdrop: phase and energy as float states plus the root
 * size, so readers recompose on change.
 */
package com.belvetec.ang.ui.avlodon

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Size

@Stable
class Backdrop {
    var phase by mutableFloatStateOf(0f); var energy by mutableFloatStateOf(0f)
    var rootSize by mutableStateOf(Size.Zero)
}

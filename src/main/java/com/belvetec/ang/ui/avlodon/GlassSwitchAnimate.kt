/*
 * Animates a switch position to 1 when checked or 0 otherwise, suspending until it ends.
 */
package com.belvetec.ang.ui.avlodon

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun glassSwitchAnimate(
    pos: Animatable<Float, AnimationVector1D>,
    checked: Boolean,
) {
    pos.animateTo(if (checked) 1f else 0f)
}

/*
 * Springs a switch position to 1 when checked or 0 when not. A damping ratio of 0.62, below 1,
 * lets it overshoot slightly before settling.
 */
package com.belvetec.ang.ui.avlodon

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun glassSwitchSpringAnimate(
    pos: Animatable<Float, AnimationVector1D>,
    checked: Boolean,
) {
    pos.animateTo(
        targetValue = if (checked) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.62f, stiffness = 380f),
    )
}

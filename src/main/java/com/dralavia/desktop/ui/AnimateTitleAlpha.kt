/*
 * Suspends while the title alpha Animatable tweens to 1 over 360 ms, then returns.
 */
package com.dralavia.desktop.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateTitleAlpha(titleAlpha: Animatable<Float, AnimationVector1D>) {
    titleAlpha.animateTo(1f, tween(durationMillis = 360))
}

/*
 * Suspends while the logo alpha Animatable tweens to 1 over 420 ms, then returns.
 */
package com.dralavia.desktop.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateLogoAlpha(logoAlpha: Animatable<Float, AnimationVector1D>) {
    logoAlpha.animateTo(1f, tween(durationMillis = 420))
}

/*
 * Suspends while the tag alpha Animatable tweens to 1 over 380 ms, then returns.
 */
package com.dralavia.desktop.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateTagAlpha(tagAlpha: Animatable<Float, AnimationVector1D>) {
    tagAlpha.animateTo(1f, tween(durationMillis = 380))
}

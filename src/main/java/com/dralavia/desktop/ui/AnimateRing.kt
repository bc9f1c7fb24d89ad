/*
 * Waits 120 ms, then drives the ring Animatable to 1 over 900 ms with LinearOutSlowInEasing.
 */
package com.dralavia.desktop.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween

import kotlinx.coroutines.delay

internal suspend fun animateRing(ring: Animatable<Float, AnimationVector1D>) {
    // This pause delays the ring's start relative to whatever launched this coroutine.
    delay(120)
    ring.animateTo(1f, tween(durationMillis = 900, easing = LinearOutSlowInEasing))
}

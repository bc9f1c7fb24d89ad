/*
 * Plays a timed intro driven by seven Animatable values, all started from one LaunchedEffect, then
 * hands off through one guarded callback. The effect staggers its phases by awaiting some
 * animations inline while launching others to run alongside them. The UI only reads these values,
 * mostly inside graphicsLayer blocks, so most frames redraw layers rather than rebuild the layout.
 * A click anywhere on the full-screen box takes the same exit path as the end of the sequence.
 */
package com.dralavia.desktop.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralavia.desktop.AppInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/// The splash shown at startup: animated logo with a ring, title, tagline,
/// maker line, version and a loading bar. Calls onFinished once, either when
/// the animation sequence ends or when the screen is clicked.

@Composable
fun SplashScreen(onFinished: () -> Unit) {
    val logoScale = remember { Animatable(0.5f) }
    val logoAlpha = remember { Animatable(0f) }
    val ring = remember { Animatable(0f) }
    val titleAlpha = remember { Animatable(0f) }
    val titleOffset = remember { Animatable(24f) }
    val tagAlpha = remember { Animatable(0f) }
    val bar = remember { Animatable(0f) }
    // State shared by the click handler and the effect; once it is true, later calls to finish do
    // nothing.
    var done by remember { mutableStateOf(false) }

    // Builds a lambda rather than calling anything. If the splash stays on screen after a click,
    // the effect still reaches finish(), and the check on done stops a second onFinished.
    val finish = remember(onFinished) {
        {
            if (!done) {
                done = true
                onFinished()
            }
        }
    }

    // Awaited steps set the pace: the logo spring, then 360 ms for the title, then 620 ms for the
    // bar, then 120 ms. That makes the total the spring's settle time plus 1100 ms. The launched
    // fades overlap these steps, and the 780 ms ring can still be running during the title phase.
    LaunchedEffect(Unit) {
        launch { logoAlpha.animateTo(1f, tween(280)) }
        launch { ring.animateTo(1f, tween(780, easing = FastOutSlowInEasing)) }
        // A damping ratio of 0.5 makes the spring overshoot past 1 before it settles, so the logo
        // briefly draws larger than 112dp. This step has no fixed duration.
        logoScale.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 400f))
        launch { titleAlpha.animateTo(1f, tween(260)) }
        titleOffset.animateTo(0f, tween(360, easing = FastOutSlowInEasing))
        launch { tagAlpha.animateTo(1f, tween(260)) }
        bar.animateTo(1f, tween(620, easing = FastOutSlowInEasing))
        // Holds the full bar on screen briefly before handing off.
        delay(120)
        finish()
    }

    val colors = MaterialTheme.colorScheme
    // Remembered so the source survives recomposition. With indication null, a press shows no
    // ripple.
    val clicks = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .clickable(interactionSource = clicks, indication = null, onClick = { finish() }),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(200.dp), contentAlignment = Alignment.Center) {
                // Pulsing ring radiating behind the logo.
                Box(
                    Modifier
                        .size(120.dp)
                        .graphicsLayer {
                            // As ring goes from 0 to 1, the scale grows from 0.85 to 1.7. At the
                            // end the 120dp circle spans 204dp, just past its 200dp container.
                            val r = 0.85f + ring.value * 0.85f
                            scaleX = r
                            scaleY = r
                            // The opacity falls from 0.45 to 0, so the ring fades out as it
                            // expands.
                            alpha = (1f - ring.value) * 0.45f
                        }
                        .border(2.dp, colors.primary, CircleShape),
                )
                Image(
                    painter = painterResource("icon.png"),
                    contentDescription = null,
                    modifier = Modifier
                        .size(112.dp)
                        .graphicsLayer {
                            scaleX = logoScale.value
                            scaleY = logoScale.value
                            alpha = logoAlpha.value
                        }
                        .clip(RoundedCornerShape(28.dp)),
                )
            }

            Spacer(Modifier.height(8.dp))
            Text(
                "DralaViaDesk",
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.Bold,
                color = colors.onBackground,
                modifier = Modifier.graphicsLayer {
                    alpha = titleAlpha.value
                    // titleOffset is in dp, and density converts it to pixels for translationY. It
                    // starts 24dp below and slides up to its resting place.
                    translationY = titleOffset.value * density
                },
            )
            Spacer(Modifier.height(6.dp))
            // The tagline fades in with titleAlpha, alongside the title, but without the slide.
            Text(
                "Fast, simple torrents on your desktop",
                style = MaterialTheme.typography.bodyMedium,
                color = colors.onSurfaceVariant,
                modifier = Modifier.graphicsLayer { alpha = titleAlpha.value },
            )
            Spacer(Modifier.height(30.dp))

            // Loading bar.
            Box(
                Modifier
                    .width(170.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(colors.outline),
            ) {
                // bar.value is a fraction of the 170dp track; for example, 0.5 gives 85dp. It is
                // read during composition, so the bar recomposes on every frame.
                Box(
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(bar.value)
                        .background(colors.primary),
                )
            }
        }

        // Aligned to the bottom of the outer Box, outside the centered column. It fades with
        // tagAlpha during the bar phase.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 32.dp)
                .graphicsLayer { alpha = tagAlpha.value },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "An Acme Labs product",
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                color = colors.onBackground,
            )
            // The version text comes from AppInfo.VERSION.
            Text(
                "Version ${AppInfo.VERSION}",
                style = MaterialTheme.typography.labelSmall,
                color = colors.onSurfaceVariant,
            )
        }
    }
}

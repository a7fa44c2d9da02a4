/*
 * Two Compose widgets live here. The first is a custom progress bar set by tapping or dragging
 * sideways; it reports preview values while a drag is under way and a committed value on a tap or
 * when the drag ends. The second is a confetti overlay with a message pill that replays whenever
 * its trigger key changes to a positive value. The bar keeps local drag state that overrides the
 * caller's value only while a drag is active, and an effect resyncs that state from the value at
 * all other times. The overlay runs one Animatable from 0 to 1 and computes each particle's
 * position, spin and fade from that single progress on every frame.
 */
package com.soltetia.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.soltetia.app.ui.theme.LocalSoltetiaPalette
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/**
 * Tap or drag along the bar to set progress [0..maxValue].
 * Not a native [Slider] — filled region uses primary, with haptics at key moments.
 */
@Composable
fun SlideToFillProgressBar(
    value: Int,
    maxValue: Int,
    unitLabel: String,
    completedLabel: String,
    dragHint: String,
    onValuePreview: (Int) -> Unit,
    onValueCommit: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Forcing the maximum to at least 1 keeps every division by safeMax finite, so a maxValue of 0
    // or less acts as a one-step bar.
    val safeMax = maxValue.coerceAtLeast(1)
    val haptics = LocalHapticFeedback.current
    // The gesture blocks restart only when safeMax changes, so they read the callbacks through
    // updated state to always call the newest lambdas.
    val latestOnPreview by rememberUpdatedState(onValuePreview)
    val latestOnCommit by rememberUpdatedState(onValueCommit)

    // Holds 1 until the first layout reports the real width, which keeps ratioFromX from dividing
    // by zero.
    var widthPx by remember { mutableFloatStateOf(1f) }
    var isDragging by remember { mutableStateOf(false) }
    // The fill ratio shown while dragging, kept separate from the caller's value so the finger
    // leads and the parent follows.
    var dragRatio by remember { mutableFloatStateOf((value.toFloat() / safeMax).coerceIn(0f, 1f)) }
    // Records whether the completion haptic has already fired, so a drag gives one LongPress each
    // time it crosses into the full state rather than one per move event.
    var lastHapticCompleted by remember { mutableStateOf(value >= safeMax) }

    // Maps a pixel x to a 0..1 ratio and snaps the ends. On a 1000 px bar, x=970 gives 0.97 and
    // snaps to 1; x=25 gives 0.025 and snaps to 0; x=500 stays 0.5.
    fun ratioFromX(x: Float): Float {
        val raw = (x / widthPx.coerceAtLeast(1f)).coerceIn(0f, 1f)
        return when {
            raw > 0.96f -> 1f
            raw < 0.03f -> 0f
            else -> raw
        }
    }

    // Keyed on isDragging as well, so when a drag ends or is cancelled, and whenever value changes
    // outside a drag, dragRatio and the haptic flag are reset from the caller's value.
    LaunchedEffect(value, safeMax, isDragging) {
        if (!isDragging) {
            dragRatio = (value.toFloat() / safeMax).coerceIn(0f, 1f)
            lastHapticCompleted = value >= safeMax
        }
    }

    // Outside a drag the fill follows the caller's value. For example, value 3 with max 4 gives
    // 0.75, and values above max are clamped to a full bar.
    val targetRatio = if (isDragging) dragRatio else (value.toFloat() / safeMax).coerceIn(0f, 1f)
    val animatedRatio by animateFloatAsState(
        targetValue = targetRatio,
        animationSpec = if (isDragging) {
            // A zero-length tween makes the fill track the finger with no lag during a drag.
            tween(durationMillis = 0)
        } else {
            // A damping ratio of 1 lets the fill ease to a new value without overshooting past it.
            spring(dampingRatio = 1f, stiffness = 1500f)
        },
        label = "slideBarFill",
    )

    // During a drag the number comes from the ratio. A dragRatio of 0.6 with safeMax 4 gives 2.4,
    // which rounds to 2.
    val displayedValue = if (isDragging) {
        (dragRatio * safeMax).roundToInt().coerceIn(0, safeMax)
    } else {
        // Only negatives are clamped, so a value above max still shows as, for example, 5 / 4.
        value.coerceAtLeast(0)
    }
    // The percentage is capped at 100 even when value exceeds max. For example, 2 of 4 gives 50.
    val pct = ((displayedValue.toFloat() / safeMax.toFloat()) * 100f).roundToInt().coerceIn(0, 100)
    // Drives both the primary border and the check-mark label.
    val isComplete = displayedValue >= safeMax

    Column(modifier = modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .border(
                    width = 1.dp,
                    color = if (isComplete) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.outlineVariant
                    },
                    shape = RoundedCornerShape(16.dp),
                )
                .onSizeChanged { widthPx = it.width.toFloat().coerceAtLeast(1f) }
                .pointerInput(safeMax) {
                    // A tap commits at once: preview and commit both receive the same step, and
                    // dragRatio snaps to that step. On a 1000 px bar with safeMax 10, a tap at
                    // x=620 gives 6.2, which rounds to 6, and dragRatio becomes 0.6.
                    detectTapGestures { offset ->
                        val ratio = ratioFromX(offset.x)
                        val committed = (safeMax * ratio).roundToInt().coerceIn(0, safeMax)
                        dragRatio = committed.toFloat() / safeMax.toFloat()
                        latestOnPreview(committed)
                        latestOnCommit(committed)
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    }
                }
                .pointerInput(safeMax) {
                    // Drag start and each move send only previews, and the commit comes from the
                    // last dragRatio when the drag ends. A cancelled drag just clears the flag
                    // without committing, so the effect above snaps the fill back to value.
                    detectHorizontalDragGestures(
                        onDragStart = { offset ->
                            isDragging = true
                            val ratio = ratioFromX(offset.x)
                            dragRatio = ratio
                            val previewVal = (safeMax * ratio).roundToInt().coerceIn(0, safeMax)
                            latestOnPreview(previewVal)
                        },
                        onDragEnd = {
                            isDragging = false
                            val committed = (dragRatio * safeMax).roundToInt().coerceIn(0, safeMax)
                            latestOnCommit(committed)
                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        },
                        onDragCancel = {
                            isDragging = false
                        },
                        onHorizontalDrag = { change, _ ->
                            change.consume()
                            val ratio = ratioFromX(change.position.x)
                            dragRatio = ratio
                            val previewVal = (safeMax * ratio).roundToInt().coerceIn(0, safeMax)
                            latestOnPreview(previewVal)
                            val nowComplete = previewVal >= safeMax
                            if (nowComplete && !lastHapticCompleted) {
                                // Fires only on the transition from below max to max while the
                                // flag is clear.
                                lastHapticCompleted = true
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            } else if (!nowComplete) {
                                // Falling back below max re-arms the flag, so crossing into full
                                // again fires another haptic.
                                lastHapticCompleted = false
                            }
                        },
                    )
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // The filled region's width is the animated ratio of the bar's width.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(animatedRatio)
                    .background(MaterialTheme.colorScheme.primary),
            ) {
                // The small grip mark is drawn only once the fill passes 8% of the width.
                if (animatedRatio > 0.08f) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = 6.dp)
                            .width(4.dp)
                            .height(24.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f)),
                    )
                }
            }

            // Both labels switch color together at one threshold of 55% fill.
            val textColor = if (animatedRatio > 0.55f) {
                MaterialTheme.colorScheme.onPrimary
            } else {
                MaterialTheme.colorScheme.onSurface
            }

            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A complete bar reads, for example, "✓ Done (4 / 4 units)", and an incomplete one
                // reads "2 / 4 units".
                Text(
                    text = if (isComplete) {
                        "✓ $completedLabel ($displayedValue / $safeMax $unitLabel)"
                    } else {
                        "$displayedValue / $safeMax $unitLabel"
                    },
                    color = textColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = "$pct%",
                    color = textColor,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // The hint text sits under the bar, separated by the 6 dp spacer.
        Text(
            text = dragHint,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Short confetti burst with a message pill (palette-themed).
 */
@Composable
fun CelebrationConfettiOverlay(
    triggerKey: Int,
    message: String,
    modifier: Modifier = Modifier,
) {
    val palette = LocalSoltetiaPalette.current
    // One shared 0..1 timeline; the particle positions, their rotation and the fade are all
    // functions of it.
    val progress = remember { Animatable(0f) }
    var visible by remember { mutableStateOf(false) }
    // The random generator has a fixed seed, so all 38 pieces get the same parameters on every
    // run. Their angles span 0 to 2π, speeds range from 180 to 620, sizes from 6 to 13 dp, and
    // total spin from -360 to 360 degrees.
    val particles = remember {
        val rng = Random(42)
        List(38) { i ->
            ConfettiParticle(
                angleRad = (rng.nextFloat() * Math.PI * 2.0).toFloat(),
                speed = 180f + rng.nextFloat() * 440f,
                sizeDp = 6f + rng.nextFloat() * 7f,
                rotationSpeed = -360f + rng.nextFloat() * 720f,
                colorIndex = i,
            )
        }
    }

    // Each new triggerKey cancels any burst in progress and starts over. A key of 0 or less does
    // nothing, so it works as the "not yet fired" state.
    LaunchedEffect(triggerKey) {
        if (triggerKey <= 0) return@LaunchedEffect
        visible = true
        // Snapping to 0 restarts the timeline even if a previous burst left it at 1.
        progress.snapTo(0f)
        progress.animateTo(
            1f,
            animationSpec = tween(durationMillis = 1350, easing = FastOutSlowInEasing),
        )
        // Hiding the overlay after the animation lets AnimatedVisibility play the pill's exit and
        // removes the canvas.
        visible = false
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (visible) {
            // Reading progress.value here recomposes the overlay on every animation frame.
            val t = progress.value
            // Alpha stays at 1 until t=0.55 and then falls linearly to 0 at t=1. For example,
            // t=0.775 gives 1 - 0.225/0.45 = 0.5.
            val alpha = (1f - ((t - 0.55f).coerceAtLeast(0f) / 0.45f)).coerceIn(0f, 1f)
            Canvas(modifier = Modifier.fillMaxSize()) {
                val cx = size.width / 2f
                // The burst originates at the horizontal center and 42% of the way down the
                // overlay.
                val cy = size.height * 0.42f
                // A downward offset grows with t squared, reaching 980 px at t=1. Because t is
                // eased progress rather than seconds, the fall follows the easing curve.
                val gravity = 980f * t * t
                particles.forEach { p ->
                    val dist = p.speed * t
                    // A piece moves outward along its angle by speed times t. For example, speed
                    // 400 at t=0.5 gives 200 px out, plus 245 px of drop.
                    val x = cx + cos(p.angleRad) * dist
                    val y = cy + sin(p.angleRad) * dist + gravity
                    // Colors cycle through the palette by particle index, so 38 pieces reuse the
                    // palette's colors in order.
                    val c = palette.confettiColors[p.colorIndex % palette.confettiColors.size]
                        .copy(alpha = alpha)
                    // Sizes are stored in dp and converted to pixels; each rectangle is 65% as
                    // tall as it is wide.
                    val sz = p.sizeDp.dp.toPx()
                    // By the end of the animation, a piece has rotated by its full rotationSpeed
                    // in degrees.
                    val deg = p.rotationSpeed * t
                    // Each piece rotates about its own center, so the spin does not move its
                    // position.
                    withTransform({ rotate(deg, pivot = Offset(x, y)) }) {
                        drawRect(
                            color = c,
                            topLeft = Offset(x - sz / 2f, y - sz / 2f),
                            size = androidx.compose.ui.geometry.Size(sz, sz * 0.65f),
                        )
                    }
                }
            }
        }
        // The pill enters by springing up from 72% scale with a bounce, and exits by shrinking to
        // 90% while fading.
        AnimatedVisibility(
            visible = visible,
            enter = scaleIn(
                initialScale = 0.72f,
                animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
            ) + fadeIn(),
            exit = scaleOut(targetScale = 0.9f) + fadeOut(),
        ) {
            // A 999 dp corner radius exceeds half the pill's height, which rounds the ends fully.
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = MaterialTheme.colorScheme.primary,
                shadowElevation = 8.dp,
            ) {
                Text(
                    text = message,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
        }
    }
}

/**
 * One confetti piece: direction and speed of its flight, its size and spin, and which palette
 * color it takes.
 */
private data class ConfettiParticle(
    val angleRad: Float,
    val speed: Float,
    val sizeDp: Float,
    val rotationSpeed: Float,
    val colorIndex: Int,
)

/*
 * Draws the app's brand mark as a two-by-two grid of rounded squares colored from the theme
 * palette, and defines a few stroked line icons as vectors. SoltetiaBrandMark reads the palette
 * from the composition local, derives gap, cell and corner sizes from the one size argument, and
 * lays out two rows inside a column fixed to that size. All icons go through one private builder
 * that fixes the viewport and stroke style, so each icon supplies only path commands.
 */
package com.soltetia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.soltetia.app.ui.theme.LocalSoltetiaPalette

@Composable
fun SoltetiaBrandMark(
    size: Dp = 28.dp,
    modifier: Modifier = Modifier,
) {
    val p = LocalSoltetiaPalette.current
    // Sizes scale with the requested size but have floors; for 28dp the gap is 3.92dp, each cell
    // (28 - 3.92) / 2 = 12.04dp and the corner 3.01dp, so two cells plus one gap fill the 28dp
    // exactly.
    val gap = (size * 0.14f).coerceAtLeast(2.dp)
    val cell = ((size - gap) / 2f).coerceAtLeast(4.dp)
    val corner = (cell * 0.25f).coerceAtLeast(2.dp)

    Column(
        modifier = modifier.size(size),
        verticalArrangement = Arrangement.spacedBy(gap),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.Top,
        ) {
            Box(Modifier.size(cell).clip(RoundedCornerShape(corner)).background(p.heat2))
            Box(Modifier.size(cell).clip(RoundedCornerShape(corner)).background(p.heat4))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.Top,
        ) {
            Box(Modifier.size(cell).clip(RoundedCornerShape(corner)).background(p.heat3))
            Box(Modifier.size(cell).clip(RoundedCornerShape(corner)).background(p.heat4))
        }
    }
}

/**
 * Small line icons drawn on a 24x24 grid, so the app needs no extended icon set for them.
 */
object SoltetiaIcons {
    /**
     * Each icon is built once, on first access, and the same ImageVector is returned afterwards.
     */
    val Alarm: ImageVector by lazy {
        icon("Alarm") {
            // Clock face
            moveTo(12f, 5f)
            // The end point sits 0.01 left of the start because an arc whose ends coincide draws
            // nothing; with both flags set it sweeps almost the full circle of radius 8, centred
            // near (12, 13).
            arcTo(8f, 8f, 0f, true, true, 11.99f, 5f)
            // Hands
            moveTo(12f, 9f)
            lineTo(12f, 13f)
            lineTo(15f, 15f)
            // Bells
            moveTo(3f, 6f)
            lineTo(6f, 3f)
            moveTo(21f, 6f)
            lineTo(18f, 3f)
        }
    }

    val Check: ImageVector by lazy {
        icon("Check") {
            moveTo(5f, 12.5f)
            lineTo(10f, 17.5f)
            lineTo(19f, 7f)
        }
    }

    val Snowflake: ImageVector by lazy {
        icon("Snowflake") {
            // Three crossing axes
            moveTo(12f, 2f)
            lineTo(12f, 22f)
            // Each diagonal runs 17.32 across and 10 down through the centre (12, 12), so all
            // three axes are 20 long and 60 degrees apart.
            moveTo(3.34f, 7f)
            lineTo(20.66f, 17f)
            moveTo(3.34f, 17f)
            lineTo(20.66f, 7f)
            // Barbs at both ends of the vertical axis
            moveTo(9f, 4f)
            lineTo(12f, 6f)
            lineTo(15f, 4f)
            moveTo(9f, 20f)
            lineTo(12f, 18f)
            lineTo(15f, 20f)
        }
    }

    /**
     * With fill null only the outline is drawn, in a 2-unit round-capped stroke on a 24 by 24
     * viewport shown at 24dp.
     */
    private fun icon(
        name: String,
        pathBuilder: PathBuilder.() -> Unit,
    ): ImageVector = ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).path(
        fill = null,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 2f,
        strokeLineCap = StrokeCap.Round,
        pathBuilder = pathBuilder,
    ).build()
}

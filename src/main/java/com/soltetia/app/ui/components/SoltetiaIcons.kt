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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.soltetia.app.ui.theme.LocalSoltetiaPalette

@Composable
fun SoltetiaBrandMark(
    size: Dp = 28.dp,
    modifier: Modifier = Modifier,
) {
    val p = LocalSoltetiaPalette.current
    // The gap scales with the mark but never drops below 2dp.
    val gap = (size * 0.14f).coerceAtLeast(2.dp)
    // The cell size is derived from the gap, so two cells plus one gap fill the mark: at 28dp, the
    // gap is 3.92dp and each cell is 12.04dp.
    val cell = ((size - gap) / 2f).coerceAtLeast(4.dp)
    // At the default 28dp, the corner radius is about 3dp.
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

/*
 * Supplies the home top bar's action slot as a RowScope extension, showing one settings icon
 * button wired to onOpenSettings. It reads a snapshot of the app state and, only when that is
 * non-null, passes it to MonetizationPolicy.isProActive with the current epoch milliseconds from
 * the container's time provider.
 */
package com.soltetia.app.feature.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.soltetia.app.AppContainer
import com.soltetia.app.R
import com.soltetia.app.domain.LocalAppState
import com.soltetia.app.domain.MonetizationPolicy

@Composable
fun RowScope.HomeTopAppBarActions(
    onOpenPaywall: () -> Unit,
    onOpenSettings: () -> Unit,
    appState: State<LocalAppState?>,
    container: AppContainer,
) {
    val state = appState.value
    // The Pro status is evaluated, but no upgrade action is shown in the bar.
    if (state != null) {
        MonetizationPolicy.isProActive(
            state,
            container.timeProvider.nowEpochMs(),
        )
    }
    // The settings button is shown in every state, including while appState still holds null.
    IconButton(onClick = onOpenSettings) {
        Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.action_settings))
    }
}

/*
 * Renders the lifetime-plan card body: a title row with the plan label and a badge, a short
 * subtitle, and a full-width purchase button. Tapping the button asks the container's billing
 * manager to launch the "pro-lifetime" purchase on the given activity. The outcome goes into the
 * shared billingNotice state: an unavailable message when nothing launched, or null when a flow
 * started.
 */
package com.soltetia.app.feature.monetization

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.soltetia.app.AppContainer
import com.soltetia.app.R

/**
 * Card content called as content(cardScope) with the card's ColumnScope (a function type with a
 * receiver cannot be a supertype). The notice is written into caller-owned state and never read here.
 */
@Suppress("LongParameterList")
internal class PaywallLifetimeContent(
    private val lifetimeLabel: String,
    private val container: AppContainer,
    private val context: Context,
    private val activity: Activity?,
    private val billingNotice: MutableState<String?>,
) {
    /**
     * As an operator, the instance is called like a composable function with the card's scope.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // Runs the layout with the card's ColumnScope as receiver.
        cardScope.apply {
            Column(modifier = Modifier.padding(18.dp)) {
                // SpaceBetween puts the title at the start and the badge at the far end of the
                // full-width row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Joins the plan title and lifetimeLabel with a middle-dot separator, for
                    // example "<title> · <label>".
                    Text(
                        stringResource(R.string.plan_lifetime_title) + " · " + lifetimeLabel,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // maxLines = 1 keeps the badge text on a single line, however narrow the row
                    // becomes.
                    Badge(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer,
                        content = { Text(stringResource(R.string.plan_lifetime_badge), maxLines = 1) },
                    )
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    stringResource(R.string.plan_lifetime_subtitle),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(12.dp))
                OutlinedButton(
                    onClick = {
                        // Without an activity or a started purchase flow, tell the user Play billing is unavailable
                        val launched = activity != null &&
                            container.billingManager.launchPurchase(activity, "pro-lifetime")
                        billingNotice.value = if (!launched) {
                            // Uses context.getString because onClick is not composable, so
                            // stringResource cannot be called here.
                            context.getString(R.string.paywall_play_unavailable)
                        } else {
                            // Writing null after a successful launch clears any notice left by an
                            // earlier failed tap.
                            null
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.plan_lifetime_cta))
                }
            }
        }
    }
}

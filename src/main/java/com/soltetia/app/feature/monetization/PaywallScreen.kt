/*
 * Shows the Pro offer and starts Play purchases from it. Prices come from the billing manager's
 * catalog flow and fall back to configured USD amounts, except the lifetime price, which has no
 * fallback. The monthly plan is built inline. The yearly and lifetime cards are content objects,
 * remembered per activity and label and invoked inside their cards. All three receive
 * billingNotice, the single error line shown below the plans.
 */
package com.soltetia.app.feature.monetization

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.soltetia.app.AppContainer
import com.soltetia.app.BuildConfig
import com.soltetia.app.R
import java.util.Locale

/** Badge content of the yearly plan card. */
internal val paywallBadgeContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.plan_yearly_badge), maxLines = 1)
}

/** Button content of the yearly plan card. */
internal val paywallButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.go_pro_cta))
}

/**
 * The Pro offer: benefits, the monthly, yearly and lifetime plans and the legal note. A plan whose
 * purchase cannot start shows the Play-unavailable notice.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaywallScreen(
    container: AppContainer,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The Compose context may be a wrapper around the activity that Play Billing needs.
    val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
        .filterIsInstance<Activity>()
        .firstOrNull()
    // Holds at most one message; a later successful monthly launch clears it back to null.
    val billingNotice = remember { mutableStateOf<String?>(null) }
    // Collected with no initial value, so catalog is a StateFlow whose current value is used on
    // the first composition.
    val catalog by container.billingManager.catalog.collectAsStateWithLifecycle()

    // Play's own prices when it has answered, the configured USD prices otherwise.
    val monthlyPrice = catalog.monthlyFormattedPrice ?: usd(BuildConfig.PRO_MONTHLY_USD)
    val yearlyPrice = catalog.yearlyFormattedPrice ?: usd(BuildConfig.PRO_YEARLY_USD)
    // The yearly price is formatted into the plan string here, so the remembered content receives
    // finished text.
    val yearlyLabel = stringResource(R.string.plan_yearly, yearlyPrice)
    // Lifetime has no configured fallback, so the card shows a dash until Play reports a price.
    val lifetimeLabel = catalog.lifetimeFormattedPrice ?: "—"
    // Keyed on activity and label, so a price arriving from Play builds a new content object; the
    // other arguments are captured when it is built.
    val yearlyContent = remember(activity, yearlyLabel) {
        PaywallPurchaseColumnContent(activity, container, context, yearlyLabel, billingNotice)
    }
    val lifetimeContent = remember(activity, lifetimeLabel) {
        PaywallLifetimeContent(lifetimeLabel, container, context, activity, billingNotice)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.paywall_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.paywall_subtitle), style = MaterialTheme.typography.titleMedium)
            // Five fixed benefit strings, each prefixed with a check mark.
            listOf(
                R.string.paywall_benefit_1,
                R.string.paywall_benefit_2,
                R.string.paywall_benefit_3,
                R.string.paywall_benefit_4,
                R.string.paywall_benefit_5,
            ).forEach { benefit ->
                Text("✓ " + stringResource(benefit), style = MaterialTheme.typography.bodyLarge)
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        stringResource(R.string.plan_monthly, monthlyPrice),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // The && short-circuits, so without an activity launchPurchase is never called
                    // and the notice appears. A false return from launchPurchase shows the notice
                    // too, and a successful launch clears any earlier one.
                    OutlinedButton(
                        onClick = {
                            val launched = activity != null &&
                                container.billingManager.launchPurchase(activity, PlayBillingManager.MONTHLY_PLAN_ID)
                            billingNotice.value =
                                if (launched) null else context.getString(R.string.paywall_play_unavailable)
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.plan_monthly_cta)) }
                }
            }
            // Both content objects run in their card's ColumnScope: the yearly one as receiver
            // through with, and the lifetime one with this passed as the argument.
            Card(modifier = Modifier.fillMaxWidth()) { with(yearlyContent) { invoke() } }
            Card(modifier = Modifier.fillMaxWidth()) { lifetimeContent(this) }

            // Rendered only while a notice is set, in the error colour under the plans.
            billingNotice.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
            Text(
                stringResource(R.string.paywall_legal_note),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Locale.US keeps the dot as the decimal separator whatever the device locale, so 4.99 gives $4.99
 * and 9.5 gives $9.50.
 */
private fun usd(amount: Double): String = String.format(Locale.US, "$%.2f", amount)

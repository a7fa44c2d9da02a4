/*
 * Shows one paywall purchase option: a row with the yearly label and a badge, a 12dp gap, then a
 * full-width button that tries to start a purchase. The inputs are held as fields, and the UI is
 * an invoke extension on ColumnScope, so callers must be inside a column scope to call it. The
 * button reports its result only by writing the caller's billingNotice state.
 */
package com.soltetia.app.feature.monetization

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.soltetia.app.AppContainer
import com.soltetia.app.R
import androidx.compose.foundation.layout.Spacer

/**
 * Column content as a ColumnScope member (a function type with a receiver cannot be a supertype),
 * so an instance runs as with(content) { invoke() } inside a Card. Clicking the button writes
 * billingNotice.
 */
internal class PaywallPurchaseColumnContent(
    private val activity: Activity?,
    private val container: AppContainer,
    private val context: Context,
    private val yearlyLabel: String,
    private val billingNotice: MutableState<String?>,
) {

    /**
     * The receiver only limits where this can be called; the body draws its own padded Column and
     * does not use the receiver's scope.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(18.dp),
        ) {
            // SpaceBetween across the full width puts the label at the start edge and the badge at
            // the end edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = yearlyLabel,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
                Badge(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    content = paywallBadgeContent,
                )
            }
            Spacer(Modifier.height(12.dp))
            // launched is false when activity is null or launchPurchase returns false, and either
            // case sets the unavailable message. A true result sets the notice to null, which
            // clears any message left by an earlier failed tap.
            Button(
                onClick = {
                    val launched = activity?.let { host ->
                        container.billingManager.launchPurchase(host, "pro-yearly-30off")
                    } ?: false
                    // Show a notice only when the Play purchase flow could not be started
                    billingNotice.value =
                        if (launched) null else context.getString(R.string.paywall_play_unavailable)
                },
                modifier = Modifier.fillMaxWidth(),
                content = paywallButtonContent,
            )
        }
    }
}

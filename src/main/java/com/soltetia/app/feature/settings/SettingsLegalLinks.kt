/*
 * Renders a padded block of legal actions. A full-width button hands control to the onboarding
 * callback, followed by a divider. Below it, a row of two equal-width text buttons opens the
 * privacy and terms pages for the language in legalLang through an external ACTION_VIEW intent.
 * The composable reads only values fixed at construction, so a new instance is needed to change
 * the language or the callbacks.
 */
package com.soltetia.app.feature.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Legal links block: onboarding button, divider,
 * and privacy/terms text buttons.
 */
class SettingsLegalLinks(
    private val onOpenPaywall: () -> Unit,
    private val onOpenOnboarding: () -> Unit,
    private val legalLang: String,
    private val context: Context,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be invoked inside a Column's content
     * lambda, for example as with(legalLinks) { invoke() } there.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // This Column sits inside the caller's Column and supplies its own 16dp padding and 10dp
        // spacing between the button, the divider and the row.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A tap delegates straight to onOpenOnboarding, and no navigation happens here.
            OutlinedButton(
                onClick = onOpenOnboarding,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Vedi introduzione iniziale") }

            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

            // weight(1f) on both TextButtons splits the row's width equally between the two links,
            // after the 8dp gap.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // legalLang becomes the first path segment, so "it" gives an it/privacy/ path.
                // runCatching swallows a failed startActivity, such as when no app handles the
                // link, so the tap then does nothing.
                TextButton(
                    onClick = {
                        val url = "https://legal-site.example/$legalLang/privacy/"
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        runCatching { context.startActivity(intent) }
                    },
                    modifier = Modifier.weight(1f),
                ) { Text("Privacy Policy") }

                // Uses the same launch pattern as the privacy link, with terms/ as the final path
                // segment.
                TextButton(
                    onClick = {
                        val url = "https://legal-site.example/$legalLang/terms/"
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        runCatching { context.startActivity(intent) }
                    },
                    modifier = Modifier.weight(1f),
                ) { Text("Termini di servizio") }
            }
        }
    }
}

/*
 * Holds optional display prices for the monthly, yearly and lifetime plans.
 */
package com.soltetia.app.feature.monetization

data class BillingCatalog(
    val monthlyFormattedPrice: String? = null,
    val yearlyFormattedPrice: String? = null,
    val lifetimeFormattedPrice: String? = null,
)

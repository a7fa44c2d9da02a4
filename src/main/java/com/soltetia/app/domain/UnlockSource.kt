/*
 * Names three sources an unlock can come from, as plain enum constants.
 */
package com.soltetia.app.domain

enum class UnlockSource {
    LIVE,
    REWARDED_AD_WEEK,
    PRO_EDIT,
}

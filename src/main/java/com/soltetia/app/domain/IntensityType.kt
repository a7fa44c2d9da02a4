/*
 * Declares the two intensity kinds, TIME and QUANTITY, with ordinals following declaration order.
 */
package com.soltetia.app.domain

enum class IntensityType {
    TIME,
    QUANTITY
}

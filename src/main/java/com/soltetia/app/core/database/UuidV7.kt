package com.soltetia.app.core.database

import java.security.SecureRandom
import java.util.UUID

object UuidV7 {
    private val random = SecureRandom()

    // 48-bit millisecond timestamp, version 7 nibble, 12 random bits; then RFC 4122 variant and 62 random bits.
    fun nextString(timestampMs: Long = System.currentTimeMillis()): String {
        // Only the low 48 timestamp bits are kept, shifted up past version and random bits.
        var msb = timestampMs.and(0x0000_FFFF_FFFF_FFFF) shl 16
        msb = msb or 0x0000_0000_0000_7000L
        msb = msb or random.nextInt(0x1000).toLong()

        var lsb = random.nextLong()
        // Clear the top two bits, then set the highest, giving variant bits 10.
        lsb = lsb.and(0x3FFF_FFFF_FFFF_FFFF)
        lsb = lsb or Long.MIN_VALUE
        return UUID(msb, lsb).toString()
    }
}

/*
 * Writes content as UTF-8 bytes to the document at uri, and use closes the stream afterwards.
 */
package com.soltetia.app.feature.settings

import android.content.Context
import android.net.Uri

internal suspend fun writeCsvExport(ctx: Context, uri: Uri, content: String) {
    // A null stream throws IllegalStateException, whose message reaches the caller's onFailure.
    checkNotNull(ctx.contentResolver.openOutputStream(uri)) { "Output stream unavailable" }.use {
        it.write(content.toByteArray())
    }
}

/*
 * Builds a CSV export of the app database, writes it to the chosen document, and reports the
 * outcome as a message in the shared feedback state.
 */
package com.soltetia.app.feature.settings

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.soltetia.app.AppContainer
import com.soltetia.app.R
import com.soltetia.app.core.export.HabitDataExporter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runCsvExport(
    container: AppContainer,
    context: Context,
    uri: Uri,
    exportFeedback: MutableState<String?>,
) {
    // Errors from building or writing both reach onFailure; a throwable with no message shows
    // "error" in the text.
    runCatching {
        val content = HabitDataExporter.exportCsv(container.database)
        withContext(Dispatchers.IO) { writeCsvExport(context, uri, content) }
    }.onSuccess {
        exportFeedback.value = context.getString(R.string.settings_export_success)
    }.onFailure {
        exportFeedback.value = context.getString(R.string.settings_export_error, it.message ?: "error")
    }
}

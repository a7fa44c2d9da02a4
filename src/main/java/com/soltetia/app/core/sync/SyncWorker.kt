/*
 * Runs a repository sync in the background and reports success, retry or failure to WorkManager;
 * if the application context is not SoltetiaApp, it fails at once without retrying.
 */
package com.soltetia.app.core.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.soltetia.app.SoltetiaApp

class SyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as? SoltetiaApp ?: return Result.failure()
        return try {
            app.container.repository.syncNow()
            Result.success()
        } catch (_: Throwable) {
            // runAttemptCount starts at 0, so a failing sync is retried up to four times, and the
            // fifth failing run ends in failure.
            if (runAttemptCount < 4) Result.retry() else Result.failure()
        }
    }
}

/*
 * Runs the account deletion as a suspending call, then clears the deleting and confirm-dialog
 * flags either way before notifying the caller or publishing a localized error.
 */
package com.soltetia.app.feature.settings

import android.content.Context
import com.soltetia.app.AppContainer
import com.soltetia.app.R

/**
 * Deletes the account through the repository and reports the outcome
 * through the given callbacks.
 */
suspend fun runAccountDeletion(
    container: AppContainer,
    context: Context,
    onAccountDeleted: () -> Unit,
    setDeletingAccount: (Boolean) -> Unit,
    setShowDeleteConfirm: (Boolean) -> Unit,
    setDeleteError: (String) -> Unit,
) {
    // Any exception from deleteAccount ends up in onFailure instead of reaching the caller.
    runCatching {
        container.repository.deleteAccount()
    }.onSuccess {
        setDeletingAccount(false)
        setShowDeleteConfirm(false)
        onAccountDeleted()
    }.onFailure { err ->
        setDeletingAccount(false)
        setShowDeleteConfirm(false)
        // A null exception message falls back to the literal "error".
        setDeleteError(
            context.getString(R.string.delete_account_error, err.message ?: "error"),
        )
    }
}

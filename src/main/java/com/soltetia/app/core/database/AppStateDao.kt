/*
 * Room access to the app-state row with id 0, which can be read once, observed as a Flow, or
 * written by upsert.
 */
package com.soltetia.app.core.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface AppStateDao {
    /**
     * Emits null while no row with id 0 is stored.
     */
    @Query("SELECT * FROM local_app_state WHERE id = 0")
    fun observeState(): Flow<LocalAppStateEntity?>

    @Query("SELECT * FROM local_app_state WHERE id = 0")
    suspend fun getState(): LocalAppStateEntity?

    @Upsert
    suspend fun upsert(state: LocalAppStateEntity)
}

/*
 * Room database over seven entity tables at schema version 4, with DAOs served from one
 * process-wide instance that getInstance builds lazily. Older files are upgraded by running the
 * registered migrations in sequence, so a version 1 database goes through 1→2, 2→3 and 3→4. The
 * database is opened in write-ahead-logging mode.
 */
package com.soltetia.app.core.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        HabitEntity::class,
        HabitDailyLogEntity::class,
        SyncOutboxEntity::class,
        LocalAppStateEntity::class,
        StreakFreezeEventEntity::class,
        ActiveTimerStateEntity::class,
        HabitTimerSessionEntity::class
    ],
    version = 4,
    exportSchema = true
)
abstract class SoltetiaDatabase : RoomDatabase() {
    abstract fun habitDao(): HabitDao
    abstract fun dailyLogDao(): DailyLogDao
    abstract fun outboxDao(): OutboxDao
    abstract fun appStateDao(): AppStateDao
    abstract fun streakFreezeDao(): StreakFreezeDao
    abstract fun timerDao(): TimerDao

    companion object {
        @Volatile
        private var INSTANCE: SoltetiaDatabase? = null

        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // NOT NULL needs the DEFAULT so that existing habit rows get 0. The hour and
                // minute columns are nullable and stay null.
                db.execSQL("ALTER TABLE habits ADD COLUMN reminder_enabled INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE habits ADD COLUMN reminder_hour INTEGER")
                db.execSQL("ALTER TABLE habits ADD COLUMN reminder_minute INTEGER")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE local_app_state ADD COLUMN theme_style TEXT NOT NULL DEFAULT 'CLASSIC'"
                )
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE local_app_state ADD COLUMN onboarding_completed INTEGER NOT NULL DEFAULT 0"
                )
                // This has to run after the ALTER because it reads the new column. A database with
                // at least one habit whose deleted_at_ms is NULL gets 1, while one whose habits
                // are all deleted keeps 0.
                db.execSQL(
                    "UPDATE local_app_state SET onboarding_completed = 1 WHERE EXISTS " +
                        "(SELECT 1 FROM habits WHERE deleted_at_ms IS NULL)"
                )
            }
        }

        fun getInstance(context: Context): SoltetiaDatabase {
            // The second null check inside synchronized stops two threads that both saw null from
            // each building a database. Using applicationContext keeps the singleton from holding
            // on to an Activity.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    SoltetiaDatabase::class.java,
                    "soltetia.db"
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                    .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}

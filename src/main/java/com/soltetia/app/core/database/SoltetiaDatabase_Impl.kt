/*
 * Implements the SoltetiaDatabase schema at version 4 on top of Room and SQLite, covering seven
 * tables: app state, habits, daily logs, timer sessions, active timers, streak freezes and a sync
 * outbox. createOpenHelper hands RoomOpenHelper a delegate. The delegate creates or drops the
 * tables, turns on foreign keys when a connection opens, and checks that the tables on disk match
 * the expected column, key and index layout. createInvalidationTracker lists the same seven table
 * names so observers of those tables are told about writes. clearAllTables empties every table in
 * one transaction. The DAO accessors each hand out one lazily built DAO bound to this database.
 */
package com.soltetia.app.core.database

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

/**
 * Room instantiates this concrete database. Every DAO it exposes shares this instance's open
 * helper, transactions and invalidation tracker.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
public class SoltetiaDatabase_Impl : SoltetiaDatabase() {
  /**
   * Each DAO is built only on first request, and Kotlin's default lazy is synchronized, so
   * concurrent first calls still get one shared instance. The other five lazy fields below follow
   * the same pattern.
   */
  private val appStateDaoLazy: Lazy<AppStateDao> = lazy {
    AppStateDao_Impl(this)
  }

  private val habitDaoLazy: Lazy<HabitDao> = lazy {
    HabitDao_Impl(this)
  }

  private val dailyLogDaoLazy: Lazy<DailyLogDao> = lazy {
    DailyLogDao_Impl(this)
  }

  private val timerDaoLazy: Lazy<TimerDao> = lazy {
    TimerDao_Impl(this)
  }

  private val streakFreezeDaoLazy: Lazy<StreakFreezeDao> = lazy {
    StreakFreezeDao_Impl(this)
  }

  private val outboxDaoLazy: Lazy<OutboxDao> = lazy {
    OutboxDao_Impl(this)
  }

  /**
   * Builds the SQLite open helper that Room uses for every connection. The delegate's callbacks
   * decide what happens when the file is new, has an older version, or opens normally.
   */
  protected override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    // The 4 is the schema version. RoomOpenHelper compares it with the file's stored version to
    // choose between onCreate, a migration, and a plain open. The first hash string passed after
    // the delegate must equal the one inserted into room_master_table in createAllTables.
    val _openCallback: SupportSQLiteOpenHelper.Callback = RoomOpenHelper(config, object :
        RoomOpenHelper.Delegate(4) {
      // Runs only when the database file is new. IF NOT EXISTS keeps each statement harmless if a
      // table already exists. Any column, default or index changed here must also change in
      // onValidateSchema, or the next open will fail validation.
      public override fun createAllTables(db: SupportSQLiteDatabase) {
        // The DEFAULT clauses on theme_style and onboarding_completed are echoed as the default
        // strings "'CLASSIC'" and "0" in onValidateSchema. The text must match exactly, quotes
        // included, for validation to pass.
        db.execSQL("CREATE TABLE IF NOT EXISTS `local_app_state` (`id` INTEGER NOT NULL, `local_device_id` TEXT NOT NULL, `logged_in_user_id` TEXT, `logged_in_email` TEXT, `preferred_locale` TEXT NOT NULL, `locale_confirmed_on_register` INTEGER NOT NULL, `last_pull_server_version` INTEGER NOT NULL, `is_pro_cached` INTEGER NOT NULL, `pro_entitlement_until_ms` INTEGER, `pro_monthly_freezes_remaining` INTEGER NOT NULL, `extra_habit_credits` INTEGER NOT NULL, `week_edit_unlocked_until_ms` INTEGER NOT NULL, `theme_style` TEXT NOT NULL DEFAULT 'CLASSIC', `onboarding_completed` INTEGER NOT NULL DEFAULT 0, `updated_at_ms` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS `habits` (`id` TEXT NOT NULL, `user_id` TEXT, `desire` TEXT NOT NULL, `title` TEXT NOT NULL, `intensity_type` TEXT NOT NULL, `target_intensity` INTEGER NOT NULL, `intensity_unit` TEXT NOT NULL, `frequency_type` TEXT NOT NULL, `frequency_value` INTEGER NOT NULL, `started_on` TEXT NOT NULL, `consolidation_goal_days` INTEGER NOT NULL, `consolidated_days_count` INTEGER NOT NULL, `consolidated_at_ms` INTEGER, `current_streak` INTEGER NOT NULL, `best_streak` INTEGER NOT NULL, `color_hex` TEXT NOT NULL, `is_archived` INTEGER NOT NULL, `reminder_enabled` INTEGER NOT NULL DEFAULT 0, `reminder_hour` INTEGER, `reminder_minute` INTEGER, `client_updated_at_ms` INTEGER NOT NULL, `server_version` INTEGER NOT NULL, `deleted_at_ms` INTEGER, PRIMARY KEY(`id`))")
        // A composite index on archive flag then deletion time, so lookups that filter on
        // is_archived, or on both columns, can use it.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_habits_is_archived_deleted_at_ms` ON `habits` (`is_archived`, `deleted_at_ms`)")
        // Each log row must point at an existing habit once foreign keys are on. Deleting a habit
        // deletes all of its daily logs through ON DELETE CASCADE.
        db.execSQL("CREATE TABLE IF NOT EXISTS `habit_daily_logs` (`id` TEXT NOT NULL, `habit_id` TEXT NOT NULL, `user_id` TEXT, `log_date` TEXT NOT NULL, `logged_intensity` INTEGER NOT NULL, `manual_intensity` INTEGER NOT NULL, `timer_intensity_seconds` INTEGER NOT NULL, `target_snapshot` INTEGER NOT NULL, `intensity_level` INTEGER NOT NULL, `status` TEXT NOT NULL, `unlock_source` TEXT NOT NULL, `notes` TEXT, `client_updated_at_ms` INTEGER NOT NULL, `server_version` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`habit_id`) REFERENCES `habits`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Unique on (habit_id, log_date), so a habit has at most one log per date. A second insert
        // for the same pair fails with a constraint error unless the statement carries its own
        // conflict clause.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_habit_daily_logs_habit_id_log_date` ON `habit_daily_logs` (`habit_id`, `log_date`)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `habit_timer_sessions` (`id` TEXT NOT NULL, `habit_id` TEXT NOT NULL, `user_id` TEXT, `log_date` TEXT NOT NULL, `started_at_ms` INTEGER NOT NULL, `ended_at_ms` INTEGER NOT NULL, `duration_seconds` INTEGER NOT NULL, `client_updated_at_ms` INTEGER NOT NULL, `server_version` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`habit_id`) REFERENCES `habits`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // This index is not unique, unlike the daily-log one, so one habit can hold many timer
        // sessions on the same log_date.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_habit_timer_sessions_habit_id_log_date` ON `habit_timer_sessions` (`habit_id`, `log_date`)")
        // habit_id is both the primary key and a cascading foreign key. So each habit has at most
        // one active timer row, and that row disappears when its habit is deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `active_timer_state` (`habit_id` TEXT NOT NULL, `state` TEXT NOT NULL, `started_wall_clock_ms` INTEGER NOT NULL, `started_elapsed_realtime_ms` INTEGER NOT NULL, `accumulated_seconds_before_pause` INTEGER NOT NULL, `updated_at_ms` INTEGER NOT NULL, PRIMARY KEY(`habit_id`), FOREIGN KEY(`habit_id`) REFERENCES `habits`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        db.execSQL("CREATE TABLE IF NOT EXISTS `streak_freeze_events` (`id` TEXT NOT NULL, `habit_id` TEXT NOT NULL, `user_id` TEXT, `frozen_date` TEXT NOT NULL, `funding_source` TEXT NOT NULL, `ad_nonce` TEXT, `client_updated_at_ms` INTEGER NOT NULL, `server_version` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`habit_id`) REFERENCES `habits`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // At most one freeze event per habit per frozen_date, enforced the same way as the
        // daily-log unique index.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_streak_freeze_events_habit_id_frozen_date` ON `streak_freeze_events` (`habit_id`, `frozen_date`)")
        // Outbox rows are keyed by mutation_id, so the same mutation cannot be stored twice. They
        // have no foreign key, so deleting a habit leaves its queued mutations in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_outbox` (`mutation_id` TEXT NOT NULL, `entity_type` TEXT NOT NULL, `entity_id` TEXT NOT NULL, `operation` TEXT NOT NULL, `payload_json` TEXT NOT NULL, `created_at_ms` INTEGER NOT NULL, `retry_count` INTEGER NOT NULL, `last_error` TEXT, PRIMARY KEY(`mutation_id`))")
        // Indexed on created_at_ms so rows can be read in creation order without a full sort.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_outbox_created_at_ms` ON `sync_outbox` (`created_at_ms`)")
        // Room's bookkeeping table. RoomOpenHelper reads the stored hash on later opens to detect
        // a schema that differs from the one this code expects.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9023558a589b95f068a25547e4b409c2')")
      }

      // Used when Room falls back to a destructive migration. Every table is removed, and the
      // registered callbacks are then told through onDestructiveMigration. room_master_table is
      // not dropped here.
      public override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `local_app_state`")
        db.execSQL("DROP TABLE IF EXISTS `habits`")
        db.execSQL("DROP TABLE IF EXISTS `habit_daily_logs`")
        db.execSQL("DROP TABLE IF EXISTS `habit_timer_sessions`")
        db.execSQL("DROP TABLE IF EXISTS `active_timer_state`")
        db.execSQL("DROP TABLE IF EXISTS `streak_freeze_events`")
        db.execSQL("DROP TABLE IF EXISTS `sync_outbox`")
        // mCallbacks is null when no callbacks were registered with the builder, so each loop over
        // it is guarded.
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onDestructiveMigration(db)
          }
        }
      }

      // Runs after createAllTables on a brand-new file. It only forwards to the registered
      // callbacks, so those see the tables already created.
      public override fun onCreate(db: SupportSQLiteDatabase) {
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onCreate(db)
          }
        }
      }

      // mDatabase must be set before the invalidation tracker is initialised and before callbacks
      // run, because both may go through this database.
      public override fun onOpen(db: SupportSQLiteDatabase) {
        mDatabase = db
        db.execSQL("PRAGMA foreign_keys = ON")
        // Sets up the tracking state that lets observers of the seven tables listed in
        // createInvalidationTracker be notified after writes.
        internalInitInvalidationTracker(db)
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onOpen(db)
          }
        }
      }

      // Removes FTS sync triggers before a migration runs. This schema declares no FTS tables, so
      // there is normally nothing for it to drop.
      public override fun onPreMigrate(db: SupportSQLiteDatabase) {
        dropFtsSyncTriggers(db)
      }

      public override fun onPostMigrate(db: SupportSQLiteDatabase) {
      }

      // Called after a migration. For each table it builds the expected TableInfo, reads the real
      // one with TableInfo.read, and returns false with an "Expected / Found" message at the first
      // mismatch. RoomOpenHelper then treats that as a failed migration. The tables are checked in
      // the same order as createAllTables.
      public override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
        val _columnsLocalAppState: HashMap<String, TableInfo.Column> = HashMap(15)
        // Column arguments are name, SQL type, not-null flag, position in the primary key (1 for
        // the first key column, 0 if not part of it), default value text, and origin. For example,
        // id here is INTEGER, NOT NULL and key position 1.
        _columnsLocalAppState.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAppState.put("local_device_id", TableInfo.Column("local_device_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAppState.put("logged_in_user_id", TableInfo.Column("logged_in_user_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAppState.put("logged_in_email", TableInfo.Column("logged_in_email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAppState.put("preferred_locale", TableInfo.Column("preferred_locale", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAppState.put("locale_confirmed_on_register", TableInfo.Column("locale_confirmed_on_register", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAppState.put("last_pull_server_version", TableInfo.Column("last_pull_server_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAppState.put("is_pro_cached", TableInfo.Column("is_pro_cached", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAppState.put("pro_entitlement_until_ms", TableInfo.Column("pro_entitlement_until_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAppState.put("pro_monthly_freezes_remaining", TableInfo.Column("pro_monthly_freezes_remaining", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAppState.put("extra_habit_credits", TableInfo.Column("extra_habit_credits", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAppState.put("week_edit_unlocked_until_ms", TableInfo.Column("week_edit_unlocked_until_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is compared as SQL text, so it keeps the single quotes that appear in the
        // CREATE statement.
        _columnsLocalAppState.put("theme_style", TableInfo.Column("theme_style", "TEXT", true, 0, "'CLASSIC'", TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAppState.put("onboarding_completed", TableInfo.Column("onboarding_completed", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAppState.put("updated_at_ms", TableInfo.Column("updated_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty sets declare that local_app_state must have no foreign keys and no indices. Adding
        // either on disk would make the equality check fail.
        val _foreignKeysLocalAppState: HashSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesLocalAppState: HashSet<TableInfo.Index> = HashSet(0)
        val _infoLocalAppState: TableInfo = TableInfo("local_app_state", _columnsLocalAppState, _foreignKeysLocalAppState, _indicesLocalAppState)
        val _existingLocalAppState: TableInfo = TableInfo.read(db, "local_app_state")
        if (!_infoLocalAppState.equals(_existingLocalAppState)) {
          return RoomOpenHelper.ValidationResult(false, "local_app_state(com.soltetia.app.core.database.LocalAppStateEntity).\n Expected:\n" +
              _infoLocalAppState + "\n Found:\n" + _existingLocalAppState)
        }
        // The capacity 23 equals the number of habit columns that follow. It only presizes the map
        // and does not limit it.
        val _columnsHabits: HashMap<String, TableInfo.Column> = HashMap(23)
        _columnsHabits.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("user_id", TableInfo.Column("user_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("desire", TableInfo.Column("desire", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("intensity_type", TableInfo.Column("intensity_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("target_intensity", TableInfo.Column("target_intensity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("intensity_unit", TableInfo.Column("intensity_unit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("frequency_type", TableInfo.Column("frequency_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("frequency_value", TableInfo.Column("frequency_value", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("started_on", TableInfo.Column("started_on", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("consolidation_goal_days", TableInfo.Column("consolidation_goal_days", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("consolidated_days_count", TableInfo.Column("consolidated_days_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("consolidated_at_ms", TableInfo.Column("consolidated_at_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("current_streak", TableInfo.Column("current_streak", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("best_streak", TableInfo.Column("best_streak", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("color_hex", TableInfo.Column("color_hex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("is_archived", TableInfo.Column("is_archived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("reminder_enabled", TableInfo.Column("reminder_enabled", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("reminder_hour", TableInfo.Column("reminder_hour", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("reminder_minute", TableInfo.Column("reminder_minute", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("client_updated_at_ms", TableInfo.Column("client_updated_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("server_version", TableInfo.Column("server_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabits.put("deleted_at_ms", TableInfo.Column("deleted_at_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHabits: HashSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesHabits: HashSet<TableInfo.Index> = HashSet(1)
        // Index arguments are name, unique flag, column order and sort order. This one is
        // non-unique over is_archived then deleted_at_ms, both ascending, matching the CREATE
        // INDEX statement.
        _indicesHabits.add(TableInfo.Index("index_habits_is_archived_deleted_at_ms", false, listOf("is_archived", "deleted_at_ms"), listOf("ASC", "ASC")))
        val _infoHabits: TableInfo = TableInfo("habits", _columnsHabits, _foreignKeysHabits, _indicesHabits)
        val _existingHabits: TableInfo = TableInfo.read(db, "habits")
        if (!_infoHabits.equals(_existingHabits)) {
          return RoomOpenHelper.ValidationResult(false, "habits(com.soltetia.app.core.database.HabitEntity).\n Expected:\n" +
              _infoHabits + "\n Found:\n" + _existingHabits)
        }
        // Expected shape of habit_daily_logs, which has 14 columns, one cascading foreign key to
        // habits, and one unique index.
        val _columnsHabitDailyLogs: HashMap<String, TableInfo.Column> = HashMap(14)
        _columnsHabitDailyLogs.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitDailyLogs.put("habit_id", TableInfo.Column("habit_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitDailyLogs.put("user_id", TableInfo.Column("user_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitDailyLogs.put("log_date", TableInfo.Column("log_date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitDailyLogs.put("logged_intensity", TableInfo.Column("logged_intensity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitDailyLogs.put("manual_intensity", TableInfo.Column("manual_intensity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitDailyLogs.put("timer_intensity_seconds", TableInfo.Column("timer_intensity_seconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitDailyLogs.put("target_snapshot", TableInfo.Column("target_snapshot", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitDailyLogs.put("intensity_level", TableInfo.Column("intensity_level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitDailyLogs.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitDailyLogs.put("unlock_source", TableInfo.Column("unlock_source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitDailyLogs.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitDailyLogs.put("client_updated_at_ms", TableInfo.Column("client_updated_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitDailyLogs.put("server_version", TableInfo.Column("server_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHabitDailyLogs: HashSet<TableInfo.ForeignKey> = HashSet(1)
        // ForeignKey arguments are the referenced table, the on-delete action, the on-update
        // action, the local columns and the referenced columns. So CASCADE, then NO ACTION,
        // mirrors "ON UPDATE NO ACTION ON DELETE CASCADE" with the clauses in the opposite order.
        _foreignKeysHabitDailyLogs.add(TableInfo.ForeignKey("habits", "CASCADE", "NO ACTION", listOf("habit_id"), listOf("id")))
        val _indicesHabitDailyLogs: HashSet<TableInfo.Index> = HashSet(1)
        // The true flag here must match the UNIQUE keyword in createAllTables. Otherwise a
        // database with a plain index on (habit_id, log_date) would fail validation.
        _indicesHabitDailyLogs.add(TableInfo.Index("index_habit_daily_logs_habit_id_log_date", true, listOf("habit_id", "log_date"), listOf("ASC", "ASC")))
        val _infoHabitDailyLogs: TableInfo = TableInfo("habit_daily_logs", _columnsHabitDailyLogs, _foreignKeysHabitDailyLogs, _indicesHabitDailyLogs)
        val _existingHabitDailyLogs: TableInfo = TableInfo.read(db, "habit_daily_logs")
        if (!_infoHabitDailyLogs.equals(_existingHabitDailyLogs)) {
          return RoomOpenHelper.ValidationResult(false, "habit_daily_logs(com.soltetia.app.core.database.HabitDailyLogEntity).\n Expected:\n" +
              _infoHabitDailyLogs + "\n Found:\n" + _existingHabitDailyLogs)
        }
        // Expected shape of habit_timer_sessions, whose index on the same column pair is declared
        // non-unique below.
        val _columnsHabitTimerSessions: HashMap<String, TableInfo.Column> = HashMap(9)
        _columnsHabitTimerSessions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitTimerSessions.put("habit_id", TableInfo.Column("habit_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitTimerSessions.put("user_id", TableInfo.Column("user_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitTimerSessions.put("log_date", TableInfo.Column("log_date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitTimerSessions.put("started_at_ms", TableInfo.Column("started_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitTimerSessions.put("ended_at_ms", TableInfo.Column("ended_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitTimerSessions.put("duration_seconds", TableInfo.Column("duration_seconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitTimerSessions.put("client_updated_at_ms", TableInfo.Column("client_updated_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHabitTimerSessions.put("server_version", TableInfo.Column("server_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHabitTimerSessions: HashSet<TableInfo.ForeignKey> = HashSet(1)
        _foreignKeysHabitTimerSessions.add(TableInfo.ForeignKey("habits", "CASCADE", "NO ACTION", listOf("habit_id"), listOf("id")))
        val _indicesHabitTimerSessions: HashSet<TableInfo.Index> = HashSet(1)
        _indicesHabitTimerSessions.add(TableInfo.Index("index_habit_timer_sessions_habit_id_log_date", false, listOf("habit_id", "log_date"), listOf("ASC", "ASC")))
        val _infoHabitTimerSessions: TableInfo = TableInfo("habit_timer_sessions", _columnsHabitTimerSessions, _foreignKeysHabitTimerSessions, _indicesHabitTimerSessions)
        val _existingHabitTimerSessions: TableInfo = TableInfo.read(db, "habit_timer_sessions")
        if (!_infoHabitTimerSessions.equals(_existingHabitTimerSessions)) {
          return RoomOpenHelper.ValidationResult(false, "habit_timer_sessions(com.soltetia.app.core.database.HabitTimerSessionEntity).\n Expected:\n" +
              _infoHabitTimerSessions + "\n Found:\n" + _existingHabitTimerSessions)
        }
        // Expected shape of active_timer_state. Its primary key column habit_id is also the
        // cascading foreign-key column, and the table has no separate indices.
        val _columnsActiveTimerState: HashMap<String, TableInfo.Column> = HashMap(6)
        _columnsActiveTimerState.put("habit_id", TableInfo.Column("habit_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActiveTimerState.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActiveTimerState.put("started_wall_clock_ms", TableInfo.Column("started_wall_clock_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActiveTimerState.put("started_elapsed_realtime_ms", TableInfo.Column("started_elapsed_realtime_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActiveTimerState.put("accumulated_seconds_before_pause", TableInfo.Column("accumulated_seconds_before_pause", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActiveTimerState.put("updated_at_ms", TableInfo.Column("updated_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysActiveTimerState: HashSet<TableInfo.ForeignKey> = HashSet(1)
        _foreignKeysActiveTimerState.add(TableInfo.ForeignKey("habits", "CASCADE", "NO ACTION", listOf("habit_id"), listOf("id")))
        val _indicesActiveTimerState: HashSet<TableInfo.Index> = HashSet(0)
        val _infoActiveTimerState: TableInfo = TableInfo("active_timer_state", _columnsActiveTimerState, _foreignKeysActiveTimerState, _indicesActiveTimerState)
        val _existingActiveTimerState: TableInfo = TableInfo.read(db, "active_timer_state")
        if (!_infoActiveTimerState.equals(_existingActiveTimerState)) {
          return RoomOpenHelper.ValidationResult(false, "active_timer_state(com.soltetia.app.core.database.ActiveTimerStateEntity).\n Expected:\n" +
              _infoActiveTimerState + "\n Found:\n" + _existingActiveTimerState)
        }
        // Expected shape of streak_freeze_events, with a unique (habit_id, frozen_date) index and
        // a nullable ad_nonce.
        val _columnsStreakFreezeEvents: HashMap<String, TableInfo.Column> = HashMap(8)
        _columnsStreakFreezeEvents.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStreakFreezeEvents.put("habit_id", TableInfo.Column("habit_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStreakFreezeEvents.put("user_id", TableInfo.Column("user_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStreakFreezeEvents.put("frozen_date", TableInfo.Column("frozen_date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStreakFreezeEvents.put("funding_source", TableInfo.Column("funding_source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStreakFreezeEvents.put("ad_nonce", TableInfo.Column("ad_nonce", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStreakFreezeEvents.put("client_updated_at_ms", TableInfo.Column("client_updated_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStreakFreezeEvents.put("server_version", TableInfo.Column("server_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStreakFreezeEvents: HashSet<TableInfo.ForeignKey> = HashSet(1)
        _foreignKeysStreakFreezeEvents.add(TableInfo.ForeignKey("habits", "CASCADE", "NO ACTION", listOf("habit_id"), listOf("id")))
        val _indicesStreakFreezeEvents: HashSet<TableInfo.Index> = HashSet(1)
        _indicesStreakFreezeEvents.add(TableInfo.Index("index_streak_freeze_events_habit_id_frozen_date", true, listOf("habit_id", "frozen_date"), listOf("ASC", "ASC")))
        val _infoStreakFreezeEvents: TableInfo = TableInfo("streak_freeze_events", _columnsStreakFreezeEvents, _foreignKeysStreakFreezeEvents, _indicesStreakFreezeEvents)
        val _existingStreakFreezeEvents: TableInfo = TableInfo.read(db, "streak_freeze_events")
        if (!_infoStreakFreezeEvents.equals(_existingStreakFreezeEvents)) {
          return RoomOpenHelper.ValidationResult(false, "streak_freeze_events(com.soltetia.app.core.database.StreakFreezeEventEntity).\n Expected:\n" +
              _infoStreakFreezeEvents + "\n Found:\n" + _existingStreakFreezeEvents)
        }
        // Expected shape of sync_outbox, with mutation_id as its only key column, no foreign keys,
        // and a single-column index on created_at_ms.
        val _columnsSyncOutbox: HashMap<String, TableInfo.Column> = HashMap(8)
        _columnsSyncOutbox.put("mutation_id", TableInfo.Column("mutation_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("entity_type", TableInfo.Column("entity_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("entity_id", TableInfo.Column("entity_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("operation", TableInfo.Column("operation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("payload_json", TableInfo.Column("payload_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("created_at_ms", TableInfo.Column("created_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("retry_count", TableInfo.Column("retry_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("last_error", TableInfo.Column("last_error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncOutbox: HashSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesSyncOutbox: HashSet<TableInfo.Index> = HashSet(1)
        _indicesSyncOutbox.add(TableInfo.Index("index_sync_outbox_created_at_ms", false, listOf("created_at_ms"), listOf("ASC")))
        val _infoSyncOutbox: TableInfo = TableInfo("sync_outbox", _columnsSyncOutbox, _foreignKeysSyncOutbox, _indicesSyncOutbox)
        val _existingSyncOutbox: TableInfo = TableInfo.read(db, "sync_outbox")
        if (!_infoSyncOutbox.equals(_existingSyncOutbox)) {
          return RoomOpenHelper.ValidationResult(false, "sync_outbox(com.soltetia.app.core.database.SyncOutboxEntity).\n Expected:\n" +
              _infoSyncOutbox + "\n Found:\n" + _existingSyncOutbox)
        }
        // Reached only when all seven tables matched their expected shape.
        return RoomOpenHelper.ValidationResult(true, null)
      }
    }, "9023558a589b95f068a25547e4b409c2", "a2b58f6aaf27f70f2fda3a6356b3a106")
    // The database file name comes from the Room configuration. With no name, the support library
    // opens an in-memory database.
    val _sqliteConfig: SupportSQLiteOpenHelper.Configuration =
        SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build()
    // The factory comes from the Room builder configuration, so the SQLite implementation
    // underneath can be swapped without changing this class.
    return config.sqliteOpenHelperFactory.create(_sqliteConfig)
  }

  /**
   * Lists the tables whose writes notify observers. A table added to the schema but left out here
   * would not trigger updates. There are no FTS shadow tables or views to map, so both maps are
   * empty.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: HashMap<String, String> = HashMap(0)
    val _viewTables: HashMap<String, Set<String>> = HashMap(0)
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "local_app_state", "habits",
        "habit_daily_logs", "habit_timer_sessions", "active_timer_state", "streak_freeze_events",
        "sync_outbox")
  }

  /**
   * Deletes every row in all seven tables while keeping the schema. It then checkpoints the
   * write-ahead log and, outside any transaction, compacts the file.
   */
  public override fun clearAllTables() {
    // Refuses to run on the main thread, because the deletes and VACUUM are blocking disk work.
    super.assertNotMainThread()
    val _db: SupportSQLiteDatabase = openHelper.writableDatabase
    // Always true, so foreign keys stay on and the deletes run with constraint checks deferred
    // rather than disabled.
    val _supportsDeferForeignKeys: Boolean = true
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE")
      }
      super.beginTransaction()
      if (_supportsDeferForeignKeys) {
        // defer_foreign_keys only lasts until the current transaction ends, so it is set after
        // beginTransaction. Constraint checks then happen at commit, when all child tables are
        // empty too, so no intermediate state fails.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE")
      }
      // Deleting habits removes dependent rows through the cascades. The child tables are still
      // cleared explicitly afterwards.
      _db.execSQL("DELETE FROM `local_app_state`")
      _db.execSQL("DELETE FROM `habits`")
      _db.execSQL("DELETE FROM `habit_daily_logs`")
      _db.execSQL("DELETE FROM `habit_timer_sessions`")
      _db.execSQL("DELETE FROM `active_timer_state`")
      _db.execSQL("DELETE FROM `streak_freeze_events`")
      _db.execSQL("DELETE FROM `sync_outbox`")
      // Marks the transaction for commit. If any delete throws first, endTransaction in the
      // finally block rolls every table back to its prior contents.
      super.setTransactionSuccessful()
    } finally {
      // Runs on both success and failure, so the transaction opened above is always closed before
      // the cleanup steps.
      super.endTransaction()
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE")
      }
      // A full checkpoint copies WAL pages back into the main file before compacting. The returned
      // cursor is closed immediately because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      // SQLite rejects VACUUM inside a transaction. So when this call happens within an outer
      // transaction, compaction is skipped and the rows are still cleared.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM")
      }
    }
  }

  /**
   * Maps each DAO interface to the type converter classes its implementation declares it needs.
   * Room checks these against the converters supplied at build time.
   */
  protected override fun getRequiredTypeConverters(): Map<Class<out Any>, List<Class<out Any>>> {
    val _typeConvertersMap: HashMap<Class<out Any>, List<Class<out Any>>> = HashMap()
    _typeConvertersMap.put(AppStateDao::class.java, AppStateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(HabitDao::class.java, HabitDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DailyLogDao::class.java, DailyLogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TimerDao::class.java, TimerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StreakFreezeDao::class.java,
        StreakFreezeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OutboxDao::class.java, OutboxDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so Room has nothing to instantiate for auto-migrations.
   */
  public override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    return HashSet()
  }

  /**
   * Returns no auto-migrations. Version upgrades depend only on migrations registered on the
   * builder or on destructive fallback.
   */
  public override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    return ArrayList()
  }

  /**
   * Each accessor returns the one lazily created instance from its field, so repeated calls share
   * the same DAO object.
   */
  public override fun appStateDao(): AppStateDao = appStateDaoLazy.value

  public override fun habitDao(): HabitDao = habitDaoLazy.value

  public override fun dailyLogDao(): DailyLogDao = dailyLogDaoLazy.value

  public override fun timerDao(): TimerDao = timerDaoLazy.value

  public override fun streakFreezeDao(): StreakFreezeDao = streakFreezeDaoLazy.value

  public override fun outboxDao(): OutboxDao = outboxDaoLazy.value
}

/*
 * Stores and reads HabitEntity rows in the SQLite table habits through Room, mapping each of the
 * 23 columns to an entity field by hand in both directions. Writes run inside a database
 * transaction: single and batch upserts share one insert-or-update adapter, while deleteAll and
 * claimAnonymousHabits reuse shared compiled statements that are acquired, bound, executed and
 * released in that order. Reads come in two shapes: Flow observers that re-run their query
 * whenever Room reports a change to the habits table, and suspend functions that query once. Most
 * reads hide soft-deleted rows by requiring deleted_at_ms to be NULL, and some further split rows
 * on is_archived being exactly 0 or 1.
 */
package com.soltetia.app.core.database

import android.database.Cursor
import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.EntityUpsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import java.util.concurrent.Callable
import kotlinx.coroutines.flow.Flow

/**
 * Silences unchecked-cast and deprecation warnings for the whole class; it has no effect on how
 * the queries or writes behave at runtime.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class HabitDao_Impl(
  __db: RoomDatabase,
) : HabitDao {
  /**
   * Database handle used by every adapter, shared statement and query below; every transaction in
   * this class begins and ends on it, and every Flow registers its table with it to learn about
   * changes.
   */
  private val __db: RoomDatabase

  /**
   * Write path for both upsert and upsertAll, pairing the INSERT adapter with the UPDATE adapter
   * built in init: it tries the insert first and, when that fails on a unique-key conflict, runs
   * the UPDATE, which targets the row with the same id. Example: with a row h1 titled A, upserting
   * h1 titled B fails the insert and updates, leaving one row h1 titled B; upserting h2 simply
   * inserts a second row.
   */
  private val __upsertionAdapterOfHabitEntity: EntityUpsertionAdapter<HabitEntity>

  /**
   * Shared compiled DELETE used by deleteAll; the same object serves every call, so each use must
   * hand it back with release.
   */
  private val __preparedStmtOfDeleteAll: SharedSQLiteStatement

  /**
   * Shared compiled UPDATE used by claimAnonymousHabits; its one placeholder receives the new
   * owner id on each call.
   */
  private val __preparedStmtOfClaimAnonymousHabits: SharedSQLiteStatement
  /**
   * Builds the adapters and shared statements once per DAO instance; creating them runs no SQL,
   * each statement is compiled only when it is first acquired for a write.
   */
  init {
    this.__db = __db
    // The first adapter is the insert half of an upsert, the second the update half; both bind the
    // same 23 values in the same positions, so a change to one bind body has to be mirrored in the
    // other.
    this.__upsertionAdapterOfHabitEntity = EntityUpsertionAdapter<HabitEntity>(object :
        EntityInsertionAdapter<HabitEntity>(__db) {
      // Column list and placeholder count must stay in step with bind below: 23 columns, 23
      // question marks, and the column at position n receives whatever bind writes to index n.
      // Adding a column means extending all three here, the UPDATE, and every read that maps rows
      // back.
      protected override fun createQuery(): String = "INSERT INTO `habits` (`id`,`user_id`,`desire`,`title`,`intensity_type`,`target_intensity`,`intensity_unit`,`frequency_type`,`frequency_value`,`started_on`,`consolidation_goal_days`,`consolidated_days_count`,`consolidated_at_ms`,`current_streak`,`best_streak`,`color_hex`,`is_archived`,`reminder_enabled`,`reminder_hour`,`reminder_minute`,`client_updated_at_ms`,`server_version`,`deleted_at_ms`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Writes entity fields into placeholders 1 to 23; nullable fields take an explicit bindNull
      // branch because bindString and bindLong accept only non-null values, while non-null fields
      // are bound directly.
      protected override fun bind(statement: SupportSQLiteStatement, entity: HabitEntity) {
        // The id goes first and is never null; it is also the value the update half matches on
        // when the insert conflicts.
        statement.bindString(1, entity.id)
        // A NULL user_id marks a habit with no owner; claimAnonymousHabits later fills in exactly
        // these rows and leaves owned rows alone.
        val _tmpUserId: String? = entity.userId
        if (_tmpUserId == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpUserId)
        }
        // desire, title, intensity_type, intensity_unit, frequency_type, started_on and color_hex
        // are bound as text with no conversion, so their stored format is whatever the entity
        // holds.
        statement.bindString(3, entity.desire)
        statement.bindString(4, entity.title)
        statement.bindString(5, entity.intensityType)
        // Int fields widen to Long because SQLite binds integers as 64-bit values; the read paths
        // narrow them back with getInt.
        statement.bindLong(6, entity.targetIntensity.toLong())
        statement.bindString(7, entity.intensityUnit)
        statement.bindString(8, entity.frequencyType)
        statement.bindLong(9, entity.frequencyValue.toLong())
        // started_on is stored as text, so every ORDER BY started_on below sorts by character
        // comparison; for example "10" sorts before "9", and the order is chronological only if
        // the strings are written so that text order and time order agree.
        statement.bindString(10, entity.startedOn)
        statement.bindLong(11, entity.consolidationGoalDays.toLong())
        statement.bindLong(12, entity.consolidatedDaysCount.toLong())
        // consolidated_at_ms stays NULL until the entity carries a value, and the reads turn NULL
        // back into a Kotlin null rather than 0.
        val _tmpConsolidatedAtMs: Long? = entity.consolidatedAtMs
        if (_tmpConsolidatedAtMs == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpConsolidatedAtMs)
        }
        statement.bindLong(14, entity.currentStreak.toLong())
        statement.bindLong(15, entity.bestStreak.toLong())
        statement.bindString(16, entity.colorHex)
        // isArchived is an Int stored unchanged; the reads test for exactly 0 (active lists) or
        // exactly 1 (archived list), so a row holding any other value appears in neither
        // observeActiveHabits nor observeArchivedHabits, only in getAllNonDeleted and the by-id
        // lookups.
        statement.bindLong(17, entity.isArchived.toLong())
        // reminderEnabled is also an Int; getHabitsWithReminders selects only rows where it equals
        // 1, so 2 or -1 would not count as enabled.
        statement.bindLong(18, entity.reminderEnabled.toLong())
        // reminder_hour and reminder_minute are bound independently, so one can be NULL while the
        // other is set; nothing in this class checks that both are present or that they fall
        // within a clock range.
        val _tmpReminderHour: Int? = entity.reminderHour
        if (_tmpReminderHour == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpReminderHour.toLong())
        }
        val _tmpReminderMinute: Int? = entity.reminderMinute
        if (_tmpReminderMinute == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmpReminderMinute.toLong())
        }
        // client_updated_at_ms and server_version are copied from the entity as given; no method
        // here changes them on its own, including claimAnonymousHabits, which rewrites user_id
        // alone.
        statement.bindLong(21, entity.clientUpdatedAtMs)
        statement.bindLong(22, entity.serverVersion)
        // deleted_at_ms is the soft-delete marker: NULL keeps the row visible to the filtered
        // queries, while any number hides it from them even though the row stays in the table and
        // still answers observeById and getById.
        val _tmpDeletedAtMs: Long? = entity.deletedAtMs
        if (_tmpDeletedAtMs == null) {
          statement.bindNull(23)
        } else {
          statement.bindLong(23, _tmpDeletedAtMs)
        }
      }
    }, object : EntityDeletionOrUpdateAdapter<HabitEntity>(__db) {
      // Rewrites every column of the row whose id matches the 24th placeholder; id is both set and
      // matched, and bind passes the same entity.id to both, so this path never changes a habit's
      // key.
      protected override fun createQuery(): String = "UPDATE `habits` SET `id` = ?,`user_id` = ?,`desire` = ?,`title` = ?,`intensity_type` = ?,`target_intensity` = ?,`intensity_unit` = ?,`frequency_type` = ?,`frequency_value` = ?,`started_on` = ?,`consolidation_goal_days` = ?,`consolidated_days_count` = ?,`consolidated_at_ms` = ?,`current_streak` = ?,`best_streak` = ?,`color_hex` = ?,`is_archived` = ?,`reminder_enabled` = ?,`reminder_hour` = ?,`reminder_minute` = ?,`client_updated_at_ms` = ?,`server_version` = ?,`deleted_at_ms` = ? WHERE `id` = ?"

      // Binds indexes 1 to 23 exactly as the insert half does, then adds the WHERE value at index
      // 24.
      protected override fun bind(statement: SupportSQLiteStatement, entity: HabitEntity) {
        statement.bindString(1, entity.id)
        val _tmpUserId: String? = entity.userId
        if (_tmpUserId == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpUserId)
        }
        statement.bindString(3, entity.desire)
        statement.bindString(4, entity.title)
        statement.bindString(5, entity.intensityType)
        statement.bindLong(6, entity.targetIntensity.toLong())
        statement.bindString(7, entity.intensityUnit)
        statement.bindString(8, entity.frequencyType)
        statement.bindLong(9, entity.frequencyValue.toLong())
        statement.bindString(10, entity.startedOn)
        statement.bindLong(11, entity.consolidationGoalDays.toLong())
        statement.bindLong(12, entity.consolidatedDaysCount.toLong())
        val _tmpConsolidatedAtMs: Long? = entity.consolidatedAtMs
        if (_tmpConsolidatedAtMs == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpConsolidatedAtMs)
        }
        statement.bindLong(14, entity.currentStreak.toLong())
        statement.bindLong(15, entity.bestStreak.toLong())
        statement.bindString(16, entity.colorHex)
        statement.bindLong(17, entity.isArchived.toLong())
        statement.bindLong(18, entity.reminderEnabled.toLong())
        val _tmpReminderHour: Int? = entity.reminderHour
        if (_tmpReminderHour == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpReminderHour.toLong())
        }
        val _tmpReminderMinute: Int? = entity.reminderMinute
        if (_tmpReminderMinute == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmpReminderMinute.toLong())
        }
        statement.bindLong(21, entity.clientUpdatedAtMs)
        statement.bindLong(22, entity.serverVersion)
        val _tmpDeletedAtMs: Long? = entity.deletedAtMs
        if (_tmpDeletedAtMs == null) {
          statement.bindNull(23)
        } else {
          statement.bindLong(23, _tmpDeletedAtMs)
        }
        // Index 24 feeds WHERE id = ?; SQLite treats an unbound parameter as NULL, and id = NULL
        // matches no row, so without this binding the update half would silently change nothing.
        statement.bindString(24, entity.id)
      }
    })
    // DELETE without a WHERE clause removes every habit of every owner, including archived and
    // soft-deleted rows; it is a hard delete, not a change to deleted_at_ms.
    this.__preparedStmtOfDeleteAll = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        return "DELETE FROM habits"
      }
    }
    // Assigns the given owner to every row whose user_id is NULL and leaves rows that already have
    // an owner untouched. Example: rows with user_id NULL, NULL and u1 claimed for u2 end as u2,
    // u2, u1.
    this.__preparedStmtOfClaimAnonymousHabits = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        return "UPDATE habits SET user_id = ? WHERE user_id IS NULL"
      }
    }
  }

  /**
   * Suspends the caller until the single upsert commits; the true argument runs the callable on
   * Room's transaction path, and the inner begin, setTransactionSuccessful and end calls decide
   * whether the change is kept.
   */
  public override suspend fun upsert(habit: HabitEntity): Unit = CoroutinesRoom.execute(__db,
      true, object : Callable<Unit> {
    public override fun call() {
      // endTransaction in the finally block commits only when setTransactionSuccessful was
      // reached; if the upsert throws, that flag stays unset, the change is rolled back, and the
      // exception then reaches the caller.
      __db.beginTransaction()
      try {
        __upsertionAdapterOfHabitEntity.upsert(habit)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Upserts the whole list in one transaction, so it is all or nothing: if the third of three
   * habits fails, the first two are rolled back as well. An empty list still opens and commits a
   * transaction that changes no rows.
   */
  public override suspend fun upsertAll(habits: List<HabitEntity>): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        // Each element goes through the same insert-then-update fallback as upsert, in list order;
        // if two elements share an id, the first inserts and the second updates, so the later
        // element's values are the ones left in the row.
        __upsertionAdapterOfHabitEntity.upsert(habits)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Wipes the table in one transaction; once it commits, every collected Flow from this DAO
   * re-queries, so the list observers emit empty lists and observeById emits null.
   */
  public override suspend fun deleteAll(): Unit = CoroutinesRoom.execute(__db, true, object :
      Callable<Unit> {
    public override fun call() {
      // The statement is acquired before the transaction opens so that the release in the outer
      // finally always pairs with it, even when beginTransaction or the delete itself throws.
      val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteAll.acquire()
      try {
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        // Handing the statement back lets the next deleteAll reuse its compiled form; skipping
        // this would leave the shared statement marked as in use.
        __preparedStmtOfDeleteAll.release(_stmt)
      }
    }
  })

  /**
   * Hands every ownerless habit to userId in one transaction. Calling it twice with different ids
   * leaves rows with the first id, because after the first call no NULL user_id remains, unless
   * new ownerless rows were upserted between the two calls.
   */
  public override suspend fun claimAnonymousHabits(userId: String): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      // Acquires the shared compiled UPDATE; the matching release sits in the outer finally so it
      // runs whether or not the update succeeds.
      val _stmt: SupportSQLiteStatement = __preparedStmtOfClaimAnonymousHabits.acquire()
      var _argIndex: Int = 1
      // The UPDATE has exactly one placeholder, so index 1 takes userId; the parameter is a
      // non-null String, so this method cannot clear ownership by writing NULL.
      _stmt.bindString(_argIndex, userId)
      try {
        __db.beginTransaction()
        try {
          // executeUpdateDelete returns the number of rows changed, which this method discards, so
          // a caller cannot tell whether any habit was actually claimed.
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfClaimAnonymousHabits.release(_stmt)
      }
    }
  })

  /**
   * Emits the live, non-archived habits when first collected and again after each committed change
   * to the habits table, ordered by started_on as text and then by id.
   */
  public override fun observeActiveHabits(): Flow<List<HabitEntity>> {
    // Both filters must hold: deleted_at_ms NULL and is_archived exactly 0. The id tiebreak keeps
    // two habits with the same started_on in the same order from one emission to the next.
    val _sql: String =
        "SELECT * FROM habits WHERE deleted_at_ms IS NULL AND is_archived = 0 ORDER BY started_on ASC, id ASC"
    // The query object is acquired once per returned Flow and reused by every re-run of call,
    // which is why it is released in finalize instead of after each query.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    // The false argument runs each query outside a transaction; the table list tells Room's
    // invalidation tracker that any write to habits should trigger a new run, even one that
    // touches only archived or deleted rows.
    return CoroutinesRoom.createFlow(__db, false, arrayOf("habits"), object :
        Callable<List<HabitEntity>> {
      public override fun call(): List<HabitEntity> {
        // Each run opens a fresh cursor on the same statement; the finally block closes it even
        // when mapping a row throws, so a failed emission does not leave the cursor open.
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // Column positions are looked up by name once per run, before the loop;
          // getColumnIndexOrThrow throws when a name is missing, so a renamed column fails the
          // query instead of reading the wrong position.
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "user_id")
          val _columnIndexOfDesire: Int = getColumnIndexOrThrow(_cursor, "desire")
          val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_cursor, "title")
          val _columnIndexOfIntensityType: Int = getColumnIndexOrThrow(_cursor, "intensity_type")
          val _columnIndexOfTargetIntensity: Int = getColumnIndexOrThrow(_cursor, "target_intensity")
          val _columnIndexOfIntensityUnit: Int = getColumnIndexOrThrow(_cursor, "intensity_unit")
          val _columnIndexOfFrequencyType: Int = getColumnIndexOrThrow(_cursor, "frequency_type")
          val _columnIndexOfFrequencyValue: Int = getColumnIndexOrThrow(_cursor, "frequency_value")
          val _columnIndexOfStartedOn: Int = getColumnIndexOrThrow(_cursor, "started_on")
          val _columnIndexOfConsolidationGoalDays: Int = getColumnIndexOrThrow(_cursor,
              "consolidation_goal_days")
          val _columnIndexOfConsolidatedDaysCount: Int = getColumnIndexOrThrow(_cursor,
              "consolidated_days_count")
          val _columnIndexOfConsolidatedAtMs: Int = getColumnIndexOrThrow(_cursor, "consolidated_at_ms")
          val _columnIndexOfCurrentStreak: Int = getColumnIndexOrThrow(_cursor, "current_streak")
          val _columnIndexOfBestStreak: Int = getColumnIndexOrThrow(_cursor, "best_streak")
          val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_cursor, "color_hex")
          val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_cursor, "is_archived")
          val _columnIndexOfReminderEnabled: Int = getColumnIndexOrThrow(_cursor, "reminder_enabled")
          val _columnIndexOfReminderHour: Int = getColumnIndexOrThrow(_cursor, "reminder_hour")
          val _columnIndexOfReminderMinute: Int = getColumnIndexOrThrow(_cursor, "reminder_minute")
          val _columnIndexOfClientUpdatedAtMs: Int = getColumnIndexOrThrow(_cursor,
              "client_updated_at_ms")
          val _columnIndexOfServerVersion: Int = getColumnIndexOrThrow(_cursor, "server_version")
          val _columnIndexOfDeletedAtMs: Int = getColumnIndexOrThrow(_cursor, "deleted_at_ms")
          // Presized to the cursor's row count so the list does not regrow while filling; an empty
          // result gives an empty list, never null.
          val _result: MutableList<HabitEntity> = ArrayList<HabitEntity>(_cursor.getCount())
          // The cursor starts before the first row, so moveToNext both advances and signals the
          // end; an empty table makes the loop body never run.
          while (_cursor.moveToNext()) {
            val _item: HabitEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_columnIndexOfId)
            // Nullable columns are tested with isNull before reading, because getString on NULL
            // gives null and getInt or getLong may give 0, which would blur the difference between
            // no value and zero.
            val _tmpUserId: String?
            if (_cursor.isNull(_columnIndexOfUserId)) {
              _tmpUserId = null
            } else {
              _tmpUserId = _cursor.getString(_columnIndexOfUserId)
            }
            val _tmpDesire: String
            _tmpDesire = _cursor.getString(_columnIndexOfDesire)
            val _tmpTitle: String
            _tmpTitle = _cursor.getString(_columnIndexOfTitle)
            val _tmpIntensityType: String
            _tmpIntensityType = _cursor.getString(_columnIndexOfIntensityType)
            val _tmpTargetIntensity: Int
            // getInt narrows the stored 64-bit value back to Int, the reverse of the toLong
            // widening in the write adapters.
            _tmpTargetIntensity = _cursor.getInt(_columnIndexOfTargetIntensity)
            val _tmpIntensityUnit: String
            _tmpIntensityUnit = _cursor.getString(_columnIndexOfIntensityUnit)
            val _tmpFrequencyType: String
            _tmpFrequencyType = _cursor.getString(_columnIndexOfFrequencyType)
            val _tmpFrequencyValue: Int
            _tmpFrequencyValue = _cursor.getInt(_columnIndexOfFrequencyValue)
            val _tmpStartedOn: String
            _tmpStartedOn = _cursor.getString(_columnIndexOfStartedOn)
            val _tmpConsolidationGoalDays: Int
            _tmpConsolidationGoalDays = _cursor.getInt(_columnIndexOfConsolidationGoalDays)
            val _tmpConsolidatedDaysCount: Int
            _tmpConsolidatedDaysCount = _cursor.getInt(_columnIndexOfConsolidatedDaysCount)
            val _tmpConsolidatedAtMs: Long?
            if (_cursor.isNull(_columnIndexOfConsolidatedAtMs)) {
              _tmpConsolidatedAtMs = null
            } else {
              _tmpConsolidatedAtMs = _cursor.getLong(_columnIndexOfConsolidatedAtMs)
            }
            val _tmpCurrentStreak: Int
            _tmpCurrentStreak = _cursor.getInt(_columnIndexOfCurrentStreak)
            val _tmpBestStreak: Int
            _tmpBestStreak = _cursor.getInt(_columnIndexOfBestStreak)
            val _tmpColorHex: String
            _tmpColorHex = _cursor.getString(_columnIndexOfColorHex)
            val _tmpIsArchived: Int
            // is_archived is read back as its raw Int; for rows from this query it is always 0
            // because of the WHERE clause.
            _tmpIsArchived = _cursor.getInt(_columnIndexOfIsArchived)
            val _tmpReminderEnabled: Int
            _tmpReminderEnabled = _cursor.getInt(_columnIndexOfReminderEnabled)
            val _tmpReminderHour: Int?
            if (_cursor.isNull(_columnIndexOfReminderHour)) {
              _tmpReminderHour = null
            } else {
              _tmpReminderHour = _cursor.getInt(_columnIndexOfReminderHour)
            }
            val _tmpReminderMinute: Int?
            if (_cursor.isNull(_columnIndexOfReminderMinute)) {
              _tmpReminderMinute = null
            } else {
              _tmpReminderMinute = _cursor.getInt(_columnIndexOfReminderMinute)
            }
            val _tmpClientUpdatedAtMs: Long
            _tmpClientUpdatedAtMs = _cursor.getLong(_columnIndexOfClientUpdatedAtMs)
            val _tmpServerVersion: Long
            _tmpServerVersion = _cursor.getLong(_columnIndexOfServerVersion)
            val _tmpDeletedAtMs: Long?
            if (_cursor.isNull(_columnIndexOfDeletedAtMs)) {
              _tmpDeletedAtMs = null
            } else {
              _tmpDeletedAtMs = _cursor.getLong(_columnIndexOfDeletedAtMs)
            }
            // Constructor arguments are positional, so they follow HabitEntity's parameter order;
            // desire and title are both strings and would swap with no compile error if the two
            // orders drifted apart.
            _item = HabitEntity(_tmpId,_tmpUserId,_tmpDesire,_tmpTitle,_tmpIntensityType,_tmpTargetIntensity,_tmpIntensityUnit,_tmpFrequencyType,_tmpFrequencyValue,_tmpStartedOn,_tmpConsolidationGoalDays,_tmpConsolidatedDaysCount,_tmpConsolidatedAtMs,_tmpCurrentStreak,_tmpBestStreak,_tmpColorHex,_tmpIsArchived,_tmpReminderEnabled,_tmpReminderHour,_tmpReminderMinute,_tmpClientUpdatedAtMs,_tmpServerVersion,_tmpDeletedAtMs)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
        }
      }

      // Runs when this callable is reclaimed after the Flow is no longer referenced, returning the
      // query object to Room; until then every emission reuses the same object.
      protected fun finalize() {
        _statement.release()
      }
    })
  }

  /**
   * Emits the archived habits, those whose is_archived is exactly 1, and excludes soft-deleted
   * ones even when archived. Example: one active, one archived and one archived-and-deleted row
   * give a list holding only the second.
   */
  public override fun observeArchivedHabits(): Flow<List<HabitEntity>> {
    // Uses the same ordering as the active list, so a habit moved between the two lists keeps its
    // place by started_on and then id.
    val _sql: String =
        "SELECT * FROM habits WHERE deleted_at_ms IS NULL AND is_archived = 1 ORDER BY started_on ASC, id ASC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    // Re-queries on any write to habits, including writes to active rows only, so collectors may
    // receive a list equal to the previous one.
    return CoroutinesRoom.createFlow(__db, false, arrayOf("habits"), object :
        Callable<List<HabitEntity>> {
      public override fun call(): List<HabitEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "user_id")
          val _columnIndexOfDesire: Int = getColumnIndexOrThrow(_cursor, "desire")
          val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_cursor, "title")
          val _columnIndexOfIntensityType: Int = getColumnIndexOrThrow(_cursor, "intensity_type")
          val _columnIndexOfTargetIntensity: Int = getColumnIndexOrThrow(_cursor, "target_intensity")
          val _columnIndexOfIntensityUnit: Int = getColumnIndexOrThrow(_cursor, "intensity_unit")
          val _columnIndexOfFrequencyType: Int = getColumnIndexOrThrow(_cursor, "frequency_type")
          val _columnIndexOfFrequencyValue: Int = getColumnIndexOrThrow(_cursor, "frequency_value")
          val _columnIndexOfStartedOn: Int = getColumnIndexOrThrow(_cursor, "started_on")
          val _columnIndexOfConsolidationGoalDays: Int = getColumnIndexOrThrow(_cursor,
              "consolidation_goal_days")
          val _columnIndexOfConsolidatedDaysCount: Int = getColumnIndexOrThrow(_cursor,
              "consolidated_days_count")
          val _columnIndexOfConsolidatedAtMs: Int = getColumnIndexOrThrow(_cursor, "consolidated_at_ms")
          val _columnIndexOfCurrentStreak: Int = getColumnIndexOrThrow(_cursor, "current_streak")
          val _columnIndexOfBestStreak: Int = getColumnIndexOrThrow(_cursor, "best_streak")
          val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_cursor, "color_hex")
          // For rows from this query is_archived is always 1, since the WHERE clause admits no
          // other value.
          val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_cursor, "is_archived")
          val _columnIndexOfReminderEnabled: Int = getColumnIndexOrThrow(_cursor, "reminder_enabled")
          val _columnIndexOfReminderHour: Int = getColumnIndexOrThrow(_cursor, "reminder_hour")
          val _columnIndexOfReminderMinute: Int = getColumnIndexOrThrow(_cursor, "reminder_minute")
          val _columnIndexOfClientUpdatedAtMs: Int = getColumnIndexOrThrow(_cursor,
              "client_updated_at_ms")
          val _columnIndexOfServerVersion: Int = getColumnIndexOrThrow(_cursor, "server_version")
          val _columnIndexOfDeletedAtMs: Int = getColumnIndexOrThrow(_cursor, "deleted_at_ms")
          // Presized to the row count; with no archived habits the Flow emits an empty list rather
          // than skipping the emission.
          val _result: MutableList<HabitEntity> = ArrayList<HabitEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: HabitEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_columnIndexOfId)
            val _tmpUserId: String?
            if (_cursor.isNull(_columnIndexOfUserId)) {
              _tmpUserId = null
            } else {
              _tmpUserId = _cursor.getString(_columnIndexOfUserId)
            }
            val _tmpDesire: String
            _tmpDesire = _cursor.getString(_columnIndexOfDesire)
            val _tmpTitle: String
            _tmpTitle = _cursor.getString(_columnIndexOfTitle)
            val _tmpIntensityType: String
            _tmpIntensityType = _cursor.getString(_columnIndexOfIntensityType)
            val _tmpTargetIntensity: Int
            _tmpTargetIntensity = _cursor.getInt(_columnIndexOfTargetIntensity)
            val _tmpIntensityUnit: String
            _tmpIntensityUnit = _cursor.getString(_columnIndexOfIntensityUnit)
            val _tmpFrequencyType: String
            _tmpFrequencyType = _cursor.getString(_columnIndexOfFrequencyType)
            val _tmpFrequencyValue: Int
            _tmpFrequencyValue = _cursor.getInt(_columnIndexOfFrequencyValue)
            val _tmpStartedOn: String
            _tmpStartedOn = _cursor.getString(_columnIndexOfStartedOn)
            val _tmpConsolidationGoalDays: Int
            _tmpConsolidationGoalDays = _cursor.getInt(_columnIndexOfConsolidationGoalDays)
            val _tmpConsolidatedDaysCount: Int
            _tmpConsolidatedDaysCount = _cursor.getInt(_columnIndexOfConsolidatedDaysCount)
            val _tmpConsolidatedAtMs: Long?
            if (_cursor.isNull(_columnIndexOfConsolidatedAtMs)) {
              _tmpConsolidatedAtMs = null
            } else {
              _tmpConsolidatedAtMs = _cursor.getLong(_columnIndexOfConsolidatedAtMs)
            }
            val _tmpCurrentStreak: Int
            _tmpCurrentStreak = _cursor.getInt(_columnIndexOfCurrentStreak)
            val _tmpBestStreak: Int
            _tmpBestStreak = _cursor.getInt(_columnIndexOfBestStreak)
            val _tmpColorHex: String
            _tmpColorHex = _cursor.getString(_columnIndexOfColorHex)
            val _tmpIsArchived: Int
            _tmpIsArchived = _cursor.getInt(_columnIndexOfIsArchived)
            val _tmpReminderEnabled: Int
            _tmpReminderEnabled = _cursor.getInt(_columnIndexOfReminderEnabled)
            val _tmpReminderHour: Int?
            if (_cursor.isNull(_columnIndexOfReminderHour)) {
              _tmpReminderHour = null
            } else {
              _tmpReminderHour = _cursor.getInt(_columnIndexOfReminderHour)
            }
            val _tmpReminderMinute: Int?
            if (_cursor.isNull(_columnIndexOfReminderMinute)) {
              _tmpReminderMinute = null
            } else {
              _tmpReminderMinute = _cursor.getInt(_columnIndexOfReminderMinute)
            }
            val _tmpClientUpdatedAtMs: Long
            _tmpClientUpdatedAtMs = _cursor.getLong(_columnIndexOfClientUpdatedAtMs)
            val _tmpServerVersion: Long
            _tmpServerVersion = _cursor.getLong(_columnIndexOfServerVersion)
            val _tmpDeletedAtMs: Long?
            if (_cursor.isNull(_columnIndexOfDeletedAtMs)) {
              _tmpDeletedAtMs = null
            } else {
              _tmpDeletedAtMs = _cursor.getLong(_columnIndexOfDeletedAtMs)
            }
            _item = HabitEntity(_tmpId,_tmpUserId,_tmpDesire,_tmpTitle,_tmpIntensityType,_tmpTargetIntensity,_tmpIntensityUnit,_tmpFrequencyType,_tmpFrequencyValue,_tmpStartedOn,_tmpConsolidationGoalDays,_tmpConsolidatedDaysCount,_tmpConsolidatedAtMs,_tmpCurrentStreak,_tmpBestStreak,_tmpColorHex,_tmpIsArchived,_tmpReminderEnabled,_tmpReminderHour,_tmpReminderMinute,_tmpClientUpdatedAtMs,_tmpServerVersion,_tmpDeletedAtMs)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
        }
      }

      // The same release-at-reclaim rule as the active list: releasing inside call would leave the
      // next re-run without a statement to query.
      protected fun finalize() {
        _statement.release()
      }
    })
  }

  /**
   * Watches one habit by id and emits null while no row matches; unlike the list observers it
   * applies no deleted or archived filter, so a soft-deleted or archived habit is still emitted
   * with its deleted_at_ms or is_archived set.
   */
  public override fun observeById(habitId: String): Flow<HabitEntity?> {
    val _sql: String = "SELECT * FROM habits WHERE id = ?"
    // Acquired with one argument slot; habitId is bound once here, before the Flow exists, and
    // every later re-run reuses that binding.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, habitId)
    // Any write to habits re-runs this query, even a write to an unrelated habit, so collectors
    // can receive an equal entity several times in a row.
    return CoroutinesRoom.createFlow(__db, false, arrayOf("habits"), object :
        Callable<HabitEntity?> {
      public override fun call(): HabitEntity? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "user_id")
          val _columnIndexOfDesire: Int = getColumnIndexOrThrow(_cursor, "desire")
          val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_cursor, "title")
          val _columnIndexOfIntensityType: Int = getColumnIndexOrThrow(_cursor, "intensity_type")
          val _columnIndexOfTargetIntensity: Int = getColumnIndexOrThrow(_cursor, "target_intensity")
          val _columnIndexOfIntensityUnit: Int = getColumnIndexOrThrow(_cursor, "intensity_unit")
          val _columnIndexOfFrequencyType: Int = getColumnIndexOrThrow(_cursor, "frequency_type")
          val _columnIndexOfFrequencyValue: Int = getColumnIndexOrThrow(_cursor, "frequency_value")
          val _columnIndexOfStartedOn: Int = getColumnIndexOrThrow(_cursor, "started_on")
          val _columnIndexOfConsolidationGoalDays: Int = getColumnIndexOrThrow(_cursor,
              "consolidation_goal_days")
          val _columnIndexOfConsolidatedDaysCount: Int = getColumnIndexOrThrow(_cursor,
              "consolidated_days_count")
          val _columnIndexOfConsolidatedAtMs: Int = getColumnIndexOrThrow(_cursor, "consolidated_at_ms")
          val _columnIndexOfCurrentStreak: Int = getColumnIndexOrThrow(_cursor, "current_streak")
          val _columnIndexOfBestStreak: Int = getColumnIndexOrThrow(_cursor, "best_streak")
          val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_cursor, "color_hex")
          val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_cursor, "is_archived")
          val _columnIndexOfReminderEnabled: Int = getColumnIndexOrThrow(_cursor, "reminder_enabled")
          val _columnIndexOfReminderHour: Int = getColumnIndexOrThrow(_cursor, "reminder_hour")
          val _columnIndexOfReminderMinute: Int = getColumnIndexOrThrow(_cursor, "reminder_minute")
          val _columnIndexOfClientUpdatedAtMs: Int = getColumnIndexOrThrow(_cursor,
              "client_updated_at_ms")
          val _columnIndexOfServerVersion: Int = getColumnIndexOrThrow(_cursor, "server_version")
          val _columnIndexOfDeletedAtMs: Int = getColumnIndexOrThrow(_cursor, "deleted_at_ms")
          // moveToFirst is false on an empty cursor, which leads to the null branch; when it is
          // true only the first row is mapped and any further rows are ignored.
          val _result: HabitEntity?
          if (_cursor.moveToFirst()) {
            val _tmpId: String
            _tmpId = _cursor.getString(_columnIndexOfId)
            val _tmpUserId: String?
            if (_cursor.isNull(_columnIndexOfUserId)) {
              _tmpUserId = null
            } else {
              _tmpUserId = _cursor.getString(_columnIndexOfUserId)
            }
            val _tmpDesire: String
            _tmpDesire = _cursor.getString(_columnIndexOfDesire)
            val _tmpTitle: String
            _tmpTitle = _cursor.getString(_columnIndexOfTitle)
            val _tmpIntensityType: String
            _tmpIntensityType = _cursor.getString(_columnIndexOfIntensityType)
            val _tmpTargetIntensity: Int
            _tmpTargetIntensity = _cursor.getInt(_columnIndexOfTargetIntensity)
            val _tmpIntensityUnit: String
            _tmpIntensityUnit = _cursor.getString(_columnIndexOfIntensityUnit)
            val _tmpFrequencyType: String
            _tmpFrequencyType = _cursor.getString(_columnIndexOfFrequencyType)
            val _tmpFrequencyValue: Int
            _tmpFrequencyValue = _cursor.getInt(_columnIndexOfFrequencyValue)
            val _tmpStartedOn: String
            _tmpStartedOn = _cursor.getString(_columnIndexOfStartedOn)
            val _tmpConsolidationGoalDays: Int
            _tmpConsolidationGoalDays = _cursor.getInt(_columnIndexOfConsolidationGoalDays)
            val _tmpConsolidatedDaysCount: Int
            _tmpConsolidatedDaysCount = _cursor.getInt(_columnIndexOfConsolidatedDaysCount)
            val _tmpConsolidatedAtMs: Long?
            if (_cursor.isNull(_columnIndexOfConsolidatedAtMs)) {
              _tmpConsolidatedAtMs = null
            } else {
              _tmpConsolidatedAtMs = _cursor.getLong(_columnIndexOfConsolidatedAtMs)
            }
            val _tmpCurrentStreak: Int
            _tmpCurrentStreak = _cursor.getInt(_columnIndexOfCurrentStreak)
            val _tmpBestStreak: Int
            _tmpBestStreak = _cursor.getInt(_columnIndexOfBestStreak)
            val _tmpColorHex: String
            _tmpColorHex = _cursor.getString(_columnIndexOfColorHex)
            val _tmpIsArchived: Int
            _tmpIsArchived = _cursor.getInt(_columnIndexOfIsArchived)
            val _tmpReminderEnabled: Int
            _tmpReminderEnabled = _cursor.getInt(_columnIndexOfReminderEnabled)
            val _tmpReminderHour: Int?
            if (_cursor.isNull(_columnIndexOfReminderHour)) {
              _tmpReminderHour = null
            } else {
              _tmpReminderHour = _cursor.getInt(_columnIndexOfReminderHour)
            }
            val _tmpReminderMinute: Int?
            if (_cursor.isNull(_columnIndexOfReminderMinute)) {
              _tmpReminderMinute = null
            } else {
              _tmpReminderMinute = _cursor.getInt(_columnIndexOfReminderMinute)
            }
            val _tmpClientUpdatedAtMs: Long
            _tmpClientUpdatedAtMs = _cursor.getLong(_columnIndexOfClientUpdatedAtMs)
            val _tmpServerVersion: Long
            _tmpServerVersion = _cursor.getLong(_columnIndexOfServerVersion)
            val _tmpDeletedAtMs: Long?
            if (_cursor.isNull(_columnIndexOfDeletedAtMs)) {
              _tmpDeletedAtMs = null
            } else {
              _tmpDeletedAtMs = _cursor.getLong(_columnIndexOfDeletedAtMs)
            }
            _result = HabitEntity(_tmpId,_tmpUserId,_tmpDesire,_tmpTitle,_tmpIntensityType,_tmpTargetIntensity,_tmpIntensityUnit,_tmpFrequencyType,_tmpFrequencyValue,_tmpStartedOn,_tmpConsolidationGoalDays,_tmpConsolidatedDaysCount,_tmpConsolidatedAtMs,_tmpCurrentStreak,_tmpBestStreak,_tmpColorHex,_tmpIsArchived,_tmpReminderEnabled,_tmpReminderHour,_tmpReminderMinute,_tmpClientUpdatedAtMs,_tmpServerVersion,_tmpDeletedAtMs)
          } else {
            // A null emission means no row had this id when the query ran, for example after
            // deleteAll; a later upsert of the same id makes the next emission non-null again.
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
        }
      }

      // Released only when the callable is reclaimed, because the bound habitId has to survive for
      // every re-query of this Flow.
      protected fun finalize() {
        _statement.release()
      }
    })
  }

  /**
   * Counts the rows observeActiveHabits would list at that moment, once, as a plain Int. Example:
   * one active, one archived and one soft-deleted row give 1.
   */
  public override suspend fun getActiveHabitCount(): Int {
    // COUNT(*) always produces exactly one row, so the value is read from column 0 of the first
    // row.
    val _sql: String = "SELECT COUNT(*) FROM habits WHERE deleted_at_ms IS NULL AND is_archived = 0"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    // The false argument runs the read outside a transaction; execute suspends the caller until
    // call returns its Int.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<Int> {
      public override fun call(): Int {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _result: Int
          if (_cursor.moveToFirst()) {
            _result = _cursor.getInt(0)
          } else {
            // An empty cursor maps to 0, the same answer an empty table produces.
            _result = 0
          }
          return _result
        } finally {
          _cursor.close()
          // Unlike the Flow observers, a one-shot query releases its statement right after its
          // single run, in the same finally block as the cursor.
          _statement.release()
        }
      }
    })
  }

  /**
   * Returns the active list once, with the same filter and ordering as observeActiveHabits; later
   * writes do not change the returned list, so callers needing updates should collect the Flow.
   */
  public override suspend fun getActiveHabitsOnce(): List<HabitEntity> {
    val _sql: String =
        "SELECT * FROM habits WHERE deleted_at_ms IS NULL AND is_archived = 0 ORDER BY started_on ASC, id ASC"
    // Acquired fresh for this call and released in the finally block below, so two concurrent
    // calls never share a query object.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object :
        Callable<List<HabitEntity>> {
      public override fun call(): List<HabitEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "user_id")
          val _columnIndexOfDesire: Int = getColumnIndexOrThrow(_cursor, "desire")
          val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_cursor, "title")
          val _columnIndexOfIntensityType: Int = getColumnIndexOrThrow(_cursor, "intensity_type")
          val _columnIndexOfTargetIntensity: Int = getColumnIndexOrThrow(_cursor, "target_intensity")
          val _columnIndexOfIntensityUnit: Int = getColumnIndexOrThrow(_cursor, "intensity_unit")
          val _columnIndexOfFrequencyType: Int = getColumnIndexOrThrow(_cursor, "frequency_type")
          val _columnIndexOfFrequencyValue: Int = getColumnIndexOrThrow(_cursor, "frequency_value")
          val _columnIndexOfStartedOn: Int = getColumnIndexOrThrow(_cursor, "started_on")
          val _columnIndexOfConsolidationGoalDays: Int = getColumnIndexOrThrow(_cursor,
              "consolidation_goal_days")
          val _columnIndexOfConsolidatedDaysCount: Int = getColumnIndexOrThrow(_cursor,
              "consolidated_days_count")
          val _columnIndexOfConsolidatedAtMs: Int = getColumnIndexOrThrow(_cursor, "consolidated_at_ms")
          val _columnIndexOfCurrentStreak: Int = getColumnIndexOrThrow(_cursor, "current_streak")
          val _columnIndexOfBestStreak: Int = getColumnIndexOrThrow(_cursor, "best_streak")
          val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_cursor, "color_hex")
          val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_cursor, "is_archived")
          val _columnIndexOfReminderEnabled: Int = getColumnIndexOrThrow(_cursor, "reminder_enabled")
          val _columnIndexOfReminderHour: Int = getColumnIndexOrThrow(_cursor, "reminder_hour")
          val _columnIndexOfReminderMinute: Int = getColumnIndexOrThrow(_cursor, "reminder_minute")
          val _columnIndexOfClientUpdatedAtMs: Int = getColumnIndexOrThrow(_cursor,
              "client_updated_at_ms")
          val _columnIndexOfServerVersion: Int = getColumnIndexOrThrow(_cursor, "server_version")
          val _columnIndexOfDeletedAtMs: Int = getColumnIndexOrThrow(_cursor, "deleted_at_ms")
          // Presized to the row count; when no habit is active the result is an empty list, not
          // null.
          val _result: MutableList<HabitEntity> = ArrayList<HabitEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: HabitEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_columnIndexOfId)
            val _tmpUserId: String?
            if (_cursor.isNull(_columnIndexOfUserId)) {
              _tmpUserId = null
            } else {
              _tmpUserId = _cursor.getString(_columnIndexOfUserId)
            }
            val _tmpDesire: String
            _tmpDesire = _cursor.getString(_columnIndexOfDesire)
            val _tmpTitle: String
            _tmpTitle = _cursor.getString(_columnIndexOfTitle)
            val _tmpIntensityType: String
            _tmpIntensityType = _cursor.getString(_columnIndexOfIntensityType)
            val _tmpTargetIntensity: Int
            _tmpTargetIntensity = _cursor.getInt(_columnIndexOfTargetIntensity)
            val _tmpIntensityUnit: String
            _tmpIntensityUnit = _cursor.getString(_columnIndexOfIntensityUnit)
            val _tmpFrequencyType: String
            _tmpFrequencyType = _cursor.getString(_columnIndexOfFrequencyType)
            val _tmpFrequencyValue: Int
            _tmpFrequencyValue = _cursor.getInt(_columnIndexOfFrequencyValue)
            val _tmpStartedOn: String
            _tmpStartedOn = _cursor.getString(_columnIndexOfStartedOn)
            val _tmpConsolidationGoalDays: Int
            _tmpConsolidationGoalDays = _cursor.getInt(_columnIndexOfConsolidationGoalDays)
            val _tmpConsolidatedDaysCount: Int
            _tmpConsolidatedDaysCount = _cursor.getInt(_columnIndexOfConsolidatedDaysCount)
            val _tmpConsolidatedAtMs: Long?
            if (_cursor.isNull(_columnIndexOfConsolidatedAtMs)) {
              _tmpConsolidatedAtMs = null
            } else {
              _tmpConsolidatedAtMs = _cursor.getLong(_columnIndexOfConsolidatedAtMs)
            }
            val _tmpCurrentStreak: Int
            _tmpCurrentStreak = _cursor.getInt(_columnIndexOfCurrentStreak)
            val _tmpBestStreak: Int
            _tmpBestStreak = _cursor.getInt(_columnIndexOfBestStreak)
            val _tmpColorHex: String
            _tmpColorHex = _cursor.getString(_columnIndexOfColorHex)
            val _tmpIsArchived: Int
            _tmpIsArchived = _cursor.getInt(_columnIndexOfIsArchived)
            val _tmpReminderEnabled: Int
            _tmpReminderEnabled = _cursor.getInt(_columnIndexOfReminderEnabled)
            val _tmpReminderHour: Int?
            if (_cursor.isNull(_columnIndexOfReminderHour)) {
              _tmpReminderHour = null
            } else {
              _tmpReminderHour = _cursor.getInt(_columnIndexOfReminderHour)
            }
            val _tmpReminderMinute: Int?
            if (_cursor.isNull(_columnIndexOfReminderMinute)) {
              _tmpReminderMinute = null
            } else {
              _tmpReminderMinute = _cursor.getInt(_columnIndexOfReminderMinute)
            }
            val _tmpClientUpdatedAtMs: Long
            _tmpClientUpdatedAtMs = _cursor.getLong(_columnIndexOfClientUpdatedAtMs)
            val _tmpServerVersion: Long
            _tmpServerVersion = _cursor.getLong(_columnIndexOfServerVersion)
            val _tmpDeletedAtMs: Long?
            if (_cursor.isNull(_columnIndexOfDeletedAtMs)) {
              _tmpDeletedAtMs = null
            } else {
              _tmpDeletedAtMs = _cursor.getLong(_columnIndexOfDeletedAtMs)
            }
            _item = HabitEntity(_tmpId,_tmpUserId,_tmpDesire,_tmpTitle,_tmpIntensityType,_tmpTargetIntensity,_tmpIntensityUnit,_tmpFrequencyType,_tmpFrequencyValue,_tmpStartedOn,_tmpConsolidationGoalDays,_tmpConsolidatedDaysCount,_tmpConsolidatedAtMs,_tmpCurrentStreak,_tmpBestStreak,_tmpColorHex,_tmpIsArchived,_tmpReminderEnabled,_tmpReminderHour,_tmpReminderMinute,_tmpClientUpdatedAtMs,_tmpServerVersion,_tmpDeletedAtMs)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
          // The statement is released exactly once, after the cursor closes, whether mapping
          // succeeded or threw.
          _statement.release()
        }
      }
    })
  }

  /**
   * Returns every row that is not soft-deleted, archived or not and of any owner, with no ORDER
   * BY, so callers must not rely on the order of the list. Example: one active, one archived and
   * one deleted row give two entities.
   */
  public override suspend fun getAllNonDeleted(): List<HabitEntity> {
    // The only filter is deleted_at_ms IS NULL; ownerless rows with a NULL user_id are included as
    // well.
    val _sql: String = "SELECT * FROM habits WHERE deleted_at_ms IS NULL"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object :
        Callable<List<HabitEntity>> {
      public override fun call(): List<HabitEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "user_id")
          val _columnIndexOfDesire: Int = getColumnIndexOrThrow(_cursor, "desire")
          val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_cursor, "title")
          val _columnIndexOfIntensityType: Int = getColumnIndexOrThrow(_cursor, "intensity_type")
          val _columnIndexOfTargetIntensity: Int = getColumnIndexOrThrow(_cursor, "target_intensity")
          val _columnIndexOfIntensityUnit: Int = getColumnIndexOrThrow(_cursor, "intensity_unit")
          val _columnIndexOfFrequencyType: Int = getColumnIndexOrThrow(_cursor, "frequency_type")
          val _columnIndexOfFrequencyValue: Int = getColumnIndexOrThrow(_cursor, "frequency_value")
          val _columnIndexOfStartedOn: Int = getColumnIndexOrThrow(_cursor, "started_on")
          val _columnIndexOfConsolidationGoalDays: Int = getColumnIndexOrThrow(_cursor,
              "consolidation_goal_days")
          val _columnIndexOfConsolidatedDaysCount: Int = getColumnIndexOrThrow(_cursor,
              "consolidated_days_count")
          val _columnIndexOfConsolidatedAtMs: Int = getColumnIndexOrThrow(_cursor, "consolidated_at_ms")
          val _columnIndexOfCurrentStreak: Int = getColumnIndexOrThrow(_cursor, "current_streak")
          val _columnIndexOfBestStreak: Int = getColumnIndexOrThrow(_cursor, "best_streak")
          val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_cursor, "color_hex")
          val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_cursor, "is_archived")
          val _columnIndexOfReminderEnabled: Int = getColumnIndexOrThrow(_cursor, "reminder_enabled")
          val _columnIndexOfReminderHour: Int = getColumnIndexOrThrow(_cursor, "reminder_hour")
          val _columnIndexOfReminderMinute: Int = getColumnIndexOrThrow(_cursor, "reminder_minute")
          val _columnIndexOfClientUpdatedAtMs: Int = getColumnIndexOrThrow(_cursor,
              "client_updated_at_ms")
          val _columnIndexOfServerVersion: Int = getColumnIndexOrThrow(_cursor, "server_version")
          val _columnIndexOfDeletedAtMs: Int = getColumnIndexOrThrow(_cursor, "deleted_at_ms")
          val _result: MutableList<HabitEntity> = ArrayList<HabitEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: HabitEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_columnIndexOfId)
            val _tmpUserId: String?
            if (_cursor.isNull(_columnIndexOfUserId)) {
              _tmpUserId = null
            } else {
              _tmpUserId = _cursor.getString(_columnIndexOfUserId)
            }
            val _tmpDesire: String
            _tmpDesire = _cursor.getString(_columnIndexOfDesire)
            val _tmpTitle: String
            _tmpTitle = _cursor.getString(_columnIndexOfTitle)
            val _tmpIntensityType: String
            _tmpIntensityType = _cursor.getString(_columnIndexOfIntensityType)
            val _tmpTargetIntensity: Int
            _tmpTargetIntensity = _cursor.getInt(_columnIndexOfTargetIntensity)
            val _tmpIntensityUnit: String
            _tmpIntensityUnit = _cursor.getString(_columnIndexOfIntensityUnit)
            val _tmpFrequencyType: String
            _tmpFrequencyType = _cursor.getString(_columnIndexOfFrequencyType)
            val _tmpFrequencyValue: Int
            _tmpFrequencyValue = _cursor.getInt(_columnIndexOfFrequencyValue)
            val _tmpStartedOn: String
            _tmpStartedOn = _cursor.getString(_columnIndexOfStartedOn)
            val _tmpConsolidationGoalDays: Int
            _tmpConsolidationGoalDays = _cursor.getInt(_columnIndexOfConsolidationGoalDays)
            val _tmpConsolidatedDaysCount: Int
            _tmpConsolidatedDaysCount = _cursor.getInt(_columnIndexOfConsolidatedDaysCount)
            val _tmpConsolidatedAtMs: Long?
            if (_cursor.isNull(_columnIndexOfConsolidatedAtMs)) {
              _tmpConsolidatedAtMs = null
            } else {
              _tmpConsolidatedAtMs = _cursor.getLong(_columnIndexOfConsolidatedAtMs)
            }
            val _tmpCurrentStreak: Int
            _tmpCurrentStreak = _cursor.getInt(_columnIndexOfCurrentStreak)
            val _tmpBestStreak: Int
            _tmpBestStreak = _cursor.getInt(_columnIndexOfBestStreak)
            val _tmpColorHex: String
            _tmpColorHex = _cursor.getString(_columnIndexOfColorHex)
            val _tmpIsArchived: Int
            _tmpIsArchived = _cursor.getInt(_columnIndexOfIsArchived)
            val _tmpReminderEnabled: Int
            _tmpReminderEnabled = _cursor.getInt(_columnIndexOfReminderEnabled)
            val _tmpReminderHour: Int?
            if (_cursor.isNull(_columnIndexOfReminderHour)) {
              _tmpReminderHour = null
            } else {
              _tmpReminderHour = _cursor.getInt(_columnIndexOfReminderHour)
            }
            val _tmpReminderMinute: Int?
            if (_cursor.isNull(_columnIndexOfReminderMinute)) {
              _tmpReminderMinute = null
            } else {
              _tmpReminderMinute = _cursor.getInt(_columnIndexOfReminderMinute)
            }
            val _tmpClientUpdatedAtMs: Long
            _tmpClientUpdatedAtMs = _cursor.getLong(_columnIndexOfClientUpdatedAtMs)
            val _tmpServerVersion: Long
            _tmpServerVersion = _cursor.getLong(_columnIndexOfServerVersion)
            val _tmpDeletedAtMs: Long?
            if (_cursor.isNull(_columnIndexOfDeletedAtMs)) {
              _tmpDeletedAtMs = null
            } else {
              _tmpDeletedAtMs = _cursor.getLong(_columnIndexOfDeletedAtMs)
            }
            _item = HabitEntity(_tmpId,_tmpUserId,_tmpDesire,_tmpTitle,_tmpIntensityType,_tmpTargetIntensity,_tmpIntensityUnit,_tmpFrequencyType,_tmpFrequencyValue,_tmpStartedOn,_tmpConsolidationGoalDays,_tmpConsolidatedDaysCount,_tmpConsolidatedAtMs,_tmpCurrentStreak,_tmpBestStreak,_tmpColorHex,_tmpIsArchived,_tmpReminderEnabled,_tmpReminderHour,_tmpReminderMinute,_tmpClientUpdatedAtMs,_tmpServerVersion,_tmpDeletedAtMs)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * One-shot counterpart of observeById: same query, same lack of deleted or archived filters, and
   * null when no row has this id.
   */
  public override suspend fun getById(habitId: String): HabitEntity? {
    val _sql: String = "SELECT * FROM habits WHERE id = ?"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    // habitId is bound before execute so the statement is complete when call runs; index 1 is the
    // query's only placeholder.
    _statement.bindString(_argIndex, habitId)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object :
        Callable<HabitEntity?> {
      public override fun call(): HabitEntity? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "user_id")
          val _columnIndexOfDesire: Int = getColumnIndexOrThrow(_cursor, "desire")
          val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_cursor, "title")
          val _columnIndexOfIntensityType: Int = getColumnIndexOrThrow(_cursor, "intensity_type")
          val _columnIndexOfTargetIntensity: Int = getColumnIndexOrThrow(_cursor, "target_intensity")
          val _columnIndexOfIntensityUnit: Int = getColumnIndexOrThrow(_cursor, "intensity_unit")
          val _columnIndexOfFrequencyType: Int = getColumnIndexOrThrow(_cursor, "frequency_type")
          val _columnIndexOfFrequencyValue: Int = getColumnIndexOrThrow(_cursor, "frequency_value")
          val _columnIndexOfStartedOn: Int = getColumnIndexOrThrow(_cursor, "started_on")
          val _columnIndexOfConsolidationGoalDays: Int = getColumnIndexOrThrow(_cursor,
              "consolidation_goal_days")
          val _columnIndexOfConsolidatedDaysCount: Int = getColumnIndexOrThrow(_cursor,
              "consolidated_days_count")
          val _columnIndexOfConsolidatedAtMs: Int = getColumnIndexOrThrow(_cursor, "consolidated_at_ms")
          val _columnIndexOfCurrentStreak: Int = getColumnIndexOrThrow(_cursor, "current_streak")
          val _columnIndexOfBestStreak: Int = getColumnIndexOrThrow(_cursor, "best_streak")
          val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_cursor, "color_hex")
          val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_cursor, "is_archived")
          val _columnIndexOfReminderEnabled: Int = getColumnIndexOrThrow(_cursor, "reminder_enabled")
          val _columnIndexOfReminderHour: Int = getColumnIndexOrThrow(_cursor, "reminder_hour")
          val _columnIndexOfReminderMinute: Int = getColumnIndexOrThrow(_cursor, "reminder_minute")
          val _columnIndexOfClientUpdatedAtMs: Int = getColumnIndexOrThrow(_cursor,
              "client_updated_at_ms")
          val _columnIndexOfServerVersion: Int = getColumnIndexOrThrow(_cursor, "server_version")
          val _columnIndexOfDeletedAtMs: Int = getColumnIndexOrThrow(_cursor, "deleted_at_ms")
          // Only the first matching row is mapped; an unknown id leaves the cursor empty and the
          // result null.
          val _result: HabitEntity?
          if (_cursor.moveToFirst()) {
            val _tmpId: String
            _tmpId = _cursor.getString(_columnIndexOfId)
            val _tmpUserId: String?
            if (_cursor.isNull(_columnIndexOfUserId)) {
              _tmpUserId = null
            } else {
              _tmpUserId = _cursor.getString(_columnIndexOfUserId)
            }
            val _tmpDesire: String
            _tmpDesire = _cursor.getString(_columnIndexOfDesire)
            val _tmpTitle: String
            _tmpTitle = _cursor.getString(_columnIndexOfTitle)
            val _tmpIntensityType: String
            _tmpIntensityType = _cursor.getString(_columnIndexOfIntensityType)
            val _tmpTargetIntensity: Int
            _tmpTargetIntensity = _cursor.getInt(_columnIndexOfTargetIntensity)
            val _tmpIntensityUnit: String
            _tmpIntensityUnit = _cursor.getString(_columnIndexOfIntensityUnit)
            val _tmpFrequencyType: String
            _tmpFrequencyType = _cursor.getString(_columnIndexOfFrequencyType)
            val _tmpFrequencyValue: Int
            _tmpFrequencyValue = _cursor.getInt(_columnIndexOfFrequencyValue)
            val _tmpStartedOn: String
            _tmpStartedOn = _cursor.getString(_columnIndexOfStartedOn)
            val _tmpConsolidationGoalDays: Int
            _tmpConsolidationGoalDays = _cursor.getInt(_columnIndexOfConsolidationGoalDays)
            val _tmpConsolidatedDaysCount: Int
            _tmpConsolidatedDaysCount = _cursor.getInt(_columnIndexOfConsolidatedDaysCount)
            val _tmpConsolidatedAtMs: Long?
            if (_cursor.isNull(_columnIndexOfConsolidatedAtMs)) {
              _tmpConsolidatedAtMs = null
            } else {
              _tmpConsolidatedAtMs = _cursor.getLong(_columnIndexOfConsolidatedAtMs)
            }
            val _tmpCurrentStreak: Int
            _tmpCurrentStreak = _cursor.getInt(_columnIndexOfCurrentStreak)
            val _tmpBestStreak: Int
            _tmpBestStreak = _cursor.getInt(_columnIndexOfBestStreak)
            val _tmpColorHex: String
            _tmpColorHex = _cursor.getString(_columnIndexOfColorHex)
            val _tmpIsArchived: Int
            _tmpIsArchived = _cursor.getInt(_columnIndexOfIsArchived)
            val _tmpReminderEnabled: Int
            _tmpReminderEnabled = _cursor.getInt(_columnIndexOfReminderEnabled)
            val _tmpReminderHour: Int?
            if (_cursor.isNull(_columnIndexOfReminderHour)) {
              _tmpReminderHour = null
            } else {
              _tmpReminderHour = _cursor.getInt(_columnIndexOfReminderHour)
            }
            val _tmpReminderMinute: Int?
            if (_cursor.isNull(_columnIndexOfReminderMinute)) {
              _tmpReminderMinute = null
            } else {
              _tmpReminderMinute = _cursor.getInt(_columnIndexOfReminderMinute)
            }
            val _tmpClientUpdatedAtMs: Long
            _tmpClientUpdatedAtMs = _cursor.getLong(_columnIndexOfClientUpdatedAtMs)
            val _tmpServerVersion: Long
            _tmpServerVersion = _cursor.getLong(_columnIndexOfServerVersion)
            val _tmpDeletedAtMs: Long?
            if (_cursor.isNull(_columnIndexOfDeletedAtMs)) {
              _tmpDeletedAtMs = null
            } else {
              _tmpDeletedAtMs = _cursor.getLong(_columnIndexOfDeletedAtMs)
            }
            _result = HabitEntity(_tmpId,_tmpUserId,_tmpDesire,_tmpTitle,_tmpIntensityType,_tmpTargetIntensity,_tmpIntensityUnit,_tmpFrequencyType,_tmpFrequencyValue,_tmpStartedOn,_tmpConsolidationGoalDays,_tmpConsolidatedDaysCount,_tmpConsolidatedAtMs,_tmpCurrentStreak,_tmpBestStreak,_tmpColorHex,_tmpIsArchived,_tmpReminderEnabled,_tmpReminderHour,_tmpReminderMinute,_tmpClientUpdatedAtMs,_tmpServerVersion,_tmpDeletedAtMs)
          } else {
            // Null covers only a missing row; a soft-deleted habit is still returned, with
            // deleted_at_ms set.
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
          // Released after the cursor closes, so each getById call holds its query object only for
          // the length of one read.
          _statement.release()
        }
      }
    })
  }

  /**
   * Returns live, non-archived habits whose reminder_enabled equals 1, with no ORDER BY; it does
   * not require reminder_hour or reminder_minute to be set, so callers may receive entities whose
   * hour or minute is null.
   */
  public override suspend fun getHabitsWithReminders(): List<HabitEntity> {
    // All three conditions must hold: a habit with reminders on that is archived or soft-deleted
    // is left out, and reminder_enabled 2 does not count.
    val _sql: String =
        "SELECT * FROM habits WHERE deleted_at_ms IS NULL AND is_archived = 0 AND reminder_enabled = 1"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object :
        Callable<List<HabitEntity>> {
      public override fun call(): List<HabitEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "user_id")
          val _columnIndexOfDesire: Int = getColumnIndexOrThrow(_cursor, "desire")
          val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_cursor, "title")
          val _columnIndexOfIntensityType: Int = getColumnIndexOrThrow(_cursor, "intensity_type")
          val _columnIndexOfTargetIntensity: Int = getColumnIndexOrThrow(_cursor, "target_intensity")
          val _columnIndexOfIntensityUnit: Int = getColumnIndexOrThrow(_cursor, "intensity_unit")
          val _columnIndexOfFrequencyType: Int = getColumnIndexOrThrow(_cursor, "frequency_type")
          val _columnIndexOfFrequencyValue: Int = getColumnIndexOrThrow(_cursor, "frequency_value")
          val _columnIndexOfStartedOn: Int = getColumnIndexOrThrow(_cursor, "started_on")
          val _columnIndexOfConsolidationGoalDays: Int = getColumnIndexOrThrow(_cursor,
              "consolidation_goal_days")
          val _columnIndexOfConsolidatedDaysCount: Int = getColumnIndexOrThrow(_cursor,
              "consolidated_days_count")
          val _columnIndexOfConsolidatedAtMs: Int = getColumnIndexOrThrow(_cursor, "consolidated_at_ms")
          val _columnIndexOfCurrentStreak: Int = getColumnIndexOrThrow(_cursor, "current_streak")
          val _columnIndexOfBestStreak: Int = getColumnIndexOrThrow(_cursor, "best_streak")
          val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_cursor, "color_hex")
          val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_cursor, "is_archived")
          val _columnIndexOfReminderEnabled: Int = getColumnIndexOrThrow(_cursor, "reminder_enabled")
          val _columnIndexOfReminderHour: Int = getColumnIndexOrThrow(_cursor, "reminder_hour")
          val _columnIndexOfReminderMinute: Int = getColumnIndexOrThrow(_cursor, "reminder_minute")
          val _columnIndexOfClientUpdatedAtMs: Int = getColumnIndexOrThrow(_cursor,
              "client_updated_at_ms")
          val _columnIndexOfServerVersion: Int = getColumnIndexOrThrow(_cursor, "server_version")
          val _columnIndexOfDeletedAtMs: Int = getColumnIndexOrThrow(_cursor, "deleted_at_ms")
          val _result: MutableList<HabitEntity> = ArrayList<HabitEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: HabitEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_columnIndexOfId)
            val _tmpUserId: String?
            if (_cursor.isNull(_columnIndexOfUserId)) {
              _tmpUserId = null
            } else {
              _tmpUserId = _cursor.getString(_columnIndexOfUserId)
            }
            val _tmpDesire: String
            _tmpDesire = _cursor.getString(_columnIndexOfDesire)
            val _tmpTitle: String
            _tmpTitle = _cursor.getString(_columnIndexOfTitle)
            val _tmpIntensityType: String
            _tmpIntensityType = _cursor.getString(_columnIndexOfIntensityType)
            val _tmpTargetIntensity: Int
            _tmpTargetIntensity = _cursor.getInt(_columnIndexOfTargetIntensity)
            val _tmpIntensityUnit: String
            _tmpIntensityUnit = _cursor.getString(_columnIndexOfIntensityUnit)
            val _tmpFrequencyType: String
            _tmpFrequencyType = _cursor.getString(_columnIndexOfFrequencyType)
            val _tmpFrequencyValue: Int
            _tmpFrequencyValue = _cursor.getInt(_columnIndexOfFrequencyValue)
            val _tmpStartedOn: String
            _tmpStartedOn = _cursor.getString(_columnIndexOfStartedOn)
            val _tmpConsolidationGoalDays: Int
            _tmpConsolidationGoalDays = _cursor.getInt(_columnIndexOfConsolidationGoalDays)
            val _tmpConsolidatedDaysCount: Int
            _tmpConsolidatedDaysCount = _cursor.getInt(_columnIndexOfConsolidatedDaysCount)
            val _tmpConsolidatedAtMs: Long?
            if (_cursor.isNull(_columnIndexOfConsolidatedAtMs)) {
              _tmpConsolidatedAtMs = null
            } else {
              _tmpConsolidatedAtMs = _cursor.getLong(_columnIndexOfConsolidatedAtMs)
            }
            val _tmpCurrentStreak: Int
            _tmpCurrentStreak = _cursor.getInt(_columnIndexOfCurrentStreak)
            val _tmpBestStreak: Int
            _tmpBestStreak = _cursor.getInt(_columnIndexOfBestStreak)
            val _tmpColorHex: String
            _tmpColorHex = _cursor.getString(_columnIndexOfColorHex)
            val _tmpIsArchived: Int
            _tmpIsArchived = _cursor.getInt(_columnIndexOfIsArchived)
            val _tmpReminderEnabled: Int
            _tmpReminderEnabled = _cursor.getInt(_columnIndexOfReminderEnabled)
            // Hour and minute are read as independent nullable values; this query does not filter
            // on them, so one may be null while the other is set.
            val _tmpReminderHour: Int?
            if (_cursor.isNull(_columnIndexOfReminderHour)) {
              _tmpReminderHour = null
            } else {
              _tmpReminderHour = _cursor.getInt(_columnIndexOfReminderHour)
            }
            // A null minute is passed through as null rather than 0, so callers can tell an unset
            // minute from minute zero.
            val _tmpReminderMinute: Int?
            if (_cursor.isNull(_columnIndexOfReminderMinute)) {
              _tmpReminderMinute = null
            } else {
              _tmpReminderMinute = _cursor.getInt(_columnIndexOfReminderMinute)
            }
            val _tmpClientUpdatedAtMs: Long
            _tmpClientUpdatedAtMs = _cursor.getLong(_columnIndexOfClientUpdatedAtMs)
            val _tmpServerVersion: Long
            _tmpServerVersion = _cursor.getLong(_columnIndexOfServerVersion)
            val _tmpDeletedAtMs: Long?
            if (_cursor.isNull(_columnIndexOfDeletedAtMs)) {
              _tmpDeletedAtMs = null
            } else {
              _tmpDeletedAtMs = _cursor.getLong(_columnIndexOfDeletedAtMs)
            }
            _item = HabitEntity(_tmpId,_tmpUserId,_tmpDesire,_tmpTitle,_tmpIntensityType,_tmpTargetIntensity,_tmpIntensityUnit,_tmpFrequencyType,_tmpFrequencyValue,_tmpStartedOn,_tmpConsolidationGoalDays,_tmpConsolidatedDaysCount,_tmpConsolidatedAtMs,_tmpCurrentStreak,_tmpBestStreak,_tmpColorHex,_tmpIsArchived,_tmpReminderEnabled,_tmpReminderHour,_tmpReminderMinute,_tmpClientUpdatedAtMs,_tmpServerVersion,_tmpDeletedAtMs)
            _result.add(_item)
          }
          // The returned list is built fresh per call and reflects the table only at the moment of
          // the query.
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Reports the type converters this DAO depends on; the list is empty because every column is
   * bound and read directly as text or integer.
   */
  public companion object {
    /**
     * Makes the function callable as a static method on the class, without going through the
     * companion instance.
     */
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}

/*
 * Stores and reads habit daily logs in the Room table habit_daily_logs, implementing DailyLogDao
 * over one RoomDatabase. Writes go either through an upsertion adapter, which inserts a row or
 * updates the row with the same id, or through two shared SQL statements; each write runs inside
 * an explicit transaction on Room's coroutine executor. Reads bind their arguments to a pooled
 * RoomSQLiteQuery, walk a cursor and turn each row into a HabitDailyLogEntity by looking up
 * columns by name. The observe methods return Flows that run their query again whenever
 * habit_daily_logs is invalidated, so any write made through this class makes them emit again.
 * Every statement is acquired before use and released afterwards, either once a one-shot query
 * finishes or when the Flow's callable is finalized.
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
import androidx.room.RoomSQLiteQuery.Companion.acquire
import androidx.room.SharedSQLiteStatement
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.Callable

/**
 * DAO implementation. Every method routes through the constructor's RoomDatabase, so invalidation
 * tracking and transactions are shared with the rest of the database.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class DailyLogDao_Impl(
  __db: RoomDatabase,
) : DailyLogDao {
  /**
   * The database behind every query, transaction and Flow here, and the source of the table-change
   * notifications that make the Flows run again.
   */
  private val __db: RoomDatabase

  /**
   * Pairs an INSERT adapter with an UPDATE-by-id adapter. The upsert tries the insert first and
   * runs the update when the insert fails on a unique constraint, so a second write with the same
   * id replaces the first.
   */
  private val __upsertionAdapterOfHabitDailyLogEntity: EntityUpsertionAdapter<HabitDailyLogEntity>

  /**
   * Compiled once and reused by claimAnonymousLogs, which must pair each acquire with a release.
   */
  private val __preparedStmtOfClaimAnonymousLogs: SharedSQLiteStatement

  /**
   * Reusable statement that empties the whole table and is used only by deleteAll.
   */
  private val __preparedStmtOfDeleteAll: SharedSQLiteStatement
  /**
   * All four fields are assigned here before any method can run, and every helper is built against
   * the same __db.
   */
  init {
    this.__db = __db
    // The insert adapter comes first and the update adapter second, and the upsert falls back from
    // the first to the second. Both must bind the columns in the same order as their SQL text.
    this.__upsertionAdapterOfHabitDailyLogEntity = EntityUpsertionAdapter<HabitDailyLogEntity>(
        object : EntityInsertionAdapter<HabitDailyLogEntity>(__db) {
          // Fourteen placeholders in table column order. The bind method below fills 1 to 14 in
          // exactly this order, so adding a column means changing both the SQL text and the binds.
          protected override fun createQuery(): String =
              "INSERT INTO `habit_daily_logs` (`id`,`habit_id`,`user_id`,`log_date`,`logged_intensity`,`manual_intensity`,`timer_intensity_seconds`,`target_snapshot`,`intensity_level`,`status`,`unlock_source`,`notes`,`client_updated_at_ms`,`server_version`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

          // Binds one entity into the insert. Non-null text goes through bindString, nullable text
          // through a null check, and each Int is widened with toLong because SQLite binds
          // integers as 64-bit values.
          protected override fun bind(statement: SupportSQLiteStatement, entity: HabitDailyLogEntity) {
            statement.bindString(1, entity.id)
            statement.bindString(2, entity.habitId)
            // user_id can be NULL. Such rows count as anonymous and are later filled in by
            // claimAnonymousLogs.
            val _tmpUserId: String? = entity.userId
            if (_tmpUserId == null) {
              statement.bindNull(3)
            } else {
              statement.bindString(3, _tmpUserId)
            }
            statement.bindString(4, entity.logDate)
            // The five Int fields (indexes 5 to 9) widen without loss. Reading them back with
            // getInt returns the same values as long as they were stored through this adapter.
            statement.bindLong(5, entity.loggedIntensity.toLong())
            statement.bindLong(6, entity.manualIntensity.toLong())
            statement.bindLong(7, entity.timerIntensitySeconds.toLong())
            statement.bindLong(8, entity.targetSnapshot.toLong())
            statement.bindLong(9, entity.intensityLevel.toLong())
            statement.bindString(10, entity.status)
            statement.bindString(11, entity.unlockSource)
            // notes is the other nullable column. A null note is stored as SQL NULL, not as empty
            // text, and the readers below map it back to null.
            val _tmpNotes: String? = entity.notes
            if (_tmpNotes == null) {
              statement.bindNull(12)
            } else {
              statement.bindString(12, _tmpNotes)
            }
            // The two Long fields are bound directly, with no conversion.
            statement.bindLong(13, entity.clientUpdatedAtMs)
            statement.bindLong(14, entity.serverVersion)
          }
        },
        object : EntityDeletionOrUpdateAdapter<HabitDailyLogEntity>(__db) {
          // Rewrites every column of the row whose id matches. The id is set to itself, so
          // placeholder 15 in the WHERE clause is the only one that picks the row.
          protected override fun createQuery(): String =
              "UPDATE `habit_daily_logs` SET `id` = ?,`habit_id` = ?,`user_id` = ?,`log_date` = ?,`logged_intensity` = ?,`manual_intensity` = ?,`timer_intensity_seconds` = ?,`target_snapshot` = ?,`intensity_level` = ?,`status` = ?,`unlock_source` = ?,`notes` = ?,`client_updated_at_ms` = ?,`server_version` = ? WHERE `id` = ?"

          // Binds the same 14 values as the insert, in the same order, plus the id a second time
          // for the WHERE clause.
          protected override fun bind(statement: SupportSQLiteStatement, entity: HabitDailyLogEntity) {
            statement.bindString(1, entity.id)
            statement.bindString(2, entity.habitId)
            val _tmpUserId: String? = entity.userId
            if (_tmpUserId == null) {
              statement.bindNull(3)
            } else {
              statement.bindString(3, _tmpUserId)
            }
            statement.bindString(4, entity.logDate)
            statement.bindLong(5, entity.loggedIntensity.toLong())
            statement.bindLong(6, entity.manualIntensity.toLong())
            statement.bindLong(7, entity.timerIntensitySeconds.toLong())
            statement.bindLong(8, entity.targetSnapshot.toLong())
            statement.bindLong(9, entity.intensityLevel.toLong())
            statement.bindString(10, entity.status)
            statement.bindString(11, entity.unlockSource)
            val _tmpNotes: String? = entity.notes
            if (_tmpNotes == null) {
              statement.bindNull(12)
            } else {
              statement.bindString(12, _tmpNotes)
            }
            statement.bindLong(13, entity.clientUpdatedAtMs)
            statement.bindLong(14, entity.serverVersion)
            // The WHERE id comes from the same entity.id as placeholder 1, so the update never
            // moves a row to another id. If no row has that id, the update changes 0 rows.
            statement.bindString(15, entity.id)
          }
        }
    )
    // Gives every ownerless row to the given user. Example: with three rows whose user_id is NULL
    // and one whose user_id is "u1", calling claimAnonymousLogs("u2") changes the three NULL rows
    // and leaves the "u1" row as it is.
    this.__preparedStmtOfClaimAnonymousLogs = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String = "UPDATE habit_daily_logs SET user_id = ? WHERE user_id IS NULL"
    }
    // Removes every row, with no WHERE clause. Open Flows then run again and emit an empty list.
    this.__preparedStmtOfDeleteAll = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String = "DELETE FROM habit_daily_logs"
    }
  }

  /**
   * Passing true makes CoroutinesRoom run the callable as a write transaction. The explicit begin,
   * setTransactionSuccessful and end mean an exception from the adapter leaves endTransaction to
   * roll back, so nothing is written.
   */
  public override suspend fun upsert(log: HabitDailyLogEntity): Unit = CoroutinesRoom.execute(__db, true,
      object : Callable<Unit> {
        // setTransactionSuccessful is only reached when upsert returns normally. Moving it before
        // the upsert call would commit even when the write fails.
        public override fun call() {
          __db.beginTransaction()
          try {
            __upsertionAdapterOfHabitDailyLogEntity.upsert(log)
            __db.setTransactionSuccessful()
          } finally {
            __db.endTransaction()
          }
        }
      })

  /**
   * The whole list is upserted in one transaction. If any element fails, endTransaction rolls back
   * the earlier ones too. An empty list commits an empty transaction and changes nothing.
   */
  public override suspend fun upsertAll(logs: List<HabitDailyLogEntity>): Unit = CoroutinesRoom.execute(__db, true,
      object : Callable<Unit> {
        public override fun call() {
          __db.beginTransaction()
          try {
            __upsertionAdapterOfHabitDailyLogEntity.upsert(logs)
            __db.setTransactionSuccessful()
          } finally {
            __db.endTransaction()
          }
        }
      })

  /**
   * Runs the shared UPDATE in its own write transaction. The outer finally hands the statement
   * back even when the update throws.
   */
  public override suspend fun claimAnonymousLogs(userId: String): Unit = CoroutinesRoom.execute(__db, true,
      object : Callable<Unit> {
        public override fun call() {
          // acquire lends out the shared compiled statement if it is free and creates a new one
          // otherwise. That is why release in the outer finally must follow every acquire.
          val _stmt: SupportSQLiteStatement = __preparedStmtOfClaimAnonymousLogs.acquire()
          var _argIndex: Int = 1
          // The single placeholder is the new owner. The WHERE clause takes no argument because it
          // matches only user_id IS NULL.
          _stmt.bindString(_argIndex, userId)
          try {
            __db.beginTransaction()
            try {
              // executeUpdateDelete returns the number of changed rows, and that count is thrown
              // away here. With no anonymous rows the call still succeeds and changes 0.
              _stmt.executeUpdateDelete()
              __db.setTransactionSuccessful()
            } finally {
              __db.endTransaction()
            }
          } finally {
            __preparedStmtOfClaimAnonymousLogs.release(_stmt)
          }
        }
      })

  /**
   * Same acquire, transaction and release pattern as claimAnonymousLogs, but with no arguments to
   * bind.
   */
  public override suspend fun deleteAll(): Unit = CoroutinesRoom.execute(__db, true,
      object : Callable<Unit> {
        public override fun call() {
          val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteAll.acquire()
          try {
            __db.beginTransaction()
            try {
              // The DELETE runs inside the transaction, so it is either fully committed or fully
              // rolled back, never partly applied.
              _stmt.executeUpdateDelete()
              __db.setTransactionSuccessful()
            } finally {
              __db.endTransaction()
            }
          } finally {
            __preparedStmtOfDeleteAll.release(_stmt)
          }
        }
      })

  /**
   * Binds habitId once, when the Flow is created, and reuses that same statement on every run.
   * createFlow runs the callable when collection starts and again each time habit_daily_logs
   * changes, as a read that is not a transaction.
   */
  public override fun observeLogsForHabit(habitId: String): Flow<List<HabitDailyLogEntity>> {
    // log_date is compared as text. For example, "2024-01-09" sorts before "2024-01-10", but with
    // unpadded dates "2024-1-9" would sort after "2024-1-10".
    val _sql: String = "SELECT * FROM habit_daily_logs WHERE habit_id = ? ORDER BY log_date ASC"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, habitId)
    return CoroutinesRoom.createFlow(__db, false, arrayOf("habit_daily_logs"), object :
        Callable<List<HabitDailyLogEntity>> {
      public override fun call(): List<HabitDailyLogEntity> {
        // Runs the bound statement. The last two arguments are false and null, so no cancellation
        // signal is attached to Flow re-queries.
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // Column indexes are looked up by name once per run, not per row. A missing column
          // throws here, before any row is read, instead of silently misreading data.
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfHabitId: Int = getColumnIndexOrThrow(_cursor, "habit_id")
          val _cursorIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "user_id")
          val _cursorIndexOfLogDate: Int = getColumnIndexOrThrow(_cursor, "log_date")
          val _cursorIndexOfLoggedIntensity: Int = getColumnIndexOrThrow(_cursor, "logged_intensity")
          val _cursorIndexOfManualIntensity: Int = getColumnIndexOrThrow(_cursor, "manual_intensity")
          val _cursorIndexOfTimerIntensitySeconds: Int = getColumnIndexOrThrow(_cursor, "timer_intensity_seconds")
          val _cursorIndexOfTargetSnapshot: Int = getColumnIndexOrThrow(_cursor, "target_snapshot")
          val _cursorIndexOfIntensityLevel: Int = getColumnIndexOrThrow(_cursor, "intensity_level")
          val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_cursor, "status")
          val _cursorIndexOfUnlockSource: Int = getColumnIndexOrThrow(_cursor, "unlock_source")
          val _cursorIndexOfNotes: Int = getColumnIndexOrThrow(_cursor, "notes")
          val _cursorIndexOfClientUpdatedAtMs: Int = getColumnIndexOrThrow(_cursor, "client_updated_at_ms")
          val _cursorIndexOfServerVersion: Int = getColumnIndexOrThrow(_cursor, "server_version")
          // getCount sizes the list up front. A habit with no rows gives an empty list, not null.
          val _result: MutableList<HabitDailyLogEntity> = ArrayList<HabitDailyLogEntity>(_cursor.getCount())
          // moveToNext starts before the first row, so every row, including the first, goes
          // through this loop once.
          while (_cursor.moveToNext()) {
            val _item: HabitDailyLogEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpHabitId: String
            _tmpHabitId = _cursor.getString(_cursorIndexOfHabitId)
            val _tmpUserId: String?
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId)
            }
            val _tmpLogDate: String
            _tmpLogDate = _cursor.getString(_cursorIndexOfLogDate)
            val _tmpLoggedIntensity: Int
            _tmpLoggedIntensity = _cursor.getInt(_cursorIndexOfLoggedIntensity)
            val _tmpManualIntensity: Int
            _tmpManualIntensity = _cursor.getInt(_cursorIndexOfManualIntensity)
            val _tmpTimerIntensitySeconds: Int
            _tmpTimerIntensitySeconds = _cursor.getInt(_cursorIndexOfTimerIntensitySeconds)
            val _tmpTargetSnapshot: Int
            _tmpTargetSnapshot = _cursor.getInt(_cursorIndexOfTargetSnapshot)
            val _tmpIntensityLevel: Int
            _tmpIntensityLevel = _cursor.getInt(_cursorIndexOfIntensityLevel)
            val _tmpStatus: String
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus)
            val _tmpUnlockSource: String
            _tmpUnlockSource = _cursor.getString(_cursorIndexOfUnlockSource)
            val _tmpNotes: String?
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes)
            }
            val _tmpClientUpdatedAtMs: Long
            _tmpClientUpdatedAtMs = _cursor.getLong(_cursorIndexOfClientUpdatedAtMs)
            val _tmpServerVersion: Long
            _tmpServerVersion = _cursor.getLong(_cursorIndexOfServerVersion)
            // Arguments are positional and must follow the entity constructor's parameter order,
            // which matches the column order of the INSERT above.
            _item = HabitDailyLogEntity(_tmpId,_tmpHabitId,_tmpUserId,_tmpLogDate,_tmpLoggedIntensity,_tmpManualIntensity,_tmpTimerIntensitySeconds,_tmpTargetSnapshot,_tmpIntensityLevel,_tmpStatus,_tmpUnlockSource,_tmpNotes,_tmpClientUpdatedAtMs,_tmpServerVersion)
            _result.add(_item)
          }
          return _result
        } finally {
          // The cursor is closed on every run, even when mapping throws. The statement, however,
          // is kept for the next re-query.
          _cursor.close()
        }
      }

      // The statement is released only when this callable is garbage-collected. Releasing it in
      // call would leave later re-queries of the same Flow with no bound query.
      protected fun finalize() {
        _statement.release()
      }
    })
  }

  /**
   * Observes logs for all habits whose log_date lies between the two bounds. Both bounds are bound
   * once and reused on every re-emission, as in observeLogsForHabit.
   */
  public override fun observeLogsBetweenDates(startDate: String, endDate: String):
      Flow<List<HabitDailyLogEntity>> {
    // BETWEEN includes both ends and compares text. With start "2024-01-01" and end "2024-01-07",
    // rows for both of those days are included. If start sorts after end, the result is empty.
    // There is no ORDER BY, so row order is not guaranteed.
    val _sql: String = "SELECT * FROM habit_daily_logs WHERE log_date BETWEEN ? AND ?"
    val _statement: RoomSQLiteQuery = acquire(_sql, 2)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, startDate)
    _argIndex = 2
    _statement.bindString(_argIndex, endDate)
    return CoroutinesRoom.createFlow(__db, false, arrayOf("habit_daily_logs"), object :
        Callable<List<HabitDailyLogEntity>> {
      public override fun call(): List<HabitDailyLogEntity> {
        // Same mapping as observeLogsForHabit, just over rows from any habit inside the date
        // range.
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfHabitId: Int = getColumnIndexOrThrow(_cursor, "habit_id")
          val _cursorIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "user_id")
          val _cursorIndexOfLogDate: Int = getColumnIndexOrThrow(_cursor, "log_date")
          val _cursorIndexOfLoggedIntensity: Int = getColumnIndexOrThrow(_cursor, "logged_intensity")
          val _cursorIndexOfManualIntensity: Int = getColumnIndexOrThrow(_cursor, "manual_intensity")
          val _cursorIndexOfTimerIntensitySeconds: Int = getColumnIndexOrThrow(_cursor, "timer_intensity_seconds")
          val _cursorIndexOfTargetSnapshot: Int = getColumnIndexOrThrow(_cursor, "target_snapshot")
          val _cursorIndexOfIntensityLevel: Int = getColumnIndexOrThrow(_cursor, "intensity_level")
          val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_cursor, "status")
          val _cursorIndexOfUnlockSource: Int = getColumnIndexOrThrow(_cursor, "unlock_source")
          val _cursorIndexOfNotes: Int = getColumnIndexOrThrow(_cursor, "notes")
          val _cursorIndexOfClientUpdatedAtMs: Int = getColumnIndexOrThrow(_cursor, "client_updated_at_ms")
          val _cursorIndexOfServerVersion: Int = getColumnIndexOrThrow(_cursor, "server_version")
          val _result: MutableList<HabitDailyLogEntity> = ArrayList<HabitDailyLogEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: HabitDailyLogEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpHabitId: String
            _tmpHabitId = _cursor.getString(_cursorIndexOfHabitId)
            val _tmpUserId: String?
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId)
            }
            val _tmpLogDate: String
            _tmpLogDate = _cursor.getString(_cursorIndexOfLogDate)
            val _tmpLoggedIntensity: Int
            _tmpLoggedIntensity = _cursor.getInt(_cursorIndexOfLoggedIntensity)
            val _tmpManualIntensity: Int
            _tmpManualIntensity = _cursor.getInt(_cursorIndexOfManualIntensity)
            val _tmpTimerIntensitySeconds: Int
            _tmpTimerIntensitySeconds = _cursor.getInt(_cursorIndexOfTimerIntensitySeconds)
            val _tmpTargetSnapshot: Int
            _tmpTargetSnapshot = _cursor.getInt(_cursorIndexOfTargetSnapshot)
            val _tmpIntensityLevel: Int
            _tmpIntensityLevel = _cursor.getInt(_cursorIndexOfIntensityLevel)
            val _tmpStatus: String
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus)
            val _tmpUnlockSource: String
            _tmpUnlockSource = _cursor.getString(_cursorIndexOfUnlockSource)
            val _tmpNotes: String?
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes)
            }
            val _tmpClientUpdatedAtMs: Long
            _tmpClientUpdatedAtMs = _cursor.getLong(_cursorIndexOfClientUpdatedAtMs)
            val _tmpServerVersion: Long
            _tmpServerVersion = _cursor.getLong(_cursorIndexOfServerVersion)
            _item = HabitDailyLogEntity(_tmpId,_tmpHabitId,_tmpUserId,_tmpLogDate,_tmpLoggedIntensity,_tmpManualIntensity,_tmpTimerIntensitySeconds,_tmpTargetSnapshot,_tmpIntensityLevel,_tmpStatus,_tmpUnlockSource,_tmpNotes,_tmpClientUpdatedAtMs,_tmpServerVersion)
            _result.add(_item)
          }
          return _result
        } finally {
          // Only the cursor is closed here. The statement lives until finalize below, for the same
          // reason as in observeLogsForHabit.
          _cursor.close()
        }
      }

      // Releases the date-range statement when the Flow's callable is collected.
      protected fun finalize() {
        _statement.release()
      }
    })
  }

  /**
   * One-shot read, unlike observeLogsForHabit. It runs once in the suspend call and releases its
   * statement right after, with the same filter and log_date ordering.
   */
  public override suspend fun getLogsForHabit(habitId: String): List<HabitDailyLogEntity> {
    val _sql: String = "SELECT * FROM habit_daily_logs WHERE habit_id = ? ORDER BY log_date ASC"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, habitId)
    // The signal lets cancelling the calling coroutine cancel the running query.
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    // false marks a plain read, so no transaction is opened around this query.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object :
        Callable<List<HabitDailyLogEntity>> {
      public override fun call(): List<HabitDailyLogEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfHabitId: Int = getColumnIndexOrThrow(_cursor, "habit_id")
          val _cursorIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "user_id")
          val _cursorIndexOfLogDate: Int = getColumnIndexOrThrow(_cursor, "log_date")
          val _cursorIndexOfLoggedIntensity: Int = getColumnIndexOrThrow(_cursor, "logged_intensity")
          val _cursorIndexOfManualIntensity: Int = getColumnIndexOrThrow(_cursor, "manual_intensity")
          val _cursorIndexOfTimerIntensitySeconds: Int = getColumnIndexOrThrow(_cursor, "timer_intensity_seconds")
          val _cursorIndexOfTargetSnapshot: Int = getColumnIndexOrThrow(_cursor, "target_snapshot")
          val _cursorIndexOfIntensityLevel: Int = getColumnIndexOrThrow(_cursor, "intensity_level")
          val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_cursor, "status")
          val _cursorIndexOfUnlockSource: Int = getColumnIndexOrThrow(_cursor, "unlock_source")
          val _cursorIndexOfNotes: Int = getColumnIndexOrThrow(_cursor, "notes")
          val _cursorIndexOfClientUpdatedAtMs: Int = getColumnIndexOrThrow(_cursor, "client_updated_at_ms")
          val _cursorIndexOfServerVersion: Int = getColumnIndexOrThrow(_cursor, "server_version")
          val _result: MutableList<HabitDailyLogEntity> = ArrayList<HabitDailyLogEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: HabitDailyLogEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpHabitId: String
            _tmpHabitId = _cursor.getString(_cursorIndexOfHabitId)
            val _tmpUserId: String?
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId)
            }
            val _tmpLogDate: String
            _tmpLogDate = _cursor.getString(_cursorIndexOfLogDate)
            val _tmpLoggedIntensity: Int
            _tmpLoggedIntensity = _cursor.getInt(_cursorIndexOfLoggedIntensity)
            val _tmpManualIntensity: Int
            _tmpManualIntensity = _cursor.getInt(_cursorIndexOfManualIntensity)
            val _tmpTimerIntensitySeconds: Int
            _tmpTimerIntensitySeconds = _cursor.getInt(_cursorIndexOfTimerIntensitySeconds)
            val _tmpTargetSnapshot: Int
            _tmpTargetSnapshot = _cursor.getInt(_cursorIndexOfTargetSnapshot)
            val _tmpIntensityLevel: Int
            _tmpIntensityLevel = _cursor.getInt(_cursorIndexOfIntensityLevel)
            val _tmpStatus: String
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus)
            val _tmpUnlockSource: String
            _tmpUnlockSource = _cursor.getString(_cursorIndexOfUnlockSource)
            val _tmpNotes: String?
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes)
            }
            val _tmpClientUpdatedAtMs: Long
            _tmpClientUpdatedAtMs = _cursor.getLong(_cursorIndexOfClientUpdatedAtMs)
            val _tmpServerVersion: Long
            _tmpServerVersion = _cursor.getLong(_cursorIndexOfServerVersion)
            _item = HabitDailyLogEntity(_tmpId,_tmpHabitId,_tmpUserId,_tmpLogDate,_tmpLoggedIntensity,_tmpManualIntensity,_tmpTimerIntensitySeconds,_tmpTargetSnapshot,_tmpIntensityLevel,_tmpStatus,_tmpUnlockSource,_tmpNotes,_tmpClientUpdatedAtMs,_tmpServerVersion)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
          // Released in the same finally as the cursor, because this statement is used for a
          // single run only. Keeping it would hold onto the pooled query.
          _statement.release()
        }
      }
    })
  }

  /**
   * Looks up the log for one habit on one day and returns null when there is none.
   */
  public override suspend fun getLog(habitId: String, logDate: String): HabitDailyLogEntity? {
    // LIMIT 1 caps the result at one row. If the table ever held several rows for the same habit
    // and date, which one comes back is not defined, since there is no ORDER BY.
    val _sql: String = "SELECT * FROM habit_daily_logs WHERE habit_id = ? AND log_date = ? LIMIT 1"
    val _statement: RoomSQLiteQuery = acquire(_sql, 2)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, habitId)
    _argIndex = 2
    _statement.bindString(_argIndex, logDate)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object :
        Callable<HabitDailyLogEntity?> {
      public override fun call(): HabitDailyLogEntity? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfHabitId: Int = getColumnIndexOrThrow(_cursor, "habit_id")
          val _cursorIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "user_id")
          val _cursorIndexOfLogDate: Int = getColumnIndexOrThrow(_cursor, "log_date")
          val _cursorIndexOfLoggedIntensity: Int = getColumnIndexOrThrow(_cursor, "logged_intensity")
          val _cursorIndexOfManualIntensity: Int = getColumnIndexOrThrow(_cursor, "manual_intensity")
          val _cursorIndexOfTimerIntensitySeconds: Int = getColumnIndexOrThrow(_cursor, "timer_intensity_seconds")
          val _cursorIndexOfTargetSnapshot: Int = getColumnIndexOrThrow(_cursor, "target_snapshot")
          val _cursorIndexOfIntensityLevel: Int = getColumnIndexOrThrow(_cursor, "intensity_level")
          val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_cursor, "status")
          val _cursorIndexOfUnlockSource: Int = getColumnIndexOrThrow(_cursor, "unlock_source")
          val _cursorIndexOfNotes: Int = getColumnIndexOrThrow(_cursor, "notes")
          val _cursorIndexOfClientUpdatedAtMs: Int = getColumnIndexOrThrow(_cursor, "client_updated_at_ms")
          val _cursorIndexOfServerVersion: Int = getColumnIndexOrThrow(_cursor, "server_version")
          val _result: HabitDailyLogEntity?
          if (_cursor.moveToFirst()) {
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpHabitId: String
            _tmpHabitId = _cursor.getString(_cursorIndexOfHabitId)
            val _tmpUserId: String?
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId)
            }
            val _tmpLogDate: String
            _tmpLogDate = _cursor.getString(_cursorIndexOfLogDate)
            val _tmpLoggedIntensity: Int
            _tmpLoggedIntensity = _cursor.getInt(_cursorIndexOfLoggedIntensity)
            val _tmpManualIntensity: Int
            _tmpManualIntensity = _cursor.getInt(_cursorIndexOfManualIntensity)
            val _tmpTimerIntensitySeconds: Int
            _tmpTimerIntensitySeconds = _cursor.getInt(_cursorIndexOfTimerIntensitySeconds)
            val _tmpTargetSnapshot: Int
            _tmpTargetSnapshot = _cursor.getInt(_cursorIndexOfTargetSnapshot)
            val _tmpIntensityLevel: Int
            _tmpIntensityLevel = _cursor.getInt(_cursorIndexOfIntensityLevel)
            val _tmpStatus: String
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus)
            val _tmpUnlockSource: String
            _tmpUnlockSource = _cursor.getString(_cursorIndexOfUnlockSource)
            val _tmpNotes: String?
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes)
            }
            val _tmpClientUpdatedAtMs: Long
            _tmpClientUpdatedAtMs = _cursor.getLong(_cursorIndexOfClientUpdatedAtMs)
            val _tmpServerVersion: Long
            _tmpServerVersion = _cursor.getLong(_cursorIndexOfServerVersion)
            _result = HabitDailyLogEntity(_tmpId,_tmpHabitId,_tmpUserId,_tmpLogDate,_tmpLoggedIntensity,_tmpManualIntensity,_tmpTimerIntensitySeconds,_tmpTargetSnapshot,_tmpIntensityLevel,_tmpStatus,_tmpUnlockSource,_tmpNotes,_tmpClientUpdatedAtMs,_tmpServerVersion)
          } else {
            _result = null
          }
          return _result
        } finally {
          // As in the other one-shot reads, the cursor and the statement are both freed even if
          // mapping a row throws.
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Returns every habit's log for one exact log_date. The match is on exact text, so a date
   * written in another format finds nothing.
   */
  public override suspend fun getLogsForDate(logDate: String): List<HabitDailyLogEntity> {
    val _sql: String = "SELECT * FROM habit_daily_logs WHERE log_date = ?"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, logDate)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object :
        Callable<List<HabitDailyLogEntity>> {
      public override fun call(): List<HabitDailyLogEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfHabitId: Int = getColumnIndexOrThrow(_cursor, "habit_id")
          val _cursorIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "user_id")
          val _cursorIndexOfLogDate: Int = getColumnIndexOrThrow(_cursor, "log_date")
          val _cursorIndexOfLoggedIntensity: Int = getColumnIndexOrThrow(_cursor, "logged_intensity")
          val _cursorIndexOfManualIntensity: Int = getColumnIndexOrThrow(_cursor, "manual_intensity")
          val _cursorIndexOfTimerIntensitySeconds: Int = getColumnIndexOrThrow(_cursor, "timer_intensity_seconds")
          val _cursorIndexOfTargetSnapshot: Int = getColumnIndexOrThrow(_cursor, "target_snapshot")
          val _cursorIndexOfIntensityLevel: Int = getColumnIndexOrThrow(_cursor, "intensity_level")
          val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_cursor, "status")
          val _cursorIndexOfUnlockSource: Int = getColumnIndexOrThrow(_cursor, "unlock_source")
          val _cursorIndexOfNotes: Int = getColumnIndexOrThrow(_cursor, "notes")
          val _cursorIndexOfClientUpdatedAtMs: Int = getColumnIndexOrThrow(_cursor, "client_updated_at_ms")
          val _cursorIndexOfServerVersion: Int = getColumnIndexOrThrow(_cursor, "server_version")
          // An empty list, not null, is returned when no habit has a log for that date.
          val _result: MutableList<HabitDailyLogEntity> = ArrayList<HabitDailyLogEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: HabitDailyLogEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpHabitId: String
            _tmpHabitId = _cursor.getString(_cursorIndexOfHabitId)
            val _tmpUserId: String?
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId)
            }
            val _tmpLogDate: String
            _tmpLogDate = _cursor.getString(_cursorIndexOfLogDate)
            val _tmpLoggedIntensity: Int
            _tmpLoggedIntensity = _cursor.getInt(_cursorIndexOfLoggedIntensity)
            val _tmpManualIntensity: Int
            _tmpManualIntensity = _cursor.getInt(_cursorIndexOfManualIntensity)
            val _tmpTimerIntensitySeconds: Int
            _tmpTimerIntensitySeconds = _cursor.getInt(_cursorIndexOfTimerIntensitySeconds)
            val _tmpTargetSnapshot: Int
            _tmpTargetSnapshot = _cursor.getInt(_cursorIndexOfTargetSnapshot)
            val _tmpIntensityLevel: Int
            _tmpIntensityLevel = _cursor.getInt(_cursorIndexOfIntensityLevel)
            val _tmpStatus: String
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus)
            val _tmpUnlockSource: String
            _tmpUnlockSource = _cursor.getString(_cursorIndexOfUnlockSource)
            val _tmpNotes: String?
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes)
            }
            val _tmpClientUpdatedAtMs: Long
            _tmpClientUpdatedAtMs = _cursor.getLong(_cursorIndexOfClientUpdatedAtMs)
            val _tmpServerVersion: Long
            _tmpServerVersion = _cursor.getLong(_cursorIndexOfServerVersion)
            _item = HabitDailyLogEntity(_tmpId,_tmpHabitId,_tmpUserId,_tmpLogDate,_tmpLoggedIntensity,_tmpManualIntensity,_tmpTimerIntensitySeconds,_tmpTargetSnapshot,_tmpIntensityLevel,_tmpStatus,_tmpUnlockSource,_tmpNotes,_tmpClientUpdatedAtMs,_tmpServerVersion)
            _result.add(_item)
          }
          return _result
        } finally {
          // Cursor and statement are freed together, as in getLogsForHabit.
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Tells Room that this DAO needs no type converters, because every column maps to a String, Int
   * or Long.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}

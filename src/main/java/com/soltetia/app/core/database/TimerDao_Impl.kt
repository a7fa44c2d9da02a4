/*
 * Stores and reads habit timer data in SQLite through Room, using two tables: habit_timer_sessions
 * holds finished sessions and active_timer_state holds at most one running-timer row per habit_id.
 * The statement objects and adapters are built once in init from the shared database handle, so
 * every method depends on that construction. Each write runs through CoroutinesRoom.execute inside
 * an explicit begin/setTransactionSuccessful/end block; shared statements are acquired, bound, run
 * and released in finally. Reads bind arguments into a pooled RoomSQLiteQuery and map cursor
 * columns by name into entities. One-shot reads release the query after a single run, while the
 * flows keep it for re-runs whenever active_timer_state changes.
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

@Suppress("UNCHECKED_CAST", "DEPRECATION", "ASSIGNED_VALUE_IS_NEVER_READ")
class TimerDao_Impl(
  __db: RoomDatabase,
) : TimerDao {
  /**
   * Database handle that every adapter, shared statement and query in this class runs against; it
   * is assigned first in init because the adapters below are built from it.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter for finished sessions; its SQL uses INSERT OR IGNORE, so a row that would break
   * a key or unique constraint is skipped without error and the stored row is left unchanged.
   */
  private val __insertAdapterOfHabitTimerSessionEntity: EntityInsertionAdapter<HabitTimerSessionEntity>

  /**
   * Each SharedSQLiteStatement compiles its SQL once and is lent out by acquire; callers must hand
   * it back with release so the next call can reuse it.
   */
  private val __preparedStmtOfDeleteActiveTimer: SharedSQLiteStatement

  /**
   * Assigns the given user to every session whose user_id IS NULL and leaves owned rows untouched;
   * with 3 anonymous rows and 2 owned rows, only the 3 anonymous rows change.
   */
  private val __preparedStmtOfClaimAnonymousSessions: SharedSQLiteStatement

  private val __preparedStmtOfDeleteAllActiveTimers: SharedSQLiteStatement

  private val __preparedStmtOfDeleteAllSessions: SharedSQLiteStatement

  /**
   * Pairs an INSERT with an UPDATE keyed on habit_id; Room's upsertion adapter tries the insert
   * first and runs the update when the insert fails on a unique constraint, which keeps one row
   * per habit.
   */
  private val __upsertionAdapterOfActiveTimerStateEntity:
      EntityUpsertionAdapter<ActiveTimerStateEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfHabitTimerSessionEntity = object :
        EntityInsertionAdapter<HabitTimerSessionEntity>(__db) {
      // Column order here fixes the placeholder indices 1 to 9 that bind() fills, so changing one
      // means changing the other.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `habit_timer_sessions` (`id`,`habit_id`,`user_id`,`log_date`,`started_at_ms`,`ended_at_ms`,`duration_seconds`,`client_updated_at_ms`,`server_version`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement,
          entity: HabitTimerSessionEntity) {
        statement.bindString(1, entity.id)
        statement.bindString(2, entity.habitId)
        // A null user id is bound as SQL NULL, which marks the session as anonymous;
        // claimAnonymousSessions later finds such rows with IS NULL.
        val _tmpUserId: String? = entity.userId
        if (_tmpUserId == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpUserId)
        }
        statement.bindString(4, entity.logDate)
        statement.bindLong(5, entity.startedAtMs)
        statement.bindLong(6, entity.endedAtMs)
        // The Int duration is widened to Long because bindLong is the only integer bind on the
        // statement.
        statement.bindLong(7, entity.durationSeconds.toLong())
        statement.bindLong(8, entity.clientUpdatedAtMs)
        statement.bindLong(9, entity.serverVersion)
      }
    }
    this.__preparedStmtOfDeleteActiveTimer = object : SharedSQLiteStatement(__db) {
      // Removes the active timer row for one habit; when no row matches, the delete changes
      // nothing and does not fail.
      public override fun createQuery(): String = "DELETE FROM active_timer_state WHERE habit_id = ?"
    }
    this.__preparedStmtOfClaimAnonymousSessions = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String = "UPDATE habit_timer_sessions SET user_id = ? WHERE user_id IS NULL"
    }
    this.__preparedStmtOfDeleteAllActiveTimers = object : SharedSQLiteStatement(__db) {
      // Clears every running timer; it takes no arguments, so callers bind nothing before
      // executing it.
      public override fun createQuery(): String = "DELETE FROM active_timer_state"
    }
    this.__preparedStmtOfDeleteAllSessions = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String = "DELETE FROM habit_timer_sessions"
    }
    // Insert half of the upsert: it binds the same six columns, in the same order, as the update
    // half below.
    this.__upsertionAdapterOfActiveTimerStateEntity = EntityUpsertionAdapter<ActiveTimerStateEntity>(object : EntityInsertionAdapter<ActiveTimerStateEntity>(__db) {
      protected override fun createQuery(): String =
          "INSERT INTO `active_timer_state` (`habit_id`,`state`,`started_wall_clock_ms`,`started_elapsed_realtime_ms`,`accumulated_seconds_before_pause`,`updated_at_ms`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement,
          entity: ActiveTimerStateEntity) {
        statement.bindString(1, entity.habitId)
        statement.bindString(2, entity.state)
        statement.bindLong(3, entity.startedWallClockMs)
        statement.bindLong(4, entity.startedElapsedRealtimeMs)
        statement.bindLong(5, entity.accumulatedSecondsBeforePause.toLong())
        statement.bindLong(6, entity.updatedAtMs)
      }
    }, object : EntityDeletionOrUpdateAdapter<ActiveTimerStateEntity>(__db) {
      // Update half of the upsert: it matches on habit_id and rewrites every column, with habit_id
      // set to its own value so the key stays the same.
      protected override fun createQuery(): String =
          "UPDATE `active_timer_state` SET `habit_id` = ?,`state` = ?,`started_wall_clock_ms` = ?,`started_elapsed_realtime_ms` = ?,`accumulated_seconds_before_pause` = ?,`updated_at_ms` = ? WHERE `habit_id` = ?"

      protected override fun bind(statement: SupportSQLiteStatement,
          entity: ActiveTimerStateEntity) {
        statement.bindString(1, entity.habitId)
        statement.bindString(2, entity.state)
        statement.bindLong(3, entity.startedWallClockMs)
        statement.bindLong(4, entity.startedElapsedRealtimeMs)
        statement.bindLong(5, entity.accumulatedSecondsBeforePause.toLong())
        statement.bindLong(6, entity.updatedAtMs)
        // habitId is bound a second time because placeholder 7 belongs to the WHERE clause, while
        // placeholder 1 belongs to SET.
        statement.bindString(7, entity.habitId)
      }
    })
  }

  public override suspend fun insertSession(session: HabitTimerSessionEntity): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      // Without setTransactionSuccessful, endTransaction rolls the work back, so an exception
      // thrown by insert leaves the table unchanged.
      __db.beginTransaction()
      try {
        __insertAdapterOfHabitTimerSessionEntity.insert(session)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  public override suspend fun insertSessions(sessions: List<HabitTimerSessionEntity>): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        // All rows are written in one transaction, so they become visible together; with OR
        // IGNORE, a clashing row is skipped while the others are still written, and an empty list
        // commits nothing.
        __insertAdapterOfHabitTimerSessionEntity.insert(sessions)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  public override suspend fun deleteActiveTimer(habitId: String): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      // Borrows the shared compiled statement; the outer finally gives it back even when the
      // delete or the transaction throws.
      val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteActiveTimer.acquire()
      var _argIndex: Int = 1
      // The argument is bound before the transaction opens; binding does not touch the database
      // contents.
      _stmt.bindString(_argIndex, habitId)
      try {
        __db.beginTransaction()
        try {
          // The affected-row count is dropped, so callers cannot tell whether a row existed.
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfDeleteActiveTimer.release(_stmt)
      }
    }
  })

  public override suspend fun claimAnonymousSessions(userId: String): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfClaimAnonymousSessions.acquire()
      var _argIndex: Int = 1
      // Binds the new owner into the single SET placeholder; the WHERE clause takes no argument.
      _stmt.bindString(_argIndex, userId)
      try {
        __db.beginTransaction()
        try {
          // Runs inside its own transaction, so all anonymous rows are claimed together or none
          // are.
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfClaimAnonymousSessions.release(_stmt)
      }
    }
  })

  public override suspend fun deleteAllActiveTimers(): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      // No arguments to bind; the statement deletes every row in active_timer_state.
      val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteAllActiveTimers.acquire()
      try {
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfDeleteAllActiveTimers.release(_stmt)
      }
    }
  })

  public override suspend fun deleteAllSessions(): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      // Deletes all session rows; active timers sit in a separate table and are unaffected.
      val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteAllSessions.acquire()
      try {
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfDeleteAllSessions.release(_stmt)
      }
    }
  })

  public override suspend fun upsertActiveTimer(timer: ActiveTimerStateEntity): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        // Insert or update in one transaction, so a failed update after a failed insert leaves the
        // old row in place.
        __upsertionAdapterOfActiveTimerStateEntity.upsert(timer)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  public override suspend fun getActiveTimer(habitId: String): ActiveTimerStateEntity? {
    val _sql: String = "SELECT * FROM active_timer_state WHERE habit_id = ? LIMIT 1"
    // Borrows a pooled query with one argument slot; it must be released after use, which the
    // finally below does.
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, habitId)
    // The signal lets coroutine cancellation abort the running query; createCancellationSignal may
    // return null, in which case cancellation does not reach the query.
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    // The false flag means the read runs without a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<ActiveTimerStateEntity?> {
      public override fun call(): ActiveTimerStateEntity? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // Column positions are looked up by name once per run; getColumnIndexOrThrow throws when
          // a column is missing from the result.
          val _cursorIndexOfHabitId: Int = getColumnIndexOrThrow(_cursor, "habit_id")
          val _cursorIndexOfState: Int = getColumnIndexOrThrow(_cursor, "state")
          val _cursorIndexOfStartedWallClockMs: Int = getColumnIndexOrThrow(_cursor,
              "started_wall_clock_ms")
          val _cursorIndexOfStartedElapsedRealtimeMs: Int = getColumnIndexOrThrow(_cursor,
              "started_elapsed_realtime_ms")
          val _cursorIndexOfAccumulatedSecondsBeforePause: Int = getColumnIndexOrThrow(_cursor,
              "accumulated_seconds_before_pause")
          val _cursorIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_cursor, "updated_at_ms")
          val _result: ActiveTimerStateEntity?
          if (_cursor.moveToFirst()) {
            val _tmpHabitId: String
            _tmpHabitId = _cursor.getString(_cursorIndexOfHabitId)
            val _tmpState: String
            _tmpState = _cursor.getString(_cursorIndexOfState)
            val _tmpStartedWallClockMs: Long
            _tmpStartedWallClockMs = _cursor.getLong(_cursorIndexOfStartedWallClockMs)
            val _tmpStartedElapsedRealtimeMs: Long
            _tmpStartedElapsedRealtimeMs = _cursor.getLong(_cursorIndexOfStartedElapsedRealtimeMs)
            val _tmpAccumulatedSecondsBeforePause: Int
            _tmpAccumulatedSecondsBeforePause =
                _cursor.getInt(_cursorIndexOfAccumulatedSecondsBeforePause)
            val _tmpUpdatedAtMs: Long
            _tmpUpdatedAtMs = _cursor.getLong(_cursorIndexOfUpdatedAtMs)
            _result =
                ActiveTimerStateEntity(_tmpHabitId,_tmpState,_tmpStartedWallClockMs,_tmpStartedElapsedRealtimeMs,_tmpAccumulatedSecondsBeforePause,_tmpUpdatedAtMs)
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
          // The query goes back to the pool after this single run, so it is not reused by later
          // calls.
          _statement.release()
        }
      }
    })
  }

  /**
   * Returns a Flow that re-runs call whenever active_timer_state is written, even when the write
   * touches another habit's row.
   */
  public override fun observeActiveTimer(habitId: String): Flow<ActiveTimerStateEntity?> {
    val _sql: String = "SELECT * FROM active_timer_state WHERE habit_id = ? LIMIT 1"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, habitId)
    return CoroutinesRoom.createFlow(__db, false, arrayOf("active_timer_state"), object :
        Callable<ActiveTimerStateEntity?> {
      public override fun call(): ActiveTimerStateEntity? {
        // Runs on each invalidation of the observed table, reusing the same bound query every
        // time.
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfHabitId: Int = getColumnIndexOrThrow(_cursor, "habit_id")
          val _cursorIndexOfState: Int = getColumnIndexOrThrow(_cursor, "state")
          val _cursorIndexOfStartedWallClockMs: Int = getColumnIndexOrThrow(_cursor,
              "started_wall_clock_ms")
          val _cursorIndexOfStartedElapsedRealtimeMs: Int = getColumnIndexOrThrow(_cursor,
              "started_elapsed_realtime_ms")
          val _cursorIndexOfAccumulatedSecondsBeforePause: Int = getColumnIndexOrThrow(_cursor,
              "accumulated_seconds_before_pause")
          val _cursorIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_cursor, "updated_at_ms")
          val _result: ActiveTimerStateEntity?
          if (_cursor.moveToFirst()) {
            val _tmpHabitId: String
            _tmpHabitId = _cursor.getString(_cursorIndexOfHabitId)
            val _tmpState: String
            _tmpState = _cursor.getString(_cursorIndexOfState)
            val _tmpStartedWallClockMs: Long
            _tmpStartedWallClockMs = _cursor.getLong(_cursorIndexOfStartedWallClockMs)
            val _tmpStartedElapsedRealtimeMs: Long
            _tmpStartedElapsedRealtimeMs = _cursor.getLong(_cursorIndexOfStartedElapsedRealtimeMs)
            val _tmpAccumulatedSecondsBeforePause: Int
            _tmpAccumulatedSecondsBeforePause =
                _cursor.getInt(_cursorIndexOfAccumulatedSecondsBeforePause)
            val _tmpUpdatedAtMs: Long
            _tmpUpdatedAtMs = _cursor.getLong(_cursorIndexOfUpdatedAtMs)
            _result =
                ActiveTimerStateEntity(_tmpHabitId,_tmpState,_tmpStartedWallClockMs,_tmpStartedElapsedRealtimeMs,_tmpAccumulatedSecondsBeforePause,_tmpUpdatedAtMs)
          } else {
            _result = null
          }
          return _result
        } finally {
          // Only the cursor is closed per run; the bound query stays alive for the next emission.
          _cursor.close()
        }
      }

      // The query is re-run on every emission, so it is only released with the callable.
      protected fun finalize() {
        _statement.release()
      }
    })
  }

  public override fun observeAnyActiveTimer(): Flow<ActiveTimerStateEntity?> {
    // Picks the most recently updated timer across all habits; with rows at 1000 and 2500 ms it
    // returns the 2500 row, and when times tie SQL leaves the order unspecified.
    val _sql: String = "SELECT * FROM active_timer_state ORDER BY updated_at_ms DESC LIMIT 1"
    // Zero argument slots, since the query has no placeholders.
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    return CoroutinesRoom.createFlow(__db, false, arrayOf("active_timer_state"), object :
        Callable<ActiveTimerStateEntity?> {
      public override fun call(): ActiveTimerStateEntity? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfHabitId: Int = getColumnIndexOrThrow(_cursor, "habit_id")
          val _cursorIndexOfState: Int = getColumnIndexOrThrow(_cursor, "state")
          val _cursorIndexOfStartedWallClockMs: Int = getColumnIndexOrThrow(_cursor,
              "started_wall_clock_ms")
          val _cursorIndexOfStartedElapsedRealtimeMs: Int = getColumnIndexOrThrow(_cursor,
              "started_elapsed_realtime_ms")
          val _cursorIndexOfAccumulatedSecondsBeforePause: Int = getColumnIndexOrThrow(_cursor,
              "accumulated_seconds_before_pause")
          val _cursorIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_cursor, "updated_at_ms")
          val _result: ActiveTimerStateEntity?
          if (_cursor.moveToFirst()) {
            val _tmpHabitId: String
            _tmpHabitId = _cursor.getString(_cursorIndexOfHabitId)
            val _tmpState: String
            _tmpState = _cursor.getString(_cursorIndexOfState)
            val _tmpStartedWallClockMs: Long
            _tmpStartedWallClockMs = _cursor.getLong(_cursorIndexOfStartedWallClockMs)
            val _tmpStartedElapsedRealtimeMs: Long
            _tmpStartedElapsedRealtimeMs = _cursor.getLong(_cursorIndexOfStartedElapsedRealtimeMs)
            val _tmpAccumulatedSecondsBeforePause: Int
            _tmpAccumulatedSecondsBeforePause =
                _cursor.getInt(_cursorIndexOfAccumulatedSecondsBeforePause)
            val _tmpUpdatedAtMs: Long
            _tmpUpdatedAtMs = _cursor.getLong(_cursorIndexOfUpdatedAtMs)
            _result =
                ActiveTimerStateEntity(_tmpHabitId,_tmpState,_tmpStartedWallClockMs,_tmpStartedElapsedRealtimeMs,_tmpAccumulatedSecondsBeforePause,_tmpUpdatedAtMs)
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
        }
      }

      // The query is re-run on every emission, so it is only released with the callable.
      protected fun finalize() {
        _statement.release()
      }
    })
  }

  /**
   * One-shot form of observeAnyActiveTimer with the same ordering; it returns null when no timer
   * row exists.
   */
  public override suspend fun getAnyActiveTimer(): ActiveTimerStateEntity? {
    val _sql: String = "SELECT * FROM active_timer_state ORDER BY updated_at_ms DESC LIMIT 1"
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<ActiveTimerStateEntity?> {
      public override fun call(): ActiveTimerStateEntity? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfHabitId: Int = getColumnIndexOrThrow(_cursor, "habit_id")
          val _cursorIndexOfState: Int = getColumnIndexOrThrow(_cursor, "state")
          val _cursorIndexOfStartedWallClockMs: Int = getColumnIndexOrThrow(_cursor,
              "started_wall_clock_ms")
          val _cursorIndexOfStartedElapsedRealtimeMs: Int = getColumnIndexOrThrow(_cursor,
              "started_elapsed_realtime_ms")
          val _cursorIndexOfAccumulatedSecondsBeforePause: Int = getColumnIndexOrThrow(_cursor,
              "accumulated_seconds_before_pause")
          val _cursorIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_cursor, "updated_at_ms")
          val _result: ActiveTimerStateEntity?
          if (_cursor.moveToFirst()) {
            val _tmpHabitId: String
            _tmpHabitId = _cursor.getString(_cursorIndexOfHabitId)
            val _tmpState: String
            _tmpState = _cursor.getString(_cursorIndexOfState)
            val _tmpStartedWallClockMs: Long
            _tmpStartedWallClockMs = _cursor.getLong(_cursorIndexOfStartedWallClockMs)
            val _tmpStartedElapsedRealtimeMs: Long
            _tmpStartedElapsedRealtimeMs = _cursor.getLong(_cursorIndexOfStartedElapsedRealtimeMs)
            val _tmpAccumulatedSecondsBeforePause: Int
            _tmpAccumulatedSecondsBeforePause =
                _cursor.getInt(_cursorIndexOfAccumulatedSecondsBeforePause)
            val _tmpUpdatedAtMs: Long
            _tmpUpdatedAtMs = _cursor.getLong(_cursorIndexOfUpdatedAtMs)
            _result =
                ActiveTimerStateEntity(_tmpHabitId,_tmpState,_tmpStartedWallClockMs,_tmpStartedElapsedRealtimeMs,_tmpAccumulatedSecondsBeforePause,_tmpUpdatedAtMs)
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  public override suspend
      fun getSessionsForHabit(habitId: String): List<HabitTimerSessionEntity> {
    // The query has no ORDER BY, so the list comes back in whatever order SQLite yields the rows.
    val _sql: String = "SELECT * FROM habit_timer_sessions WHERE habit_id = ?"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, habitId)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object :
        Callable<List<HabitTimerSessionEntity>> {
      public override fun call(): List<HabitTimerSessionEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfHabitId: Int = getColumnIndexOrThrow(_cursor, "habit_id")
          val _cursorIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "user_id")
          val _cursorIndexOfLogDate: Int = getColumnIndexOrThrow(_cursor, "log_date")
          val _cursorIndexOfStartedAtMs: Int = getColumnIndexOrThrow(_cursor, "started_at_ms")
          val _cursorIndexOfEndedAtMs: Int = getColumnIndexOrThrow(_cursor, "ended_at_ms")
          val _cursorIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_cursor,
              "duration_seconds")
          val _cursorIndexOfClientUpdatedAtMs: Int = getColumnIndexOrThrow(_cursor,
              "client_updated_at_ms")
          val _cursorIndexOfServerVersion: Int = getColumnIndexOrThrow(_cursor, "server_version")
          // The list is pre-sized to the cursor's row count to avoid growing it while filling.
          val _result: MutableList<HabitTimerSessionEntity> = ArrayList<HabitTimerSessionEntity>(_cursor.getCount())
          // moveToNext starts before the first row and walks every row; a habit with no sessions
          // gives an empty list, never null.
          while (_cursor.moveToNext()) {
            val _item: HabitTimerSessionEntity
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
            val _tmpStartedAtMs: Long
            _tmpStartedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs)
            val _tmpEndedAtMs: Long
            _tmpEndedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs)
            val _tmpDurationSeconds: Int
            _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds)
            val _tmpClientUpdatedAtMs: Long
            _tmpClientUpdatedAtMs = _cursor.getLong(_cursorIndexOfClientUpdatedAtMs)
            val _tmpServerVersion: Long
            _tmpServerVersion = _cursor.getLong(_cursorIndexOfServerVersion)
            _item =
                HabitTimerSessionEntity(_tmpId,_tmpHabitId,_tmpUserId,_tmpLogDate,_tmpStartedAtMs,_tmpEndedAtMs,_tmpDurationSeconds,_tmpClientUpdatedAtMs,_tmpServerVersion)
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
   * Totals the seconds logged for one habit on one log_date; sessions of 300 s and 120 s on that
   * date return 420.
   */
  public override suspend fun sumDurationForHabitDate(habitId: String, logDate: String): Int {
    val _sql: String =
        "SELECT COALESCE(SUM(duration_seconds), 0) FROM habit_timer_sessions WHERE habit_id = ? AND log_date = ?"
    val _statement: RoomSQLiteQuery = acquire(_sql, 2)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, habitId)
    // The second placeholder takes logDate, matching the order habit_id then log_date in the WHERE
    // clause.
    _argIndex = 2
    _statement.bindString(_argIndex, logDate)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<Int> {
      public override fun call(): Int {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _result: Int
          // An aggregate query without GROUP BY returns exactly one row, so the else branch runs
          // only if the cursor is unexpectedly empty.
          if (_cursor.moveToFirst()) {
            // The sum is read from column 0, the only column the query selects.
            _result = _cursor.getInt(0)
          } else {
            _result = 0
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
   * Tells Room that this DAO needs no type converters; every field is bound and read directly as a
   * string or an integer.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}

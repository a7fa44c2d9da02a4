/*
 * Stores sync mutations waiting to be pushed, one row per mutation_id in sync_outbox, and reads
 * them back. A write enqueues a row. A sync pass then reads the oldest rows with getPendingBatch,
 * deletes the acknowledged ones with deleteByIds and bumps retry_count on the rest with
 * incrementRetry. Every write runs in its own transaction on Room's executor, and the two
 * fixed-SQL writes borrow a shared compiled statement that is released afterwards.
 * observePendingCount rereads the row count whenever the table changes.
 */
package com.soltetia.app.core.database

import android.database.Cursor
import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.RoomSQLiteQuery.Companion.acquire
import androidx.room.SharedSQLiteStatement
import androidx.room.util.appendPlaceholders
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.newStringBuilder
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import java.util.concurrent.Callable
import kotlinx.coroutines.flow.Flow

/**
 * Implementation of OutboxDao over sync_outbox. Every write invalidates the table, so
 * observePendingCount emits after each enqueue or delete.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class OutboxDao_Impl(
  __db: RoomDatabase,
) : OutboxDao {
  private val __db: RoomDatabase

  /**
   * OR REPLACE: enqueueing a mutation_id that is already queued overwrites it instead of failing.
   */
  private val __insertAdapterOfSyncOutboxEntity: EntityInsertionAdapter<SyncOutboxEntity>

  /**
   * Compiled once and lent out per call through acquire and release, since its SQL never changes
   * and only the bound values differ.
   */
  private val __preparedStmtOfIncrementRetry: SharedSQLiteStatement

  private val __preparedStmtOfDeleteAll: SharedSQLiteStatement

  init {
    this.__db = __db
    this.__insertAdapterOfSyncOutboxEntity = object : EntityInsertionAdapter<SyncOutboxEntity>(__db) {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `sync_outbox` (`mutation_id`,`entity_type`,`entity_id`,`operation`,`payload_json`,`created_at_ms`,`retry_count`,`last_error`) VALUES (?,?,?,?,?,?,?,?)"

      // Bind indices 1 to 8 follow the column list of the INSERT above, so reordering either one
      // means reordering the other.
      protected override fun bind(statement: SupportSQLiteStatement, entity: SyncOutboxEntity) {
        statement.bindString(1, entity.mutationId)
        statement.bindString(2, entity.entityType)
        statement.bindString(3, entity.entityId)
        statement.bindString(4, entity.operation)
        statement.bindString(5, entity.payloadJson)
        statement.bindLong(6, entity.createdAtMs)
        // retry_count is an Int on the entity, but SQLite binds integers as 64-bit values, hence
        // the widening.
        statement.bindLong(7, entity.retryCount.toLong())
        val _tmpLastError: String? = entity.lastError
        // last_error is nullable, and a null has to be bound explicitly with bindNull rather than
        // as a string.
        if (_tmpLastError == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, _tmpLastError)
        }
      }
    }
    this.__preparedStmtOfIncrementRetry = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String =
          "UPDATE sync_outbox SET retry_count = retry_count + 1, last_error = ? WHERE mutation_id = ?"
    }
    this.__preparedStmtOfDeleteAll = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String = "DELETE FROM sync_outbox"
    }
  }

  /**
   * The true flag tells CoroutinesRoom that this work writes inside a transaction, so it runs on
   * Room's transaction executor. The insert is committed only if setTransactionSuccessful is
   * reached before endTransaction.
   */
  public override suspend fun enqueue(item: SyncOutboxEntity): Unit = CoroutinesRoom.execute(__db,
      true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __insertAdapterOfSyncOutboxEntity.insert(item)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * The IN list is built per call with one placeholder per id, so the statement cannot be shared.
   */
  public override suspend fun deleteByIds(ids: List<String>): Unit = CoroutinesRoom.execute(__db,
      true, object : Callable<Unit> {
    public override fun call() {
      val _stringBuilder: StringBuilder = newStringBuilder()
      _stringBuilder.append("DELETE FROM sync_outbox WHERE mutation_id IN (")
      val _inputSize: Int = ids.size
      appendPlaceholders(_stringBuilder, _inputSize)
      _stringBuilder.append(")")
      val _sql: String = _stringBuilder.toString()
      // Compiled fresh on each call because the SQL text depends on ids.size; for three ids the
      // text ends in IN (?,?,?).
      val _stmt: SupportSQLiteStatement = __db.compileStatement(_sql)
      // SQLite bind positions start at 1, so the first id goes to slot 1 and the n-th id to slot
      // n.
      var _argIndex: Int = 1
      for (_item: String in ids) {
        _stmt.bindString(_argIndex, _item)
        _argIndex++
      }
      __db.beginTransaction()
      try {
        _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Bumps the counter by one and overwrites last_error, and a null error clears it. A mutationId
   * that is not queued matches no row and changes nothing.
   */
  public override suspend fun incrementRetry(mutationId: String, error: String?): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      // The shared statement is taken here and given back in the outer finally, so it is returned
      // even when the update throws.
      val _stmt: SupportSQLiteStatement = __preparedStmtOfIncrementRetry.acquire()
      if (error == null) {
        _stmt.bindNull(1)
      } else {
        _stmt.bindString(1, error)
      }
      _stmt.bindString(2, mutationId)
      try {
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfIncrementRetry.release(_stmt)
      }
    }
  })

  public override suspend fun deleteAll(): Unit = CoroutinesRoom.execute(__db, true,
      object : Callable<Unit> {
    public override fun call() {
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
        __preparedStmtOfDeleteAll.release(_stmt)
      }
    }
  })

  /**
   * Oldest first. Rows with the same created_at_ms come back in index order, which is the order
   * they were inserted.
   */
  public override suspend fun getPendingBatch(limit: Int): List<SyncOutboxEntity> {
    val _sql: String = "SELECT * FROM sync_outbox ORDER BY created_at_ms ASC LIMIT ?"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    // SQLite reads a negative LIMIT as no upper bound, so a negative limit returns every row.
    _statement.bindLong(1, limit.toLong())
    // Lets a cancelled coroutine abort the running query; the false below marks this as a read
    // outside a transaction.
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object :
        Callable<List<SyncOutboxEntity>> {
      public override fun call(): List<SyncOutboxEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfMutationId: Int = getColumnIndexOrThrow(_cursor, "mutation_id")
          val _cursorIndexOfEntityType: Int = getColumnIndexOrThrow(_cursor, "entity_type")
          val _cursorIndexOfEntityId: Int = getColumnIndexOrThrow(_cursor, "entity_id")
          val _cursorIndexOfOperation: Int = getColumnIndexOrThrow(_cursor, "operation")
          val _cursorIndexOfPayloadJson: Int = getColumnIndexOrThrow(_cursor, "payload_json")
          val _cursorIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_cursor, "created_at_ms")
          val _cursorIndexOfRetryCount: Int = getColumnIndexOrThrow(_cursor, "retry_count")
          val _cursorIndexOfLastError: Int = getColumnIndexOrThrow(_cursor, "last_error")
          // Sized to the cursor's row count so the list does not regrow while rows are copied.
          val _result: MutableList<SyncOutboxEntity> = ArrayList<SyncOutboxEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _tmpLastError: String?
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError)
            }
            // The arguments are positional and must stay in the entity constructor's order:
            // mutation id, entity type, entity id, operation, payload, created time, retry count,
            // last error.
            _result.add(SyncOutboxEntity(_cursor.getString(_cursorIndexOfMutationId),_cursor.getString(_cursorIndexOfEntityType),_cursor.getString(_cursorIndexOfEntityId),_cursor.getString(_cursorIndexOfOperation),_cursor.getString(_cursorIndexOfPayloadJson),_cursor.getLong(_cursorIndexOfCreatedAtMs),_cursor.getInt(_cursorIndexOfRetryCount),_tmpLastError))
          }
          return _result
        } finally {
          // The cursor is closed and the query object released even when mapping throws, because
          // this query object serves this single call only.
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Returns a cold flow that runs the count once on collection and again each time Room reports a
   * change to sync_outbox, such as an enqueue, a delete or a retry update.
   */
  public override fun observePendingCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM sync_outbox"
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    return CoroutinesRoom.createFlow(__db, false, arrayOf("sync_outbox"), object : Callable<Int> {
      public override fun call(): Int {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // COUNT(*) always yields one row, 0 for an empty outbox.
          return if (_cursor.moveToFirst()) _cursor.getInt(0) else 0
        } finally {
          _cursor.close()
        }
      }

      // The flow reruns this query on every invalidation, so it is released only with the
      // callable.
      protected fun finalize() {
        _statement.release()
      }
    })
  }

  /**
   * Every column maps straight to String, Long or Int, so no type converters are required.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}

/*
 * Carries out StreakFreezeDao against streak_freeze_events. Local freezes and pulled freezes go
 * through two insert adapters that differ only in their conflict clause and share one binder. The
 * claim and the wipe reuse compiled statements that are lent out per call. Each method runs as one
 * transaction on Room's executor and commits only when setTransactionSuccessful is reached.
 */
package com.soltetia.app.core.database

import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement
import androidx.sqlite.db.SupportSQLiteStatement
import java.util.concurrent.Callable

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class StreakFreezeDao_Impl(
  __db: RoomDatabase,
) : StreakFreezeDao {
  private val __db: RoomDatabase

  /**
   * OR IGNORE: a second freeze of the same habit and frozen_date breaks the unique index and is
   * skipped, so each day is stored once.
   */
  private val __insertAdapterOfStreakFreezeEventEntity: EntityInsertionAdapter<StreakFreezeEventEntity>

  /**
   * OR REPLACE for pulled rows: the server's copy overwrites the local row of the same id or the
   * same habit and frozen_date.
   */
  private val __insertAdapterOfStreakFreezeEventEntity_1: EntityInsertionAdapter<StreakFreezeEventEntity>

  /**
   * Compiled once; each claim binds a new user id into its single slot.
   */
  private val __preparedStmtOfClaimAnonymousFreezes: SharedSQLiteStatement

  private val __preparedStmtOfDeleteAll: SharedSQLiteStatement

  /**
   * All four statements are built on the same database, so their writes reach the observers of
   * streak_freeze_events.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfStreakFreezeEventEntity = object :
        EntityInsertionAdapter<StreakFreezeEventEntity>(__db) {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `streak_freeze_events` (`id`,`habit_id`,`user_id`,`frozen_date`,`funding_source`,`ad_nonce`,`client_updated_at_ms`,`server_version`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, entity: StreakFreezeEventEntity) {
        // Both adapters bind through bindFreeze, so a column added to one INSERT must also be
        // added to the other and to the binder.
        bindFreeze(statement, entity)
      }
    }
    this.__insertAdapterOfStreakFreezeEventEntity_1 = object :
        EntityInsertionAdapter<StreakFreezeEventEntity>(__db) {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `streak_freeze_events` (`id`,`habit_id`,`user_id`,`frozen_date`,`funding_source`,`ad_nonce`,`client_updated_at_ms`,`server_version`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, entity: StreakFreezeEventEntity) {
        bindFreeze(statement, entity)
      }
    }
    this.__preparedStmtOfClaimAnonymousFreezes = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String = "UPDATE streak_freeze_events SET user_id = ? WHERE user_id IS NULL"
    }
    this.__preparedStmtOfDeleteAll = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String = "DELETE FROM streak_freeze_events"
    }
  }

  // Bind indices follow the column list of both INSERTs, 8 slots from 1.
  private fun bindFreeze(statement: SupportSQLiteStatement, entity: StreakFreezeEventEntity) {
    statement.bindString(1, entity.id)
    statement.bindString(2, entity.habitId)
    // user_id stays NULL for freezes made before sign-in, which is exactly what the claim
    // statement matches.
    val _tmpUserId: String? = entity.userId
    if (_tmpUserId == null) {
      statement.bindNull(3)
    } else {
      statement.bindString(3, _tmpUserId)
    }
    statement.bindString(4, entity.frozenDate)
    statement.bindString(5, entity.fundingSource)
    // A missing nonce is stored as SQL NULL, not as a string.
    val _tmpAdNonce: String? = entity.adNonce
    if (_tmpAdNonce == null) {
      statement.bindNull(6)
    } else {
      statement.bindString(6, _tmpAdNonce)
    }
    statement.bindLong(7, entity.clientUpdatedAtMs)
    statement.bindLong(8, entity.serverVersion)
  }

  public override suspend fun insert(event: StreakFreezeEventEntity): Long =
      CoroutinesRoom.execute(__db, true, object : Callable<Long> {
    public override fun call(): Long {
      __db.beginTransaction()
      try {
        // insertAndReturnId hands back the rowid SQLite reports, so an ignored duplicate reaches
        // the caller as a return value instead of an exception.
        val _result: Long = __insertAdapterOfStreakFreezeEventEntity.insertAndReturnId(event)
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * The whole list is written in one transaction, so if any row fails with an error other than a
   * handled conflict, none of the pulled freezes are kept.
   */
  public override suspend fun insertAll(events: List<StreakFreezeEventEntity>): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __insertAdapterOfStreakFreezeEventEntity_1.insert(events)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  public override suspend fun claimAnonymousFreezes(userId: String): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfClaimAnonymousFreezes.acquire()
      // The user id is bound before the transaction opens, and the statement is released in the
      // outer finally whether or not the update succeeds.
      _stmt.bindString(1, userId)
      try {
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfClaimAnonymousFreezes.release(_stmt)
      }
    }
  })

  /**
   * Follows the same acquire, transaction and release order as the claim, with nothing to bind.
   */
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
   * Strings and Longs map straight to columns, so no type converters are listed.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}

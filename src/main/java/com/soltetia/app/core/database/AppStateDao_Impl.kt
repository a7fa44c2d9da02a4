/*
 * Stores and reads one app-state row in the local_app_state table through Room. On write, each of
 * the fifteen fields of LocalAppStateEntity goes into a statement slot, and on read each comes
 * back from a cursor column. Writes go through upsert, which runs an upsertion adapter inside a
 * transaction; the adapter pairs an INSERT with an UPDATE keyed on id. Reads come in two forms
 * over the same query for id 1: observeState returns a Flow that re-runs whenever the table
 * changes, and getState runs once as a suspend call. Both return null when that row does not exist
 * yet.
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
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.Callable

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppStateDao_Impl(
  __db: RoomDatabase,
) : AppStateDao {
  /**
   * Database handle shared by both adapters and every query below; set once in the init block from
   * the constructor argument.
   */
  private val __db: RoomDatabase

  /**
   * Pairs the INSERT and UPDATE adapters built in init. Room's upsertion adapter tries the insert
   * first and falls back to the update when the insert hits a unique-key conflict. A second upsert
   * of the same id therefore rewrites the row instead of failing.
   */
  private val __upsertionAdapterOfLocalAppStateEntity: EntityUpsertionAdapter<LocalAppStateEntity>
  init {
    this.__db = __db
    // Both adapters bind the same fifteen values in the same column order. A column added to the
    // entity must be added to both queries and both bind methods at matching positions.
    this.__upsertionAdapterOfLocalAppStateEntity = EntityUpsertionAdapter<LocalAppStateEntity>(object : EntityInsertionAdapter<LocalAppStateEntity>(__db) {
      // Fifteen placeholders, one per column in the listed order; bind fills them by 1-based
      // index.
      protected override fun createQuery(): String =
          "INSERT INTO `local_app_state` (`id`,`local_device_id`,`logged_in_user_id`,`logged_in_email`,`preferred_locale`,`locale_confirmed_on_register`,`last_pull_server_version`,`is_pro_cached`,`pro_entitlement_until_ms`,`pro_monthly_freezes_remaining`,`extra_habit_credits`,`week_edit_unlocked_until_ms`,`theme_style`,`onboarding_completed`,`updated_at_ms`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Integer fields are widened with toLong because SQLite statements bind every integer as a
      // 64-bit value. Nullable fields bind SQL NULL instead of a value.
      protected override fun bind(statement: SupportSQLiteStatement, entity: LocalAppStateEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindString(2, entity.localDeviceId)
        // For example, a state with loggedInUserId null writes NULL into slot 3, and the readers
        // below turn that back into null through isNull.
        val _tmpLoggedInUserId: String? = entity.loggedInUserId
        if (_tmpLoggedInUserId == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpLoggedInUserId)
        }
        val _tmpLoggedInEmail: String? = entity.loggedInEmail
        if (_tmpLoggedInEmail == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpLoggedInEmail)
        }
        // localDeviceId, preferredLocale and themeStyle are non-null and bound directly with
        // bindString.
        statement.bindString(5, entity.preferredLocale)
        // localeConfirmedOnRegister, isProCached and onboardingCompleted are Int fields on the
        // entity, so these flag-like values are stored and read as plain integers with no Boolean
        // conversion here.
        statement.bindLong(6, entity.localeConfirmedOnRegister.toLong())
        statement.bindLong(7, entity.lastPullServerVersion)
        statement.bindLong(8, entity.isProCached.toLong())
        val _tmpProEntitlementUntilMs: Long? = entity.proEntitlementUntilMs
        if (_tmpProEntitlementUntilMs == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpProEntitlementUntilMs)
        }
        statement.bindLong(10, entity.proMonthlyFreezesRemaining.toLong())
        statement.bindLong(11, entity.extraHabitCredits.toLong())
        statement.bindLong(12, entity.weekEditUnlockedUntilMs)
        statement.bindString(13, entity.themeStyle)
        statement.bindLong(14, entity.onboardingCompleted.toLong())
        statement.bindLong(15, entity.updatedAtMs)
      }
    }, object : EntityDeletionOrUpdateAdapter<LocalAppStateEntity>(__db) {
      // Sets every column, including id itself, then matches the row by id in the sixteenth
      // placeholder.
      protected override fun createQuery(): String =
          "UPDATE `local_app_state` SET `id` = ?,`local_device_id` = ?,`logged_in_user_id` = ?,`logged_in_email` = ?,`preferred_locale` = ?,`locale_confirmed_on_register` = ?,`last_pull_server_version` = ?,`is_pro_cached` = ?,`pro_entitlement_until_ms` = ?,`pro_monthly_freezes_remaining` = ?,`extra_habit_credits` = ?,`week_edit_unlocked_until_ms` = ?,`theme_style` = ?,`onboarding_completed` = ?,`updated_at_ms` = ? WHERE `id` = ?"

      protected override fun bind(statement: SupportSQLiteStatement, entity: LocalAppStateEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindString(2, entity.localDeviceId)
        val _tmpLoggedInUserId: String? = entity.loggedInUserId
        if (_tmpLoggedInUserId == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmpLoggedInUserId)
        }
        val _tmpLoggedInEmail: String? = entity.loggedInEmail
        if (_tmpLoggedInEmail == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpLoggedInEmail)
        }
        statement.bindString(5, entity.preferredLocale)
        statement.bindLong(6, entity.localeConfirmedOnRegister.toLong())
        statement.bindLong(7, entity.lastPullServerVersion)
        statement.bindLong(8, entity.isProCached.toLong())
        val _tmpProEntitlementUntilMs: Long? = entity.proEntitlementUntilMs
        if (_tmpProEntitlementUntilMs == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpProEntitlementUntilMs)
        }
        statement.bindLong(10, entity.proMonthlyFreezesRemaining.toLong())
        statement.bindLong(11, entity.extraHabitCredits.toLong())
        statement.bindLong(12, entity.weekEditUnlockedUntilMs)
        statement.bindString(13, entity.themeStyle)
        statement.bindLong(14, entity.onboardingCompleted.toLong())
        statement.bindLong(15, entity.updatedAtMs)
        // Slot 16 feeds the WHERE clause, so id is bound twice. For the state row with id 1, both
        // slot 1 and slot 16 receive 1 and the row keeps its key.
        statement.bindLong(16, entity.id.toLong())
      }
    })
  }

  /**
   * Suspends while Room runs the callable; the true flag marks the work as transactional.
   */
  public override suspend fun upsert(state: LocalAppStateEntity): Unit = CoroutinesRoom.execute(__db,
      true, object : Callable<Unit> {
    public override fun call() {
      // The explicit transaction makes the insert attempt and any fallback update one unit. If the
      // adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the change
      // back.
      __db.beginTransaction()
      try {
        __upsertionAdapterOfLocalAppStateEntity.upsert(state)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * The returned Flow emits the current row, or null, and emits again after each write that
   * touches local_app_state.
   */
  public override fun observeState(): Flow<LocalAppStateEntity?> {
    val _sql: String = "SELECT * FROM local_app_state WHERE id = 1"
    // Zero bind arguments, because the id is written into the SQL itself.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    // The table-name array tells Room's invalidation tracker which table's changes should re-run
    // call. The false flag means the read is not wrapped in a transaction.
    return CoroutinesRoom.createFlow(__db, false, arrayOf("local_app_state"), object : Callable<LocalAppStateEntity?> {
      // The statement is reused for every re-query of the flow, so it is released only when the
      // callable is garbage-collected, not after each call.
      protected fun finalize() {
        _statement.release()
      }

      public override fun call(): LocalAppStateEntity? {
        // Each call opens a fresh cursor, and the finally block closes it whether or not mapping
        // throws.
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // Columns are looked up by name because SELECT * does not fix their order. A missing
          // column throws instead of reading the wrong index.
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfLocalDeviceId: Int = getColumnIndexOrThrow(_cursor, "local_device_id")
          val _cursorIndexOfLoggedInUserId: Int = getColumnIndexOrThrow(_cursor, "logged_in_user_id")
          val _cursorIndexOfLoggedInEmail: Int = getColumnIndexOrThrow(_cursor, "logged_in_email")
          val _cursorIndexOfPreferredLocale: Int = getColumnIndexOrThrow(_cursor, "preferred_locale")
          val _cursorIndexOfLocaleConfirmedOnRegister: Int = getColumnIndexOrThrow(_cursor, "locale_confirmed_on_register")
          val _cursorIndexOfLastPullServerVersion: Int = getColumnIndexOrThrow(_cursor, "last_pull_server_version")
          val _cursorIndexOfIsProCached: Int = getColumnIndexOrThrow(_cursor, "is_pro_cached")
          val _cursorIndexOfProEntitlementUntilMs: Int = getColumnIndexOrThrow(_cursor, "pro_entitlement_until_ms")
          val _cursorIndexOfProMonthlyFreezesRemaining: Int = getColumnIndexOrThrow(_cursor, "pro_monthly_freezes_remaining")
          val _cursorIndexOfExtraHabitCredits: Int = getColumnIndexOrThrow(_cursor, "extra_habit_credits")
          val _cursorIndexOfWeekEditUnlockedUntilMs: Int = getColumnIndexOrThrow(_cursor, "week_edit_unlocked_until_ms")
          val _cursorIndexOfThemeStyle: Int = getColumnIndexOrThrow(_cursor, "theme_style")
          val _cursorIndexOfOnboardingCompleted: Int = getColumnIndexOrThrow(_cursor, "onboarding_completed")
          val _cursorIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_cursor, "updated_at_ms")
          // moveToFirst fails on an empty result, which yields null. With the id filter, only the
          // first matching row is read.
          val _result: LocalAppStateEntity?
          if (_cursor.moveToFirst()) {
            val _tmpId: Int
            _tmpId = _cursor.getInt(_cursorIndexOfId)
            val _tmpLocalDeviceId: String
            _tmpLocalDeviceId = _cursor.getString(_cursorIndexOfLocalDeviceId)
            // Nullable columns are checked with isNull first, since getString and getLong cannot
            // express SQL NULL as a Kotlin null.
            val _tmpLoggedInUserId: String?
            if (_cursor.isNull(_cursorIndexOfLoggedInUserId)) {
              _tmpLoggedInUserId = null
            } else {
              _tmpLoggedInUserId = _cursor.getString(_cursorIndexOfLoggedInUserId)
            }
            val _tmpLoggedInEmail: String?
            if (_cursor.isNull(_cursorIndexOfLoggedInEmail)) {
              _tmpLoggedInEmail = null
            } else {
              _tmpLoggedInEmail = _cursor.getString(_cursorIndexOfLoggedInEmail)
            }
            val _tmpPreferredLocale: String
            _tmpPreferredLocale = _cursor.getString(_cursorIndexOfPreferredLocale)
            val _tmpLocaleConfirmedOnRegister: Int
            _tmpLocaleConfirmedOnRegister = _cursor.getInt(_cursorIndexOfLocaleConfirmedOnRegister)
            val _tmpLastPullServerVersion: Long
            _tmpLastPullServerVersion = _cursor.getLong(_cursorIndexOfLastPullServerVersion)
            val _tmpIsProCached: Int
            _tmpIsProCached = _cursor.getInt(_cursorIndexOfIsProCached)
            val _tmpProEntitlementUntilMs: Long?
            if (_cursor.isNull(_cursorIndexOfProEntitlementUntilMs)) {
              _tmpProEntitlementUntilMs = null
            } else {
              _tmpProEntitlementUntilMs = _cursor.getLong(_cursorIndexOfProEntitlementUntilMs)
            }
            val _tmpProMonthlyFreezesRemaining: Int
            _tmpProMonthlyFreezesRemaining = _cursor.getInt(_cursorIndexOfProMonthlyFreezesRemaining)
            val _tmpExtraHabitCredits: Int
            _tmpExtraHabitCredits = _cursor.getInt(_cursorIndexOfExtraHabitCredits)
            val _tmpWeekEditUnlockedUntilMs: Long
            _tmpWeekEditUnlockedUntilMs = _cursor.getLong(_cursorIndexOfWeekEditUnlockedUntilMs)
            val _tmpThemeStyle: String
            _tmpThemeStyle = _cursor.getString(_cursorIndexOfThemeStyle)
            val _tmpOnboardingCompleted: Int
            _tmpOnboardingCompleted = _cursor.getInt(_cursorIndexOfOnboardingCompleted)
            val _tmpUpdatedAtMs: Long
            _tmpUpdatedAtMs = _cursor.getLong(_cursorIndexOfUpdatedAtMs)
            // Arguments follow the entity constructor's order, which matches the column order used
            // by the write adapters.
            _result = LocalAppStateEntity(_tmpId,_tmpLocalDeviceId,_tmpLoggedInUserId,_tmpLoggedInEmail,_tmpPreferredLocale,_tmpLocaleConfirmedOnRegister,_tmpLastPullServerVersion,_tmpIsProCached,_tmpProEntitlementUntilMs,_tmpProMonthlyFreezesRemaining,_tmpExtraHabitCredits,_tmpWeekEditUnlockedUntilMs,_tmpThemeStyle,_tmpOnboardingCompleted,_tmpUpdatedAtMs)
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
        }
      }
    })
  }

  /**
   * One-shot counterpart of observeState, with the same query and mapping, for callers that need
   * the current row once.
   */
  public override suspend fun getState(): LocalAppStateEntity? {
    val _sql: String = "SELECT * FROM local_app_state WHERE id = 1"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    // Lets cancelling the calling coroutine also cancel the running SQLite query.
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    // Unlike the flow, this callable runs once, so the statement is released together with the
    // cursor in the finally block.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<LocalAppStateEntity?> {
      public override fun call(): LocalAppStateEntity? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfLocalDeviceId: Int = getColumnIndexOrThrow(_cursor, "local_device_id")
          val _cursorIndexOfLoggedInUserId: Int = getColumnIndexOrThrow(_cursor, "logged_in_user_id")
          val _cursorIndexOfLoggedInEmail: Int = getColumnIndexOrThrow(_cursor, "logged_in_email")
          val _cursorIndexOfPreferredLocale: Int = getColumnIndexOrThrow(_cursor, "preferred_locale")
          val _cursorIndexOfLocaleConfirmedOnRegister: Int = getColumnIndexOrThrow(_cursor, "locale_confirmed_on_register")
          val _cursorIndexOfLastPullServerVersion: Int = getColumnIndexOrThrow(_cursor, "last_pull_server_version")
          val _cursorIndexOfIsProCached: Int = getColumnIndexOrThrow(_cursor, "is_pro_cached")
          val _cursorIndexOfProEntitlementUntilMs: Int = getColumnIndexOrThrow(_cursor, "pro_entitlement_until_ms")
          val _cursorIndexOfProMonthlyFreezesRemaining: Int = getColumnIndexOrThrow(_cursor, "pro_monthly_freezes_remaining")
          val _cursorIndexOfExtraHabitCredits: Int = getColumnIndexOrThrow(_cursor, "extra_habit_credits")
          val _cursorIndexOfWeekEditUnlockedUntilMs: Int = getColumnIndexOrThrow(_cursor, "week_edit_unlocked_until_ms")
          val _cursorIndexOfThemeStyle: Int = getColumnIndexOrThrow(_cursor, "theme_style")
          val _cursorIndexOfOnboardingCompleted: Int = getColumnIndexOrThrow(_cursor, "onboarding_completed")
          val _cursorIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_cursor, "updated_at_ms")
          val _result: LocalAppStateEntity?
          if (_cursor.moveToFirst()) {
            val _tmpId: Int
            _tmpId = _cursor.getInt(_cursorIndexOfId)
            val _tmpLocalDeviceId: String
            _tmpLocalDeviceId = _cursor.getString(_cursorIndexOfLocalDeviceId)
            val _tmpLoggedInUserId: String?
            if (_cursor.isNull(_cursorIndexOfLoggedInUserId)) {
              _tmpLoggedInUserId = null
            } else {
              _tmpLoggedInUserId = _cursor.getString(_cursorIndexOfLoggedInUserId)
            }
            val _tmpLoggedInEmail: String?
            if (_cursor.isNull(_cursorIndexOfLoggedInEmail)) {
              _tmpLoggedInEmail = null
            } else {
              _tmpLoggedInEmail = _cursor.getString(_cursorIndexOfLoggedInEmail)
            }
            val _tmpPreferredLocale: String
            _tmpPreferredLocale = _cursor.getString(_cursorIndexOfPreferredLocale)
            val _tmpLocaleConfirmedOnRegister: Int
            _tmpLocaleConfirmedOnRegister = _cursor.getInt(_cursorIndexOfLocaleConfirmedOnRegister)
            val _tmpLastPullServerVersion: Long
            _tmpLastPullServerVersion = _cursor.getLong(_cursorIndexOfLastPullServerVersion)
            val _tmpIsProCached: Int
            _tmpIsProCached = _cursor.getInt(_cursorIndexOfIsProCached)
            val _tmpProEntitlementUntilMs: Long?
            if (_cursor.isNull(_cursorIndexOfProEntitlementUntilMs)) {
              _tmpProEntitlementUntilMs = null
            } else {
              _tmpProEntitlementUntilMs = _cursor.getLong(_cursorIndexOfProEntitlementUntilMs)
            }
            val _tmpProMonthlyFreezesRemaining: Int
            _tmpProMonthlyFreezesRemaining = _cursor.getInt(_cursorIndexOfProMonthlyFreezesRemaining)
            val _tmpExtraHabitCredits: Int
            _tmpExtraHabitCredits = _cursor.getInt(_cursorIndexOfExtraHabitCredits)
            val _tmpWeekEditUnlockedUntilMs: Long
            _tmpWeekEditUnlockedUntilMs = _cursor.getLong(_cursorIndexOfWeekEditUnlockedUntilMs)
            val _tmpThemeStyle: String
            _tmpThemeStyle = _cursor.getString(_cursorIndexOfThemeStyle)
            val _tmpOnboardingCompleted: Int
            _tmpOnboardingCompleted = _cursor.getInt(_cursorIndexOfOnboardingCompleted)
            val _tmpUpdatedAtMs: Long
            _tmpUpdatedAtMs = _cursor.getLong(_cursorIndexOfUpdatedAtMs)
            _result = LocalAppStateEntity(_tmpId,_tmpLocalDeviceId,_tmpLoggedInUserId,_tmpLoggedInEmail,_tmpPreferredLocale,_tmpLocaleConfirmedOnRegister,_tmpLastPullServerVersion,_tmpIsProCached,_tmpProEntitlementUntilMs,_tmpProMonthlyFreezesRemaining,_tmpExtraHabitCredits,_tmpWeekEditUnlockedUntilMs,_tmpThemeStyle,_tmpOnboardingCompleted,_tmpUpdatedAtMs)
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
          // Releasing returns the statement to Room's shared query pool, so it must not be touched
          // after this point.
          _statement.release()
        }
      }
    })
  }

  /**
   * Room asks each DAO for the type converters it depends on. This one needs none because every
   * field maps directly to an integer or text column.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}

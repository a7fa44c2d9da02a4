/*
 * Reads and writes the app's habits, daily logs, timers, freezes and app state, and runs account
 * and sync work through the API client. Each write builds a Room entity plus a JSON payload from
 * the matching Remote*Dto and hands both to a step function, then refreshes reminders and the
 * widget. The single app state row is created lazily by stateEntity under a mutex and changed by
 * read-copy-write in updateState. syncNow pushes outbox batches until one is short or partly
 * rejected, then pulls pages from the last pulled version.
 */
package com.soltetia.app.core.sync

import android.content.Context
import android.os.Build
import androidx.room.withTransaction
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.soltetia.app.core.database.ActiveTimerStateEntity
import com.soltetia.app.core.database.HabitDailyLogEntity
import com.soltetia.app.core.database.HabitEntity
import com.soltetia.app.core.database.HabitTimerSessionEntity
import com.soltetia.app.core.database.LocalAppStateEntity
import com.soltetia.app.core.database.SoltetiaDatabase
import com.soltetia.app.core.database.UuidV7
import com.soltetia.app.core.database.toDomain
import com.soltetia.app.core.i18n.LocaleApplier
import com.soltetia.app.core.i18n.SupportedLocale
import com.soltetia.app.core.network.LoginEmailRequestDto
import com.soltetia.app.core.network.RegisterEmailRequestDto
import com.soltetia.app.core.network.RemoteDailyLogDto
import com.soltetia.app.core.network.RemoteFreezeDto
import com.soltetia.app.core.network.RemoteHabitDto
import com.soltetia.app.core.network.RemoteTimerSessionDto
import com.soltetia.app.core.network.SoltetiaApiClient
import com.soltetia.app.core.network.SyncMutationDto
import com.soltetia.app.core.network.SyncPushRequestDto
import com.soltetia.app.core.network.UserDto
import com.soltetia.app.core.time.TimeProvider
import com.soltetia.app.domain.AccessDecision
import com.soltetia.app.domain.ActiveTimerSnapshot
import com.soltetia.app.domain.ActiveTimerStatus
import com.soltetia.app.domain.AppThemeStyle
import com.soltetia.app.domain.FrequencyType
import com.soltetia.app.domain.Habit
import com.soltetia.app.domain.HabitDailyLog
import com.soltetia.app.domain.HabitDomainEngine
import com.soltetia.app.domain.IntensityType
import com.soltetia.app.domain.LocalAppState
import com.soltetia.app.domain.MonetizationPolicy
import com.soltetia.app.domain.RewardedActionType
import com.soltetia.app.domain.TimerEngine
import com.soltetia.app.domain.UnlockSource
import com.soltetia.app.feature.notifications.HabitReminderScheduler
import com.soltetia.app.feature.widget.HabitWidgetProvider
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The single entry point screens, services and workers use for local data, the outbox and the
 * account. Write paths are the `core/sync` step functions; this class builds their entities and
 * sync payloads (shaped like the Remote*Dto wire objects) and adds reminders and widget refreshes.
 */
class HabitRepository(
    private val context: Context,
    private val database: SoltetiaDatabase,
    private val apiClient: SoltetiaApiClient,
    val timeProvider: TimeProvider,
    private val localeApplier: LocaleApplier,
) {
    /**
     * Internal so that the step functions elsewhere in this module can reach the same DAO
     * instances.
     */
    internal val habitDao = database.habitDao()
    internal val dailyLogDao = database.dailyLogDao()
    internal val timerDao = database.timerDao()
    internal val freezeDao = database.streakFreezeDao()
    internal val outboxDao = database.outboxDao()
    internal val appStateDao = database.appStateDao()

    // Start-up and the first screen may both ask for the state row; only one may create it.
    private val stateCreation = Mutex()

    // ---- app state ----

    fun observeAppState(): Flow<LocalAppState?> = AppStateMapFlow(appStateDao.observeState())

    /**
     * Goes through stateEntity, so the first call creates the row.
     */
    suspend fun ensureAppState(): LocalAppState = stateEntity().toDomain()

    /**
     * Flags are stored as 1 or 0 integers on the entity.
     */
    suspend fun markOnboardingCompleted() = updateState { it.copy(onboardingCompleted = 1) }

    suspend fun setThemeStyle(style: AppThemeStyle) = updateState { it.copy(themeStyle = style.code) }

    /**
     * The row is written first, then the locale is applied on Main, then the server is told. A
     * throw from apply stops the method before the server call.
     */
    suspend fun setPreferredLocale(locale: SupportedLocale) {
        updateState { it.copy(preferredLocale = locale.code) }
        // immediate: runs in place when the caller is already on Main, so a blocked Main caller
        // cannot deadlock.
        withContext(Dispatchers.Main.immediate) { localeApplier.apply(locale) }
        // The server copy is best effort; the local choice stands offline too.
        if (stateEntity().loggedInUserId != null) {
            runCatching { apiClient.updatePreferredLocale(locale.code) }
        }
    }

    /**
     * CREATE_EXTRA_HABIT adds one credit on top of any left. UNLOCK_WEEK_LOGS sets the window to
     * now plus WEEK_UNLOCK_DURATION_MS rather than extending it, so a second ad watched one hour
     * into the window moves its end only one hour later.
     */
    suspend fun grantRewardedAdUnlock(actionType: RewardedActionType) {
        val nowMs = timeProvider.nowEpochMs()
        when (actionType) {
            RewardedActionType.CREATE_EXTRA_HABIT ->
                updateState { it.copy(extraHabitCredits = it.extraHabitCredits + 1) }
            RewardedActionType.UNLOCK_WEEK_LOGS ->
                updateState { it.copy(weekEditUnlockedUntilMs = nowMs + MonetizationPolicy.WEEK_UNLOCK_DURATION_MS) }
            // The other gates unlock their action right away and store nothing.
            else -> Unit
        }
    }

    /**
     * The state row is read first so the device id and locale survive the wipe. Reminders are
     * cancelled while the habits can still be listed, and if logout throws, nothing local has been
     * deleted yet.
     */
    suspend fun resetLocalData() {
        val prev = stateEntity()
        habitDao.getAllNonDeleted().forEach { HabitReminderScheduler.cancel(context, it.id) }
        if (prev.loggedInUserId != null) apiClient.logout()
        deleteAccountSteps(timeProvider.nowEpochMs())
        // A fresh row (same device) brings onboarding back.
        appStateDao.upsert(
            LocalAppStateEntity(
                localDeviceId = prev.localDeviceId,
                preferredLocale = prev.preferredLocale,
                updatedAtMs = timeProvider.nowEpochMs(),
            )
        )
        // Runs after the wipe, so the widget redraws from the emptied tables.
        HabitWidgetProvider.requestUpdate(context)
    }

    // ---- habits ----

    fun observeActiveHabits(): Flow<List<Habit>> = ObserveActiveHabitsFlow(habitDao.observeActiveHabits())

    fun observeArchivedHabits(): Flow<List<Habit>> = ArchivedHabitsMapFlow(habitDao.observeArchivedHabits())

    // The Impl query does not filter soft-deleted rows, so they are mapped to null here.
    fun observeHabit(habitId: String): Flow<Habit?> =
        HabitMapFlow(habitDao.observeById(habitId).map { it?.takeIf { e -> e.deletedAtMs == null } })

    suspend fun getActiveHabitCount(): Int = habitDao.getActiveHabitCount()

    /**
     * addToToday is passed on as consumeCredit, so a creation credit is spent only when it is
     * true.
     */
    suspend fun createHabit(
        desire: String,
        title: String,
        intensityType: IntensityType,
        target: Int,
        unit: String,
        frequency: FrequencyType,
        frequencyValue: Int,
        addToToday: Boolean = false,
        reminderEnabled: Boolean = false,
        reminderHour: Int? = null,
        reminderMinute: Int? = null,
    ): String = insertHabit(
        desire, title, intensityType, target, unit, frequency, frequencyValue,
        reminderEnabled, reminderHour, reminderMinute, consumeCredit = addToToday,
    )

    suspend fun saveFromEditor(
        id: String?,
        desire: String,
        title: String,
        intensityType: IntensityType,
        targetIntensity: Int,
        intensityUnit: String,
        frequencyType: FrequencyType,
        frequencyValue: Int,
        reminderEnabled: Boolean,
        reminderHour: Int?,
        reminderMinute: Int?,
    ) {
        // A null id means a new habit, and the create gate is evaluated again with the current
        // active count and state.
        if (id == null) {
            // A credit is spent only when the create gate let this habit in on a credit.
            val state = ensureAppState()
            val decision = MonetizationPolicy.evaluateCreateHabit(getActiveHabitCount(), state, timeProvider.nowEpochMs())
            insertHabit(
                desire, title, intensityType, targetIntensity, intensityUnit, frequencyType, frequencyValue,
                reminderEnabled, reminderHour, reminderMinute, consumeCredit = decision is AccessDecision.AllowedWithCredit,
            )
            return
        }
        // Editing keeps the id, startedOn, streaks and user id. Enums are stored by name and the
        // reminder flag as 1 or 0.
        writeHabit(id) {
            it.copy(
                desire = desire,
                title = title,
                intensityType = intensityType.name,
                targetIntensity = targetIntensity,
                intensityUnit = intensityUnit,
                frequencyType = frequencyType.name,
                frequencyValue = frequencyValue,
                reminderEnabled = if (reminderEnabled) 1 else 0,
                reminderHour = reminderHour,
                reminderMinute = reminderMinute,
            )
        }
    }

    suspend fun updateHabitReminder(habitId: String, enabled: Boolean, hour: Int?, minute: Int?) {
        writeHabit(habitId) {
            it.copy(reminderEnabled = if (enabled) 1 else 0, reminderHour = hour, reminderMinute = minute)
        }
    }

    suspend fun setHabitArchived(habitId: String, archived: Boolean) {
        val nowMs = timeProvider.nowEpochMs()
        // The payload is built from the updated row, so the server receives the new archive flag
        // and timestamp.
        val updated = requireHabit(habitId).copy(isArchived = if (archived) 1 else 0, clientUpdatedAtMs = nowMs)
        setHabitArchivedSteps(updated, nowMs, habitId, habitPayload(updated))
        afterHabitWrite(updated)
    }

    // ---- daily logs ----

    fun observeLogsBetween(start: LocalDate, end: LocalDate): Flow<List<HabitDailyLog>> =
        LogsBetweenMapFlow(dailyLogDao.observeLogsBetweenDates(start.toString(), end.toString()))

    fun observeLogsForHabit(habitId: String): Flow<List<HabitDailyLog>> =
        LogsForHabitMapFlow(dailyLogDao.observeLogsForHabit(habitId))

    /**
     * Sets the day's total; timer seconds already on the day stay, the manual part makes up the
     * rest. Returns true when the change reached the server, false when it waits offline.
     */
    suspend fun logDailyIntensity(
        habitId: String,
        date: LocalDate,
        loggedIntensity: Int,
        unlockSource: UnlockSource,
    ): Boolean {
        // The manual part is the requested total minus the day's timer seconds, never below zero.
        // With 20 timer seconds, asking for 30 stores manual 10 and total 30. Asking for 15 stores
        // manual 0 and total 20, because timer time is kept.
        writeDayLog(habitId, date, unlockSource) { existing ->
            (loggedIntensity - (existing?.timerIntensitySeconds ?: 0)).coerceAtLeast(0)
        }
        // The local write is already done by this point, so a false result still leaves the change
        // saved.
        return triggerImmediateSyncIfLoggedIn()
    }

    /**
     * Recomputes streaks and consolidation from all the habit's logs and writes them back.
     */
    internal suspend fun recomputeAndPersistHabitStatsTx(habitId: String, nowMs: Long) {
        // Runs in one transaction so the habit, its logs and the rewritten stats are read and
        // written as one consistent step. A habit that no longer exists is left alone.
        database.withTransaction {
            val habit = habitDao.getById(habitId) ?: return@withTransaction
            val metrics = HabitDomainEngine.recomputeMetrics(
                FrequencyType.valueOf(habit.frequencyType),
                habit.frequencyValue,
                dailyLogDao.getLogsForHabit(habitId).map { it.toDomain() },
                today = timeProvider.todayLocalDate(),
            )
            // The whole row is written back, so fields other than the stats keep the values just
            // read.
            habitDao.upsert(
                habit.copy(
                    currentStreak = metrics.currentStreak,
                    bestStreak = metrics.bestStreak,
                    consolidatedDaysCount = metrics.consolidatedDaysCount,
                    // The first consolidation moment is kept once set.
                    consolidatedAtMs = habit.consolidatedAtMs ?: nowMs.takeIf { metrics.shouldMarkConsolidated },
                    clientUpdatedAtMs = nowMs,
                )
            )
        }
    }

    // ---- timer ----

    fun observeActiveTimer(): Flow<ActiveTimerSnapshot?> = ObserveActiveTimerFlow(timerDao.observeAnyActiveTimer())

    /**
     * A paused timer resumes with its accumulated seconds and fresh start marks on both clocks.
     * With no timer, the count starts at 0.
     */
    suspend fun startOrResumeTimer(habitId: String) {
        val existing = timerDao.getActiveTimer(habitId)
        // A running timer keeps its start; restarting it would drop the time since then.
        if (existing?.state == ActiveTimerStatus.RUNNING.name) return
        val nowMs = timeProvider.nowEpochMs()
        timerDao.upsertActiveTimer(
            ActiveTimerStateEntity(
                habitId = habitId,
                state = ActiveTimerStatus.RUNNING.name,
                startedWallClockMs = nowMs,
                startedElapsedRealtimeMs = timeProvider.elapsedRealtimeMs(),
                accumulatedSecondsBeforePause = existing?.accumulatedSecondsBeforePause ?: 0,
                updatedAtMs = nowMs,
            )
        )
    }

    /**
     * Folds the time run so far into accumulatedSecondsBeforePause so that a later resume adds to
     * it; a habit without a timer is ignored.
     */
    suspend fun pauseTimer(habitId: String) {
        val existing = timerDao.getActiveTimer(habitId) ?: return
        val nowMs = timeProvider.nowEpochMs()
        timerDao.upsertActiveTimer(
            existing.copy(
                state = ActiveTimerStatus.PAUSED.name,
                accumulatedSecondsBeforePause = elapsedSeconds(existing, nowMs),
                updatedAtMs = nowMs,
            )
        )
    }

    suspend fun finishAndSaveTimer(habitId: String) {
        val timer = timerDao.getActiveTimer(habitId) ?: return
        // Habit and state are loaded before the transaction, so a missing habit throws before the
        // timer row is touched.
        val habit = requireHabit(habitId)
        val state = ensureAppState()
        val nowMs = timeProvider.nowEpochMs()
        // seconds comes from the timer's clocks, and the session's start is derived back from it:
        // 600 seconds ending at nowMs gives startedAtMs = nowMs - 600000.
        val seconds = elapsedSeconds(timer, nowMs)
        // The log goes on today's date even when the timer began on an earlier day.
        val logDate = timeProvider.todayLocalDate()
        val sessionId = UuidV7.nextString(nowMs)
        val session = HabitTimerSessionEntity(
            id = sessionId,
            habitId = habitId,
            userId = state.loggedInUserId,
            logDate = logDate.toString(),
            startedAtMs = nowMs - seconds * 1000L,
            endedAtMs = nowMs,
            durationSeconds = seconds,
            clientUpdatedAtMs = nowMs,
        )
        // When signed out, the session has no user, so userId is sent empty and withUserId fills
        // it in at push time.
        val payload = encode(
            RemoteTimerSessionDto.serializer(),
            RemoteTimerSessionDto(
                id = sessionId,
                habitId = habitId,
                userId = session.userId.orEmpty(),
                logDate = session.logDate,
                startedAt = iso(session.startedAtMs),
                endedAt = iso(session.endedAtMs),
                durationSeconds = seconds,
                clientUpdatedAt = iso(nowMs),
            ),
        )
        // One transaction: observers never see the timer gone before the day's log holds its seconds.
        database.withTransaction { finishAndSaveTimerSteps(habitId, session, logDate, habit, nowMs, state, sessionId, payload) }
        HabitWidgetProvider.requestUpdate(context)
    }

    suspend fun addManualTimeEntry(habitId: String, date: LocalDate, seconds: Int) {
        // Adds to the manual part only: a day with 300 manual and 120 timer seconds, given 60
        // more, becomes manual 360 and total 480. A null unlock source keeps the day's existing
        // one, or LIVE for a new day.
        writeDayLog(habitId, date, null) { existing -> (existing?.manualIntensity ?: 0) + seconds }
    }

    // ---- streak freeze ----

    /** fundingSource is "PRO_QUOTA" (spends one monthly freeze) or "REWARDED_AD" with the ad's nonce. */
    suspend fun freezeStreak(habitId: String, date: LocalDate, fundingSource: String, adNonce: String?) {
        // Fails with IllegalArgumentException before anything is written if the habit does not
        // exist.
        val habit = requireHabit(habitId)
        val state = ensureAppState()
        val nowMs = timeProvider.nowEpochMs()
        val freezeId = UuidV7.nextString(nowMs)
        // The payload carries an empty userId when signed out, the same as the other payloads, and
        // withUserId fills it in later.
        val payload = encode(
            RemoteFreezeDto.serializer(),
            RemoteFreezeDto(
                id = freezeId,
                userId = state.loggedInUserId.orEmpty(),
                habitId = habitId,
                frozenDate = date.toString(),
                fundingSource = fundingSource,
                clientUpdatedAt = iso(nowMs),
            ),
        )
        // One transaction: the FROZEN day and the spent freeze appear together.
        database.withTransaction { freezeStreakSteps(freezeId, habitId, state, date, fundingSource, adNonce, nowMs, habit, payload) }
        HabitWidgetProvider.requestUpdate(context)
    }

    // ---- account & sync ----

    suspend fun registerByEmail(email: String, password: String, displayName: String, locale: SupportedLocale) {
        val state = ensureAppState()
        // The device id and the current time zone go with the registration; Build.MODEL falls back
        // to a fixed name when absent.
        val resp = apiClient.registerByEmail(
            RegisterEmailRequestDto(
                email = email,
                password = password,
                displayName = displayName,
                preferredLocale = locale.code,
                timezone = timeProvider.currentZoneId().id,
                deviceId = state.localDeviceId,
                deviceName = Build.MODEL ?: "Android",
            )
        )
        completeSignIn(resp.user, locale)
    }

    suspend fun loginByEmail(email: String, password: String) {
        val state = ensureAppState()
        val resp = apiClient.loginByEmail(LoginEmailRequestDto(email, password, state.localDeviceId, Build.MODEL ?: "Android"))
        // Passing no locale keeps the locally chosen one on login.
        completeSignIn(resp.user, null)
    }

    suspend fun logout() {
        // Server logout comes first; if it throws, the local session is left as it was.
        apiClient.logout()
        // The next sign-in pulls from the start, whoever it is; local habits stay on the device.
        updateState {
            // The Pro fields are reset too, so a signed-out device keeps no cached Pro access.
            it.copy(
                loggedInUserId = null,
                loggedInEmail = null,
                lastPullServerVersion = 0L,
                isProCached = 0,
                proEntitlementUntilMs = null,
                proMonthlyFreezesRemaining = 0,
            )
        }
    }

    suspend fun deleteAccount() {
        // The server account is deleted first and only when signed in, so a throw there leaves the
        // local data intact.
        if (stateEntity().loggedInUserId != null) apiClient.deleteAccount()
        habitDao.getAllNonDeleted().forEach { HabitReminderScheduler.cancel(context, it.id) }
        deleteAccountSteps(timeProvider.nowEpochMs())
        HabitWidgetProvider.requestUpdate(context)
    }

    /**
     * Pushes the outbox, then pulls every page since the last pulled version. False when logged
     * out; network and server errors propagate (SyncWorker retries on them).
     */
    suspend fun syncNow(): Boolean {
        // The state is read once, so the device id and user id stay fixed for the whole pass.
        val state = stateEntity()
        val userId = state.loggedInUserId ?: return false
        // A batch of 100 that is fully acked fetches another. A batch of 40, or any batch with an
        // unacked row, ends the push so the same rows are not resent in this pass.
        while (true) {
            val batch = outboxDao.getPendingBatch()
            if (batch.isEmpty()) break
            val res = apiClient.pushSync(
                SyncPushRequestDto(
                    deviceId = state.localDeviceId,
                    mutations = batch.map { m ->
                        SyncMutationDto(
                            mutationId = m.mutationId,
                            entityType = m.entityType,
                            entityId = m.entityId,
                            operation = m.operation,
                            clientUpdatedAt = iso(m.createdAtMs),
                            payload = withUserId(apiClient.json.parseToJsonElement(m.payloadJson).jsonObject, userId),
                        )
                    },
                )
            )
            // Acked rows leave the outbox, and every other row in the batch gets its retry_count
            // raised with the note "not acked".
            outboxDao.deleteByIds(res.ackedMutationIds)
            val rejected = batch.filter { it.mutationId !in res.ackedMutationIds }
            // The rejected rows stay queued with a raised retry count, so they go out again on the
            // next sync.
            rejected.forEach { outboxDao.incrementRetry(it.mutationId, "not acked") }
            // Unacked rows wait for the next sync; a full, fully acked batch may have more behind it.
            if (rejected.isNotEmpty() || batch.size < 100) break
        }
        // Pulling resumes from the stored version. Each page is applied before the next is
        // requested with its nextVersion, until hasMore is false, and a throw leaves the earlier
        // pages applied.
        var since = state.lastPullServerVersion
        do {
            val page = apiClient.pullSync(since)
            applySyncPull(page)
            since = page.nextVersion
        } while (page.hasMore)
        // The widget refresh runs only after both push and pull have finished without a throw.
        HabitWidgetProvider.requestUpdate(context)
        return true
    }

    /** Stores only what the server answers; the stand-in server answers not Pro. */
    suspend fun activateProSubscription(basePlanId: String, purchaseToken: String) {
        // An expiry that is missing or is not an ISO-8601 instant is stored as null.
        val res = apiClient.verifySubscription(basePlanId, purchaseToken)
        updateState {
            it.copy(
                isProCached = if (res.isPro) 1 else 0,
                proEntitlementUntilMs = runCatching { Instant.parse(res.proExpiresAt).toEpochMilli() }.getOrNull(),
                proMonthlyFreezesRemaining = res.proMonthlyFreezesRemaining,
            )
        }
    }

    // ---- private helpers ----

    private suspend fun stateEntity(): LocalAppStateEntity {
        // The fast path skips the lock. The read is repeated under the lock so that two first
        // callers create just one row and one device id.
        appStateDao.getState()?.let { return it }
        return stateCreation.withLock {
            appStateDao.getState() ?: run {
                val nowMs = timeProvider.nowEpochMs()
                LocalAppStateEntity(
                    localDeviceId = UuidV7.nextString(nowMs),
                    preferredLocale = SupportedLocale.fromSystemLocale().code,
                    updatedAtMs = nowMs,
                ).also { appStateDao.upsert(it) }
            }
        }
    }

    /**
     * updatedAtMs is stamped after change runs, so change cannot set it.
     */
    private suspend fun updateState(change: (LocalAppStateEntity) -> LocalAppStateEntity) {
        appStateDao.upsert(change(stateEntity()).copy(updatedAtMs = timeProvider.nowEpochMs()))
    }

    /**
     * Write paths call this first, so an unknown id fails before any row or payload is made.
     */
    private suspend fun requireHabit(habitId: String): HabitEntity =
        habitDao.getById(habitId) ?: throw IllegalArgumentException("No habit $habitId")

    private suspend fun insertHabit(
        desire: String,
        title: String,
        intensityType: IntensityType,
        target: Int,
        unit: String,
        frequency: FrequencyType,
        frequencyValue: Int,
        reminderEnabled: Boolean,
        reminderHour: Int?,
        reminderMinute: Int?,
        consumeCredit: Boolean,
    ): String {
        // userId is null when signed out, and startedOn is today's date as timeProvider reports
        // it.
        val state = ensureAppState()
        val nowMs = timeProvider.nowEpochMs()
        val habitId = UuidV7.nextString(nowMs)
        val entity = HabitEntity(
            id = habitId,
            userId = state.loggedInUserId,
            desire = desire,
            title = title,
            intensityType = intensityType.name,
            targetIntensity = target,
            intensityUnit = unit,
            frequencyType = frequency.name,
            frequencyValue = frequencyValue,
            startedOn = timeProvider.todayLocalDate().toString(),
            reminderEnabled = if (reminderEnabled) 1 else 0,
            reminderHour = reminderHour,
            reminderMinute = reminderMinute,
            clientUpdatedAtMs = nowMs,
        )
        createHabitSteps(consumeCredit, state, nowMs, entity, habitId, habitPayload(entity))
        afterHabitWrite(entity)
        return habitId
    }

    private suspend fun writeHabit(habitId: String, change: (HabitEntity) -> HabitEntity) {
        val nowMs = timeProvider.nowEpochMs()
        // clientUpdatedAtMs is stamped after change runs, so every edit carries its write time.
        val updated = change(requireHabit(habitId)).copy(clientUpdatedAtMs = nowMs)
        updateHabit(updated, nowMs, habitId, habitPayload(updated))
        afterHabitWrite(updated)
    }

    /**
     * Runs after the database write, so the reminder and the widget see the saved values.
     */
    private fun afterHabitWrite(habit: HabitEntity) {
        // schedule() arms the alarm for an enabled, unarchived reminder and cancels it otherwise.
        HabitReminderScheduler.schedule(context, habit.toDomain())
        HabitWidgetProvider.requestUpdate(context)
    }

    /**
     * One log per habit and day: that day's row id is reused. The total is manual plus timer
     * seconds, as the timer's save computes it.
     */
    private suspend fun writeDayLog(
        habitId: String,
        date: LocalDate,
        unlockSource: UnlockSource?,
        manualOf: (HabitDailyLogEntity?) -> Int,
    ) {
        val habit = requireHabit(habitId)
        val state = ensureAppState()
        val nowMs = timeProvider.nowEpochMs()
        // The day's existing row, if any, supplies the id, user, target, timer seconds and notes,
        // so rewriting a day never forks it into a second row.
        val existing = dailyLogDao.getLog(habitId, date.toString())
        val manual = manualOf(existing)
        val timerSeconds = existing?.timerIntensitySeconds ?: 0
        val logged = manual + timerSeconds
        // The target is frozen at the day's first write: if the habit's target later goes from 10
        // to 20, that day is still scored against 10.
        val target = existing?.targetSnapshot ?: habit.targetIntensity
        // The unlock source is chosen in this order: the given one, else the day's stored one,
        // else LIVE.
        val log = HabitDailyLogEntity(
            id = existing?.id ?: UuidV7.nextString(nowMs),
            habitId = habitId,
            userId = existing?.userId ?: state.loggedInUserId,
            logDate = date.toString(),
            loggedIntensity = logged,
            manualIntensity = manual,
            timerIntensitySeconds = timerSeconds,
            targetSnapshot = target,
            intensityLevel = HabitDomainEngine.computeIntensityLevel(logged, target),
            status = HabitDomainEngine.computeStatus(logged, target, false).name,
            unlockSource = unlockSource?.name ?: existing?.unlockSource ?: UnlockSource.LIVE.name,
            notes = existing?.notes,
            clientUpdatedAtMs = nowMs,
        )
        val payload = encode(
            RemoteDailyLogDto.serializer(),
            RemoteDailyLogDto(
                id = log.id,
                habitId = habitId,
                userId = log.userId.orEmpty(),
                logDate = log.logDate,
                loggedIntensity = log.loggedIntensity,
                manualIntensity = log.manualIntensity,
                timerIntensitySeconds = log.timerIntensitySeconds,
                targetSnapshot = log.targetSnapshot,
                intensityLevel = log.intensityLevel,
                status = log.status,
                unlockSource = log.unlockSource,
                notes = log.notes,
                clientUpdatedAt = iso(nowMs),
            ),
        )
        logDailyIntensitySteps(log, habitId, nowMs, log.id, payload)
        HabitWidgetProvider.requestUpdate(context)
    }

    /**
     * Passes both the elapsed-realtime reading and the wall-clock reading to TimerEngine.
     */
    private fun elapsedSeconds(timer: ActiveTimerStateEntity, nowMs: Long): Int =
        TimerEngine.computeCurrentElapsedSeconds(timer.toDomain(), timeProvider.elapsedRealtimeMs(), nowMs)

    /**
     * A null userId becomes an empty string, isArchived's 1 or 0 becomes a boolean, and epoch
     * times become ISO-8601 text.
     */
    private fun habitPayload(h: HabitEntity): JsonObject = encode(
        RemoteHabitDto.serializer(),
        RemoteHabitDto(
            id = h.id,
            userId = h.userId.orEmpty(),
            desire = h.desire,
            title = h.title,
            intensityType = h.intensityType,
            targetIntensity = h.targetIntensity,
            intensityUnit = h.intensityUnit,
            frequencyType = h.frequencyType,
            frequencyValue = h.frequencyValue,
            startedOn = h.startedOn,
            consolidationGoalDays = h.consolidationGoalDays,
            consolidatedDaysCount = h.consolidatedDaysCount,
            consolidatedAt = h.consolidatedAtMs?.let { iso(it) },
            currentStreak = h.currentStreak,
            bestStreak = h.bestStreak,
            colorHex = h.colorHex,
            isArchived = h.isArchived == 1,
            clientUpdatedAt = iso(h.clientUpdatedAtMs),
            serverVersion = h.serverVersion,
            deletedAt = h.deletedAtMs?.let { iso(it) },
        ),
    )

    /**
     * jsonObject throws if the serialized value is not a JSON object, so only object-shaped DTOs
     * belong here.
     */
    private fun <T> encode(serializer: kotlinx.serialization.KSerializer<T>, value: T): JsonObject =
        apiClient.json.encodeToJsonElement(serializer, value).jsonObject

    /**
     * Instant.toString gives UTC ISO-8601 text ending in Z.
     */
    private fun iso(epochMs: Long): String = Instant.ofEpochMilli(epochMs).toString()

    // Rows written before sign-in carry an empty userId; they belong to the signed-in user now.
    private fun withUserId(payload: JsonObject, userId: String): JsonObject =
        if (payload["userId"]?.jsonPrimitive?.contentOrNull.isNullOrEmpty()) {
            // Adding the pair to the map replaces any existing null or empty userId entry.
            JsonObject(payload + ("userId" to JsonPrimitive(userId)))
        } else {
            payload
        }

    /**
     * The signed-in user is stored first, then every anonymous row is claimed, then the registered
     * locale is applied on Main. Sync is started last, after the claims.
     */
    private suspend fun completeSignIn(user: UserDto, registeredLocale: SupportedLocale?) {
        updateState {
            it.copy(
                loggedInUserId = user.id,
                loggedInEmail = user.email,
                preferredLocale = registeredLocale?.code ?: it.preferredLocale,
                localeConfirmedOnRegister = if (registeredLocale != null) 1 else it.localeConfirmedOnRegister,
            )
        }
        // Rows made while signed out become the new account's.
        habitDao.claimAnonymousHabits(user.id)
        dailyLogDao.claimAnonymousLogs(user.id)
        timerDao.claimAnonymousSessions(user.id)
        freezeDao.claimAnonymousFreezes(user.id)
        if (registeredLocale != null) {
            withContext(Dispatchers.Main.immediate) { localeApplier.apply(registeredLocale) }
        }
        enqueueSyncWork()
        triggerImmediateSyncIfLoggedIn()
    }

    private fun enqueueSyncWork() {
        val workManager = WorkManager.getInstance(context)
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        // KEEP leaves an existing six-hour schedule running, so signing in again does not restart
        // it.
        workManager.enqueueUniquePeriodicWork(
            "soltetia_periodic_sync",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SyncWorker>(6, TimeUnit.HOURS).setConstraints(constraints).build(),
        )
        // REPLACE drops any pending one-off sync so that only the latest sign-in's run remains;
        // both requests wait for a connected network.
        workManager.enqueueUniqueWork(
            "soltetia_sync_after_sign_in",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<SyncWorker>().setConstraints(constraints).build(),
        )
    }
}

package com.soltetia.app.core.export

import com.soltetia.app.core.database.SoltetiaDatabase
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Exports all non-deleted habits together with their daily logs, either as
 * pretty-printed JSON or as CSV. Database access runs on [Dispatchers.IO].
 *
 * CSV structure → One row per daily log entry (or a single row for a habit without logs):
 *   `habit_id, desire, habit_title, intensity_type, intensity_unit, is_archived,
 *    log_date, logged_intensity, target_intensity, status, notes`
 */
object HabitDataExporter {

    /** Shared JSON config: human-readable output. */
    private val prettyJson = Json {
        prettyPrint = true
    }

    /**
     * JSON export — app name, export timestamp and every habit with its logs.
     */
    suspend fun exportJson(db: SoltetiaDatabase): String = withContext(Dispatchers.IO) {
        val habits = db.habitDao().getAllNonDeleted()
        // Read up front: the JSON builder lambdas below cannot suspend.
        val logsByHabit = habits.associate { it.id to db.dailyLogDao().getLogsForHabit(it.id) }

        val root = buildJsonObject {
            put("app", "Soltetia")
            // Instant.toString gives ISO-8601 in UTC with a trailing 'Z'.
            put("exportedAt", Instant.now().toString())
            putJsonArray("habits") {
                habits.forEach { h ->
                    val logs = logsByHabit.getValue(h.id)
                    add(buildJsonObject {
                        put("id", h.id)
                        put("desire", h.desire)
                        put("title", h.title)
                        put("intensityType", h.intensityType)
                        put("targetIntensity", h.targetIntensity)
                        put("intensityUnit", h.intensityUnit)
                        put("startedOn", h.startedOn)
                        // isArchived is stored as an int. Only 1 exports as true, and any other
                        // value exports as false.
                        put("isArchived", h.isArchived == 1)
                        put("currentStreak", h.currentStreak)
                        put("bestStreak", h.bestStreak)
                        put("consolidatedDaysCount", h.consolidatedDaysCount)
                        // Per-habit log array; notes are only written when not blank.
                        putJsonArray("logs") {
                            logs.forEach { l ->
                                add(buildJsonObject {
                                    put("logDate", l.logDate)
                                    put("loggedIntensity", l.loggedIntensity)
                                    put("manualIntensity", l.manualIntensity)
                                    put("timerIntensitySeconds", l.timerIntensitySeconds)
                                    put("targetSnapshot", l.targetSnapshot)
                                    put("status", l.status)
                                    if (!l.notes.isNullOrBlank()) put("notes", l.notes)
                                })
                            }
                        }
                    })
                }
            }
        }
        prettyJson.encodeToString(JsonObject.serializer(), root)
    }

    /**
     * CSV export — one row per daily log entry, preceded by a header row.
     */
    suspend fun exportCsv(db: SoltetiaDatabase): String = withContext(Dispatchers.IO) {
        val habits = db.habitDao().getAllNonDeleted()

        val sb = StringBuilder()

        // Column order here must match both row lists below, which have 11 fields each. Every row
        // ends with '\n' from appendLine.
        sb.appendLine("habit_id,desire,habit_title,intensity_type,intensity_unit,is_archived,log_date,logged_intensity,target_intensity,status,notes")

        habits.forEach { h ->
            val logs = db.dailyLogDao().getLogsForHabit(h.id)
            // A habit without logs gets placeholder values: an empty log_date, intensity "0" and
            // status "NONE". Its target comes from the habit itself because there is no snapshot.
            if (logs.isEmpty()) {
                // Habit with zero history — still one row so no habit is lost.
                sb.appendLine(
                    listOf(
                        h.id, h.desire, h.title, h.intensityType, h.intensityUnit,
                        (h.isArchived == 1).toString(), "", "0",
                        h.targetIntensity.toString(), "NONE", ""
                    ).joinToString(",") { csvEscape(it) }
                )
            } else {
                logs.forEach { l ->
                    val notes = l.notes ?: ""
                    sb.appendLine(
                        listOf(
                            h.id, h.desire, h.title, h.intensityType, h.intensityUnit,
                            (h.isArchived == 1).toString(), l.logDate,
                            l.loggedIntensity.toString(), l.targetSnapshot.toString(),
                            l.status, notes
                        ).joinToString(",") { csvEscape(it) }
                    )
                }
            }
        }

        sb.toString()
    }

    /**
     * CSV escaping — quotes the value (doubling inner quotes) only when it contains
     * commas, quotes or line breaks.
     */
    private fun csvEscape(raw: String): String {
        // Quoting follows the usual CSV rule: a field with a comma, quote, CR or LF is wrapped in
        // quotes and inner quotes are doubled. For example, `say "hi", ok` becomes `"say ""hi"",
        // ok"`, and `plain` stays unquoted.
        val needsQuotes = raw.contains(',') || raw.contains('"') || raw.contains('\n') || raw.contains('\r')
        if (!needsQuotes) return raw
        return "\"" + raw.replace("\"", "\"\"") + "\""
    }

}

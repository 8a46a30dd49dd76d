/*
 * Exercises the reminder rules on one reminder item dated 2026-06-02 in Hong Kong time. It covers
 * turning custom and official entries into items, computing trigger instants for day offsets,
 * reconciling a record against an earlier one at a given clock, and delivering due occurrences.
 * Most records come from reconcile, so each expected set of occurrences depends on the clock
 * passed in. The helpers build items, planned records and official JSON, and each test overrides
 * only what it checks.
 */
package site.symelin.offerpilot

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReminderRulesTest {
    private val hk = ZoneId.of("Asia/Hong_Kong")
    private val id = "0a".repeat(16)
    /**
     * Midnight on 2026-05-01, a month before the item, so no trigger is due yet and none is
     * dropped as already past.
     */
    private val early = at("2026-05-01T00:00")

    private fun at(text: String) = LocalDateTime.parse(text).atZone(hk).toInstant()

    private fun item(time: String? = null, official: Boolean = false) =
        NativeReminderItem("Essay", LocalDate.of(2026, 6, 2), time?.let(LocalTime::parse), hk, official)

    private fun planned(time: String? = null, official: Boolean = false, revision: Int = 1) =
        NativeReminderRecord(revision, item(time, official)).reconcile(null, null, early)

    /**
     * Event pairs are added after the defaults, so each replaces the field of the same name; for
     * example "type" to "window" turns the confirmed deadline into a window.
     */
    private fun official(vararg event: Pair<String, Any>, id: String = this.id, revision: Int = 1) =
        reminderRecordFromJson(
            JSONObject().put("id", id).put("revision", revision).put("kind", "official").put("status", "doing")
                .put("title", "Essay").put(
                    "event",
                    JSONObject(
                        mapOf(
                            "date_status" to "confirmed", "precision" to "date", "type" to "deadline",
                            "start_date" to "2026-06-02", "timezone" to "Asia/Hong_Kong",
                        ) + event,
                    ),
                ),
        )

    @Test
    fun onlyOpenTasksAndConfirmedDeadlinesOrClosedWindowsGetReminders() {
        assertEquals(item("14:00"), nativeReminderItem("custom", "todo", "Essay", "2026-06-02", "14:00", "Asia/Hong_Kong"))
        assertNull(nativeReminderItem("custom", "done", "Essay", "2026-06-02", null, "Asia/Hong_Kong"))
        assertNull(nativeReminderItem("custom", "todo", "Essay", "2026-13-40", null, "Asia/Hong_Kong"))
        assertNull(nativeReminderItem("custom", "todo", "Essay", "2026-06-02", null, "Mars/Base"))
        assertEquals(id to NativeReminderRecord(1, item(official = true)), official())
        // For a window the reminder date is its end_date, here 2026-06-05, not its start; a window
        // without an end or with an approximate end, or a tentative date, gives no item.
        assertEquals(LocalDate.of(2026, 6, 5), official("type" to "window", "end_date" to "2026-06-05")?.second?.item?.date)
        assertNull(official("type" to "window")?.second?.item)
        assertNull(official("type" to "window", "end_date" to "2026-06-05", "approximate_end" to true)?.second?.item)
        assertNull(official("date_status" to "tentative")?.second?.item)
        // An id that differs only in case, or revision 0, rejects the whole record, not just its
        // item.
        assertNull(official(id = id.uppercase()))
        assertNull(official(revision = 0))
    }

    @Test
    fun triggersCountBackWholeDaysAndSameDayTimedOnesComeInTheMorningAnHourAheadButNotBeforeMidnight() {
        // An untimed item fires at 09:00 the given number of days before. A timed one keeps its
        // own time on earlier days, but on the day itself it fires at the earlier of 09:00 and an
        // hour before, held at midnight: 14:00 gives 09:00, 09:30 gives 08:30 and 00:30 gives
        // 00:00.
        assertEquals(at("2026-05-26T09:00"), item().trigger(7))
        assertEquals(at("2026-06-02T09:00"), item().trigger(0))
        assertEquals(at("2026-06-01T14:00"), item("14:00").trigger(1))
        assertEquals(at("2026-06-02T09:00"), item("14:00").trigger(0))
        assertEquals(at("2026-06-02T08:30"), item("09:30").trigger(0))
        assertEquals(at("2026-06-02T00:00"), item("00:30").trigger(0))
    }

    @Test
    fun reconcileKeepsDefaultOrOverrideOffsetsBeforeExpiryAndTheSameDayOneEvenWhenLate() {
        // Official items default to offsets 0, 1 and 7 days, and custom ones to 0 and 1; an
        // override set replaces the defaults entirely.
        assertEquals(setOf(0, 1, 7), planned(official = true).occurrences.keys)
        assertEquals(setOf(0, 1), planned().occurrences.keys)
        assertEquals(setOf(3), NativeReminderRecord(1, item()).reconcile(null, setOf(3), early).occurrences.keys)
        // At 00:00 the same-day trigger is the start itself, so only the day-before one is left.
        assertEquals(setOf(1), planned("00:00").occurrences.keys)
        // At 10:00 on the day, the day-before trigger has passed and is dropped, but the same-day
        // one at 09:00 stays even though it is late; from the following midnight nothing is left.
        val late = NativeReminderRecord(1, item()).reconcile(null, null, at("2026-06-02T10:00"))
        assertEquals(mapOf(0 to NativeReminderOccurrence(at("2026-06-02T09:00"))), late.occurrences)
        assertEquals(emptyMap<Int, NativeReminderOccurrence>(), NativeReminderRecord(1, item()).reconcile(null, null, at("2026-06-03T00:00")).occurrences)
    }

    @Test
    fun newerRevisionWinsAndDeliveredSurvivesOnlyAnUnchangedTime() {
        // Revision 2 at 14:00, with both offsets already marked delivered.
        val delivered = planned("14:00", revision = 2).let { record ->
            record.copy(occurrences = record.occurrences.mapValues { it.value.copy(delivered = true) })
        }
        // An older revision leaves the record untouched, while a newer one with the same time
        // keeps the delivered flags.
        assertEquals(delivered, NativeReminderRecord(1, item("16:00")).reconcile(delivered, null, early))
        assertEquals(delivered.occurrences, NativeReminderRecord(3, item("14:00")).reconcile(delivered, null, early).occurrences)
        // Moving to 16:00 keeps offset 0 delivered because its trigger stays at 09:00, the earlier
        // of 09:00 and 15:00. Offset 1 moves from 14:00 to 16:00 on the day before and is due
        // again.
        val moved = NativeReminderRecord(3, item("16:00")).reconcile(delivered, null, early)
        assertEquals(mapOf(0 to true, 1 to false), moved.occurrences.mapValues { it.value.delivered })
        // A newer revision without an item leaves a record with no occurrences, and an older
        // revision cannot bring the item back.
        val removed = NativeReminderRecord(4, null).reconcile(delivered, null, early)
        assertEquals(NativeReminderRecord(4, null), removed)
        assertEquals(removed, NativeReminderRecord(3, item("14:00")).reconcile(removed, null, early))
    }

    @Test
    fun deliverReportsTheLatestDueOffsetMarksEveryDueOneAndStopsAtExpiry() {
        val record = planned("14:00", official = true)
        // next gives the earliest undelivered trigger, here the 7-day one at 14:00 on 2026-05-26.
        assertEquals(at("2026-05-26T14:00"), record.next(early))
        val now = at("2026-06-01T15:00")
        // At 15:00 the day before, the 7-day and 1-day triggers are both due; both are marked
        // delivered, and days reports 1, the one nearest the start.
        val delivery = record.deliver(now)!!
        assertEquals(1, delivery.days)
        assertEquals(mapOf(0 to false, 1 to true, 7 to true), delivery.record.occurrences.mapValues { it.value.delivered })
        assertNull(delivery.record.deliver(now))
        assertEquals(at("2026-06-02T09:00"), delivery.record.next(now))
        // Once the 14:00 start is reached the record has expired, so even its undelivered
        // occurrence neither delivers nor comes next.
        assertNull(record.deliver(at("2026-06-02T14:00")))
        assertNull(record.next(at("2026-06-02T14:00")))
        val snapshot = NativeReminderSnapshot("0b".repeat(32), "2027_28", id, records = mapOf(id to record))
        // A snapshot built without enabled set gives no next trigger, even with a due record.
        assertNull(snapshot.next(early))
        assertEquals(at("2026-05-26T14:00"), snapshot.copy(enabled = true).next(early))
    }

    @Test
    fun routeUriKeepsScopeCycleAndItemApart() {
        // The route's three values must come back from its URI unchanged, each in its own place.
        val route = NativeReminderRoute("2027_28", id, "0c".repeat(16))
        assertEquals(route, parseNativeReminderRouteUri(nativeReminderRouteUri(route)))
    }
}

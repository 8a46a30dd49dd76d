/*
 * Holds one reminder item's scheduled occurrences, keyed by day offset. reconcile rebuilds them
 * from an incoming record and the stored one. next gives the earliest undelivered time. deliver
 * marks every due occurrence delivered and returns the updated record.
 */
package site.symelin.offerpilot

import java.time.Instant

data class NativeReminderRecord(
    val revision: Int,
    val item: NativeReminderItem?,
    val occurrences: Map<Int, NativeReminderOccurrence> = emptyMap(),
) {
  fun reconcile(
      previous: NativeReminderRecord?,
      override: Set<Int>?,
      now: Instant,
  ): NativeReminderRecord {
    // A newer stored record wins over an older incoming one.
    if (previous != null && revision < previous.revision) return previous
    // With no item, the record keeps its revision but drops every occurrence.
    val item = item ?: return copy(occurrences = emptyMap())
    val offsets = override ?: item.defaultOffsets
    return copy(
        occurrences = offsets.mapNotNull { offset->
          val at = item.trigger(offset)
          if (at >= item.expires) return@mapNotNull null
          // An existing occurrence is reused, along with its delivered flag, only when its time is
          // unchanged; a moved trigger starts undelivered.
          val existing = previous?.occurrences?.get(offset)?.takeIf{it.at == at}
          // The zero offset is still scheduled on the item's own day even if its time has passed.
          val immediateEstimate = offset == 0 &&
              now < item.expires &&
              now.atZone(item.zone).toLocalDate() == item.date
          // Past triggers are dropped unless they are reused or fall under the zero-offset case.
          val baseline = existing ?: if (at > now || immediateEstimate) {
            NativeReminderOccurrence(at)
          } else null
          baseline?.let{offset to it}
        }.toMap(),
    )
  }

  fun next(now: Instant): Instant? =
      item?.takeIf{it.expires > now}?.let {
        occurrences.values.asSequence().filterNot{it.delivered}.map{it.at}.minOrNull()
      }

  fun deliver(now: Instant): NativeReminderDelivery? {
      val current = item?.takeIf{it.expires > now} ?: return null
      val due = occurrences.filterValues{!it.delivered && it.at <= now}
      // If offsets 7 and 1 are both due, the offset whose time is latest is reported as days, but
      // both are marked delivered so neither fires again.
      val offset = due.maxByOrNull{it.value.at}?.key ?: return null
      return NativeReminderDelivery(
          item = current,
          days = offset,
          record = copy(
              occurrences = occurrences + due.mapValues{it.value.copy(delivered = true)},
          ),
      )
  }
}

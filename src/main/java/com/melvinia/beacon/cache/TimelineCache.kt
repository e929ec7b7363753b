/*
 * Holds a shared, insertion-ordered set of timeline events that callers clear, append to and read
 * back as a capped list.
 */
package com.melvinia.beacon.cache

import com.melvinia.beacon.internal.domain.model.TimelineEvent

internal object TimelineCache {

  private val events: LinkedHashSet<TimelineEvent> = linkedSetOf()

  fun clear() {
    events.clear()
  }

  fun add(activity: TimelineEvent) {
    events.add(activity)
  }

  // Only the latest 15 events are returned
  fun recentEvents(): List<TimelineEvent> {
    val eventsSize = events.size
    return if (eventsSize > 15) {
      // With 20 events, drop(5) skips the five oldest.
      events.drop(eventsSize - 15)
    } else {
      events.toList()
    }
  }
}

package com.uxcam.internals

import java.util.Collections

/**
 * Keeps a recording's events in order, each timed from the tracker's start time.
 */
class EventLogger {
    data class Event(val type: Int, val x: Float, val y: Float, val timeMs: Long)

    val events: MutableList<Event> = Collections.synchronizedList(ArrayList())

    fun logEvent(type: Int, x: Float, y: Float) {
        val timeMs = System.currentTimeMillis() - ActivityTracker.getInstance().startTime
        events.add(Event(type, x, y, timeMs))
    }
}

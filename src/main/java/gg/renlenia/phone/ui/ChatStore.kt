/*
 * Holds recent chat components stamped with arrival time in a concurrent deque, and readers get a
 * snapshot list copy.
 */
package gg.renlenia.phone.ui

import java.util.concurrent.ConcurrentLinkedDeque

import net.minecraft.class_2561

object ChatStore {
    data class Line(val text: class_2561, val at: Long)
    private val lines = ConcurrentLinkedDeque<Line>()
    private const val MAX = 120

    /**
     * Trims from the front, so the oldest lines are dropped first.
     */
    fun add(c: class_2561) { lines.addLast(Line(c, System.currentTimeMillis())); while (lines.size > MAX) lines.pollFirst() }
    fun all(): List<Line> = lines.toList()
    fun clear() { lines.clear() }
}

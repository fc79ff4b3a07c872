/*
 * Keeps the newest timestamped entries in a fixed array, overwriting the oldest, and returns them
 * oldest-first.
 */
package app.crypto

class RingBuffer(private val capacity: Int) {
    private val slots = arrayOfNulls<TimedEntry>(capacity)
    var head = 0
    var tail = 0

    @Synchronized fun push(element: TimedEntry) {
        slots[tail] = element
        tail = (tail + 1) % capacity
        // On wrap-around head advances too, so at most capacity-1 entries are kept: with capacity
        // 3, pushing A, B, C leaves B, C.
        if (tail == head) head = (head + 1) % capacity
    }

    @Synchronized fun snapshot(): List<TimedEntry?> =
        if (tail >= head) slots.slice(head until tail)
        else slots.slice(head until capacity) + slots.slice(0 until tail)

    fun selectRecent(now: Long, deltaMs: Long): List<TimedEntry?> =
        snapshot().filter { now - it?.ts!! <= deltaMs }
}

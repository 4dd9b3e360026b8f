package gg.renlenia.phone.ui

/**
 * Local call history, newest first, capped at [MAX] entries.
 */
object CallLog {
    data class Entry(
        val name: String,   // contact name
        val uuid: String,   // contact uuid
        val at: Long,       // epoch millis
        val outgoing: Boolean,
    )

    private val entries = ArrayDeque<Entry>()
    private const val MAX = 60

    fun add(name: String, uuid: String, outgoing: Boolean = true) {
        entries.addFirst(Entry(name, uuid, System.currentTimeMillis(), outgoing))
        // Trimming after every insert keeps the deque at MAX; the oldest entries fall off the tail
        // since new ones go to the front.
        while (entries.size > MAX) entries.removeLast()
    }

    /** Entries for this contact (by uuid, or by name as fallback). */
    fun forContact(name: String, uuid: String): List<Entry> =
        entries.filter { (uuid.isNotEmpty() && it.uuid == uuid) || it.name == name }

    /** Coarse "time ago" formatting. */
    fun ago(at: Long): String {
        // Whole seconds, truncated; a future timestamp gives a negative value and lands in the
        // first branch.
        val s = (System.currentTimeMillis() - at) / 1000
        return when {
            s < 60 -> "gerade eben"
            s < 3600 -> "vor ${s / 60} Min"
            s < 86400 -> "vor ${s / 3600} Std"
            // Between 24 and 48 hours is "gestern"; from 172800 s on, days are counted, so 2 days
            // shows "vor 2 Tg".
            s < 172800 -> "gestern"
            else -> "vor ${s / 86400} Tg"
        }
    }
}

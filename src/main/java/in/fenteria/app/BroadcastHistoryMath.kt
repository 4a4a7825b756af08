/*
 * Packs a list of BroadcastRecord into one string using two control-character separators, parses
 * it back, and prepends new entries newest-first. Both encode and add keep at most MAX_RECORDS
 * entries.
 */
package `in`.fenteria.app

/** Record ↔ string codec and helpers for the broadcast history. */
object BroadcastHistoryMath {
    private const val REC = "\u0002"   // record separator
    private const val FLD = "\u0001"   // field separator
    const val MAX_RECORDS = 50

    /**
     * Separators and newlines inside text fields become spaces, so a title or url cannot split a
     * record.
     */
    internal fun clean(s: String): String =
        s.replace(REC, " ").replace(FLD, " ").replace("\n", " ").trim()

    fun encode(records: List<BroadcastRecord>): String =
        records.take(MAX_RECORDS).joinToString(REC) { r ->
            listOf(clean(r.title), r.dateMs.toString(), r.durationSec.toString(), clean(r.url))
                .joinToString(FLD)
        }

    /**
     * Records with fewer than four fields are dropped. A non-numeric date or duration becomes 0.
     */
    fun decode(raw: String?): List<BroadcastRecord> {
        if (raw.isNullOrEmpty()) return emptyList()
        return raw.split(REC).mapNotNull { rec ->
            val f = rec.split(FLD)
            if (f.size < 4) null
            else BroadcastRecord(f[0], f[1].toLongOrNull() ?: 0L, f[2].toLongOrNull() ?: 0L, f[3])
        }
    }

    /** newest-first, capped */
    fun add(records: List<BroadcastRecord>, rec: BroadcastRecord): List<BroadcastRecord> =
        (listOf(rec) + records).take(MAX_RECORDS)

    /**
     * For example, 3725 gives "1h 2m" with the seconds dropped, 125 gives "2m 5s", and negative
     * input gives "0s".
     */
    fun durationLabel(sec: Long): String {
        val s = sec.coerceAtLeast(0)
        return when {
            s >= 3600 -> "${s / 3600}h ${s % 3600 / 60}m"
            s >= 60 -> "${s / 60}m ${s % 60}s"
            else -> "${s}s"
        }
    }
}

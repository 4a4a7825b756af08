package `in`.fenteria.app

/** One broadcast entry in the history. */
data class BroadcastRecord(
    val title: String,
    val dateMs: Long,
    val durationSec: Long,
    val url: String,
)

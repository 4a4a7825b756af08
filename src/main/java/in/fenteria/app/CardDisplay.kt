/*
 * Shows bitmap cards one at a time on a daemon worker thread. `submit` enqueues a job and starts
 * the worker if none is running. The worker takes the best waiting job, renders it, passes it to
 * `showBitmap`, then polls `displayAdvance` until the card may give way. After about 30 seconds
 * with nothing to show, the worker exits, and a later `submit` starts a new one.
 */
package `in`.fenteria.app

import android.graphics.Bitmap
import android.os.SystemClock
import java.util.concurrent.LinkedBlockingQueue

/**
 * Single-lane card overlay queue with fixed priority.
 *
 * One card is on screen at a time. Waiting cards are pulled highest priority first,
 * FIFO on ties; when the current card gives way is decided by PlayerCardMath.displayAdvance.
 */
class CardDisplay(
    private val showBitmap: (bmp: Bitmap, durationMs: Long, wide: Boolean) -> Unit,
    private val log: (String) -> Unit
) {
    /**
     * A card to display. Rendering is deferred: [render] runs on the worker thread only when
     * the card is about to show, so a discarded job never renders.
     */
    class Job(
        val priority: Int,
        val durationMs: Long,
        val render: () -> Bitmap?,
        val onShown: () -> Unit,
        val wide: Boolean = false
    )

    /**
     * Unbounded; it is scanned and removed from by the worker while other threads offer or clear
     * it.
     */
    private val queue = LinkedBlockingQueue<Job>()

    @Volatile
    private var running = false

    /** Add a card; rendering is deferred until it is actually about to display. */
    fun submit(job: Job) {
        queue.offer(job)
        ensureWorker()
    }

    /**
     * Drops only waiting jobs; a card already on screen keeps its hold.
     */
    fun clear() {
        queue.clear()
    }

    @Synchronized
    private fun ensureWorker() {
        // Skipping here while a worker is alive normally leaves one thread to drain the queue.
        if (running) return
        running = true
        Thread {
            try {
                while (true) {
                    // A null result means the idle window passed with nothing queued, so the
                    // worker ends.
                    val job = nextJob() ?: break
                    // A failed render is logged and the job skipped; the worker moves straight on
                    // to the next one.
                    val bmp = try { job.render() } catch (t: Throwable) {
                        log("CARD-RENDER fail: ${t.message}"); null
                    } ?: continue
                    showBitmap(bmp, job.durationMs, job.wide)
                    // Failures in the callback are swallowed so one bad callback cannot stop later
                    // cards.
                    try { job.onShown() } catch (_: Throwable) {}
                    // Hold the card until displayAdvance says to move on, given the
                    // highest priority currently waiting.
                    val shownAt = SystemClock.elapsedRealtime()
                    // With an empty queue the waiting priority passed in is 0.
                    while (!PlayerCardMath.displayAdvance(
                            SystemClock.elapsedRealtime() - shownAt,
                            job.durationMs, job.priority, queue.maxOfOrNull { it.priority } ?: 0
                        )
                    ) {
                        // An interrupt ends only this hold, not the worker loop.
                        try { Thread.sleep(150) } catch (_: InterruptedException) { break }
                    }
                }
            } catch (_: InterruptedException) {
            } finally {
                running = false
                // Catches jobs submitted after `nextJob` gave up but before `running` was cleared.
                if (queue.isNotEmpty()) ensureWorker()   // re-spawn if jobs remain
            }
        }.apply { isDaemon = true; start() }
    }

    /** Wait up to 30s for a job; highest priority first, FIFO on ties. */
    private fun nextJob(): Job? {
        val deadline = System.currentTimeMillis() + PURGE_IDLE_MS
        while (System.currentTimeMillis() < deadline) {
            // The negated index makes the earlier job win ties: for priorities [2,5,5] both 5s
            // tie, and -1 > -2 picks index 1.
            val best = queue.maxWithOrNull(compareBy<Job> { it.priority }.thenBy { -queue.indexOf(it) })
            if (best != null) {
                queue.remove(best)
                return best
            }
            // Polls every 150 ms instead of blocking on the queue.
            Thread.sleep(150)
        }
        return null
    }

    private companion object {
        const val PURGE_IDLE_MS = 30_000L
    }
}

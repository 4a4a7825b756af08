/*
 * Picks the frame indices for a replay clip ending at the press, leaving out an animation span,
 * and maps playback time to a frame, e.g. 30 fps after 500 ms gives frame 15.
 */
package `in`.fenteria.app

/**
 * Pure math for the replay clip: which captured frames belong to a clip, and which frame to show
 * during playback.
 */
object ReplayMath {

    /** Length of a replay clip. */
    const val CLIP_MS = 10_000L

    /**
     * Indices of the frames to replay for a press at [pressMs]: frames inside
     * [pressMs - CLIP_MS, pressMs], excluding any inside [animStartMs, animEndMs) when
     * [animStartMs] is set.
     */
    fun window(
        frameTimesMs: List<Long>,
        pressMs: Long,
        animStartMs: Long = 0,
        animEndMs: Long = 0,
    ): List<Int> {
        val from = pressMs - CLIP_MS
        return frameTimesMs.indices.filter { i ->
            val t = frameTimesMs[i]
            // Both clip ends are inclusive and the animation end is exclusive. A press at 20000
            // keeps frames from 10000 to 20000.
            t in from..pressMs && (animStartMs <= 0 || t < animStartMs || t >= animEndMs)
        }
    }

    /** Frame index reached after [elapsedMs] of playback at [captureFps]. */
    fun replayFrameIndex(elapsedMs: Long, captureFps: Int): Int =
        (captureFps * elapsedMs / 1000L).toInt()
}

/*
 * The pack animation kinds held while a stream replay plays, in arrival order. Only the offer that
 * starts a hold returns true, so its caller alone starts the thread that drains the queue.
 */
package `in`.fenteria.app

class AnimHoldQueue {
    private val held = ArrayDeque<String>()

    /** Holds [kind]; true when nothing was held before, i.e. this offer starts the hold. */
    @Synchronized
    fun offer(kind: String): Boolean {
        val starts = held.isEmpty()
        held.addLast(kind)
        return starts
    }

    /** The oldest held kind, or null once the hold is drained. */
    @Synchronized
    fun poll(): String? = held.removeFirstOrNull()

    @Synchronized
    fun clear() = held.clear()
}

/*
 * Plays queued one-shot pack animations for a caller that does the drawing. play checks the asset,
 * then either starts the kind or queues it together with its style. currentFrame, called on every
 * render tick, starts the clock on first use, returns the cached bitmap at the playhead and moves
 * on to the next queued kind when one finishes. startKind decodes frame 0 on the calling thread
 * and starts one background thread that stays about 12 frames ahead. The render and decode threads
 * share volatile fields and concurrent collections, and each start or stop bumps decodeGen so the
 * older decode thread ends.
 */
package `in`.fenteria.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Plays a baked pack animation one-shot: a single decode thread prepares frames ahead of the
 * playhead into a bounded cache that prunes frames the playhead has passed, and a [lastGood]
 * bitmap is held on through a decode miss.
 *
 * It draws nothing itself — [currentFrame] returns a bitmap for the caller to draw. The active
 * [style] picks which baked set plays; [play] returns false when the asset set is missing or
 * turned out broken at decode time.
 */
class PackAnimPlayer(private val ctx: Context) {
    @Volatile private var kind = ""
    @Volatile private var kindStyle = PackAnimMath.STYLE_GOLD
    /**
     * Zero means the clock has not started yet; the first currentIndex call sets it.
     */
    @Volatile private var startMs = 0L
    /** Bumped on every start/stop so a stale decode thread exits. */
    @Volatile private var decodeGen = 0
    /** The active style (CLASSIC | GOLD), GOLD by default. */
    @Volatile var style = PackAnimMath.STYLE_GOLD
    /** Kinds queued behind the current one, each with the style it was requested under. */
    private val queue = ConcurrentLinkedQueue<Pair<String, String>>()
    /**
     * Holds "kind@style" keys whose assets failed to open. Entries are never removed, so that pair
     * stays unavailable for this player's lifetime.
     */
    private val broken = Collections.synchronizedSet(LinkedHashSet<String>())
    /** Decoded-ahead frames keyed by index (pruned behind the playhead as it advances). */
    private val frameCache = ConcurrentHashMap<Int, Bitmap>()
    /** Last successfully drawn frame, held on through a decode miss so the frame never blanks. */
    @Volatile private var lastGood: Bitmap? = null

    /** True while an own-animation kind is playing. */
    fun eventAnimPlaying(): Boolean = kind in PackAnimMath.OWN_KINDS
    /** Epoch ms when the most recently started own animation is due to end. */
    @Volatile var lastEventAnimEndMs = 0L
        private set
    /** Epoch ms when the most recently started own animation began playing. */
    @Volatile var lastEventAnimStartMs = 0L
        private set
    /**
     * The total comes from the frame count, e.g. GOLD SIX is 90*1000/30 = 3000ms. elapsedMs stays
     * 0 until the first draw, so the full total is returned before it.
     */
    fun eventAnimRemainingMs(): Long {
        if (!eventAnimPlaying()) return 0L
        val total = PackAnimMath.framesFor(kind, kindStyle) * 1000L / PackAnimMath.FPS
        return (total - elapsedMs()).coerceAtLeast(0L)
    }

    fun available(kind: String): Boolean {
        if ("$kind@$style" in broken) return false
        val dir = PackAnimMath.dirFor(kind, style) ?: return false
        return try {
            // Only frame 0 is probed: opening and closing the stream proves the set exists, and
            // any later missing frame surfaces in decodeFrame instead.
            ctx.assets.open("$dir/${PackAnimMath.frameName(0)}").use { true }
        } catch (e: Exception) {
            broken.add("$kind@$style")
            CrashLog.writeMsg(ctx, "PACKANIM", "$kind asset missing — fallback animation will play")
            false
        }
    }

    /**
     * Start the one-shot in the active style, or queue it behind the current one. Returns false
     * when the asset is unavailable or the kind is already queued.
     */
    fun play(kind: String, ball: String = ""): Boolean {
        if (!available(kind)) {
            CrashLog.writeMsg(ctx, "PACKANIM",
                "PACKANIM-SKIPPED $kind ball=$ball reason=asset-unavailable")
            return false
        }
        // An idle player starts at once. Otherwise the kind waits in the queue with the style
        // active now, even if style changes before it plays.
        if (this.kind.isEmpty()) {
            startKind(kind, style)
            CrashLog.writeMsg(ctx, "PACKANIM",
                "PACKANIM-FIRED $kind ball=$ball t=${System.currentTimeMillis()}")
        } else {
            // Only the queue is checked, so the kind currently playing can still be queued once
            // more.
            if (queue.any { it.first == kind }) {
                CrashLog.writeMsg(ctx, "PACKANIM",
                    "PACKANIM-SKIPPED $kind ball=$ball reason=already-queued")
                return false
            }
            queue.offer(kind to style)
            CrashLog.writeMsg(ctx, "PACKANIM",
                "PACKANIM-FIRED $kind ball=$ball queued t=${System.currentTimeMillis()}")
        }
        return true
    }

    val isPlaying: Boolean get() = kind.isNotEmpty()

    /** The kind currently playing ("" when idle). */
    fun currentKind(): String = kind

    /** The style the current animation is playing under. */
    fun currentStyle(): String = kindStyle

    private fun startKind(k: String, st: String) {
        kind = k
        kindStyle = st
        startMs = 0L   // set on the first currentIndex() call
        // Only own kinds move the event-animation timestamps; for GOLD FOUR the end is now plus
        // 3000ms.
        if (k in PackAnimMath.OWN_KINDS) {
            val now = System.currentTimeMillis()
            lastEventAnimStartMs = now
            lastEventAnimEndMs = now + PackAnimMath.framesFor(k, st) * 1000L / PackAnimMath.FPS
        }
        // Clearing the cache and lastGood keeps the previous kind's frames from showing. The
        // generation bump ends the previous decode thread at its next check.
        frameCache.clear()
        lastGood = null
        decodeGen++
        val gen = decodeGen
        // decode frame 0 synchronously for instant first draw
        decodeFrame(k, st, 0)?.let { frameCache[0] = it; lastGood = it }
        // ONE pump: decode upcoming frames ~12 ahead, pruning behind the playhead.
        Thread {
            while (gen == decodeGen && kind == k) {
                // Until the first draw sets startMs, the playhead is taken as frame 0, so the
                // first window covers frames 0 to 12.
                val head = if (startMs == 0L) 0
                           else PackAnimMath.frameIndex(
                               System.currentTimeMillis() - startMs,
                               PackAnimMath.framesFor(k, st))
                if (head < 0) break
                var decodedNew = false
                // For example, head 20 in a 90-frame set decodes 20..32, and head 85 decodes
                // 85..89.
                val range = PackAnimMath.decodeWindow(head, PackAnimMath.framesFor(k, st))
                for (i in range) {
                    if (gen != decodeGen || kind != k) break
                    if (i !in frameCache.keys) {
                        // A frame finished after a newer start is dropped, not cached.
                        decodeFrame(k, st, i)?.let { if (gen == decodeGen) frameCache[i] = it }
                        decodedNew = true
                    }
                }
                // prune behind the playhead (bounded cache)
                val floor = head - 6
                // Keeps at most six frames behind the playhead: head 20 drops every index below
                // 14, and while head is 6 or less nothing is dropped.
                if (floor > 0) frameCache.keys.removeAll { it < floor }
                // Sleeps 8ms only when the pass decoded nothing new, polling until the playhead
                // moves; an interrupt ends the thread.
                if (!decodedNew) try { Thread.sleep(8) } catch (e: InterruptedException) { break }
            }
        }.apply { isDaemon = true; name = "packanim-decode" }.start()
    }

    private fun decodeFrame(k: String, st: String, idx: Int): Bitmap? {
        val dir = PackAnimMath.dirFor(k, st) ?: return null
        return try {
            ctx.assets.open("$dir/${PackAnimMath.frameName(idx)}").use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            // An exception while opening or reading marks the whole kind and style as broken, so
            // available rejects that pair afterwards.
            broken.add("$k@$st")
            CrashLog.writeMsg(ctx, "PACKANIM", "PACKANIM-SKIPPED $k frame=$idx reason=decode-failed")
            null
        }
    }

    private fun currentIndex(): Int {
        if (kind.isEmpty()) return -1
        val now = System.currentTimeMillis()
        // The clock starts here, on the first frame request rather than in startKind, so setup
        // time before the first draw does not skip frames.
        if (startMs == 0L) startMs = now
        return PackAnimMath.frameIndex(now - startMs, PackAnimMath.framesFor(kind, kindStyle))
    }

    /** Elapsed ms since this animation's playhead started (0 while not playing). */
    fun elapsedMs(): Long = if (kind.isNotEmpty() && startMs != 0L) System.currentTimeMillis() - startMs else 0L

    fun stop() {
        kind = ""   // the decode thread exits on its next gen/kind check
        queue.clear()
        frameCache.clear()
        lastGood = null
        decodeGen++
    }

    /**
     * The current frame to draw, or null when idle. While playing, returns the cached frame at
     * the playhead, or [lastGood] on a miss. A finished one-shot starts the next queued kind;
     * when nothing is queued, playback stops.
     */
    fun currentFrame(): Bitmap? {
        val k = kind
        if (k.isEmpty()) return null
        val idx = currentIndex()
        if (idx < 0) {
            val next = queue.poll()
            if (next == null) { kind = ""; frameCache.clear(); lastGood = null; return null }
            // The new kind's clock is unset, so the recursive call reads its frame 0, which
            // startKind has just decoded. One level of recursion is enough because a fresh start
            // never yields -1.
            startKind(next.first, next.second)
            CrashLog.writeMsg(ctx, "PACKANIM",
                "PACKANIM-FIRED ${next.first} from-queue t=${System.currentTimeMillis()}")
            return currentFrame()   // start the continuation at ITS frame 0, same tick
        }
        val bmp = frameCache[idx]
        if (bmp != null) { lastGood = bmp; return bmp }
        // On a cache miss the last drawn frame repeats. Right after a start whose frame 0 failed
        // to decode, this is null.
        return lastGood
    }
}

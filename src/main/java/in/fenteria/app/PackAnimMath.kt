/*
 * Maps an animation kind and style to its asset directory and frame count, and turns elapsed time
 * into a frame index, with -1 marking the end. It also derives the decode window and the
 * deduplicated frame sequence that a player presents. Every style argument passes through
 * resolveStyle first. PackAnimPlayer combines dirFor, framesFor, frameName, frameIndex and
 * decodeWindow to load and pace frames.
 */
package `in`.fenteria.app

/**
 * Pure pack-animation math, the sibling of [IntroMath]. The animations are baked frames named
 * `f001.webp`…`fNNN.webp` under per-kind asset directories.
 *
 * **Dual-theme sets.** A kind can have a CLASSIC set and a GOLD set; the active one is chosen by
 * the style: "CLASSIC" | "GOLD" (anything else resolves to GOLD). [PackAnimPlayer] (Android) owns
 * decode + present.
 */
object PackAnimMath {
    /** Default frame count. */
    const val FRAMES = 70
    /** [FRAMES] at [FPS]. */
    const val DURATION_MS = 2333L
    /** Reduced gold-replay count (1500ms @30fps) — see [framesFor]. */
    const val GOLD_REPLAY_FRAMES = 45
    /** Frame count of the gold own-animation sets. */
    const val OWN_FRAMES = 90
    /**
     * This is the shared playback rate: a set of n frames lasts n*1000/30 ms, so 70 frames give
     * 2333 and 90 give 3000.
     */
    const val FPS = 30

    const val STYLE_CLASSIC = "CLASSIC"
    const val STYLE_GOLD = "GOLD"

    const val INTRO_FRAMES = 90  // 3000ms
    const val OUTRO_FRAMES = 107

    /** Own-animation kinds (overlay uses the pack). */
    val OWN_KINDS = listOf("FOUR", "SIX", "WICKET", "FREEHIT", "FIFTY", "HUNDRED", "HATTRICK", "NOBALL", "RUNOUT")
    /**
     * REPLAY and LIVE are listed here but not in OWN_KINDS, so framesFor never gives them
     * OWN_FRAMES.
     */
    val KINDS = listOf("FOUR", "SIX", "WICKET", "FREEHIT", "REPLAY", "LIVE")

    /**
     * The match is exact and case-sensitive: null, "classic" or any other text yields GOLD.
     */
    fun resolveStyle(s: String?): String = if (s == STYLE_CLASSIC) STYLE_CLASSIC else STYLE_GOLD

    /** No kind has a pack audio asset: always null. */
    fun audioAssetFor(kind: String, style: String = STYLE_GOLD): String? = null

    /**
     * Asset directory for a kind/style, or null when the kind has no baked set for that style.
     * NOBALL, FIFTY, HATTRICK and HUNDRED only have GOLD sets.
     */
    fun dirFor(kind: String, style: String = STYLE_GOLD): String? = when (kind) {
        "INTROBG" -> "anim/introbg"
        "LIVE" -> "anim/live"
        "INTRO" -> "anim/intro"
        "OUTRO" -> "anim/outro"
        "NOBALL", "FIFTY", "HATTRICK", "HUNDRED" ->
            if (resolveStyle(style) == STYLE_GOLD) "anim/gold-${kind.lowercase()}" else null
        // Classic RUNOUT uses the wicket pack.
        "REPLAY" -> if (resolveStyle(style) == STYLE_GOLD) "anim/gold-replay" else "anim/replay"
        "RUNOUT" -> if (resolveStyle(style) == STYLE_GOLD) "anim/gold-runout" else "anim/wicket"
        "WICKET", "SIX", "FOUR", "FREEHIT" ->
            if (resolveStyle(style) == STYLE_GOLD) "anim/gold-${kind.lowercase()}" else "anim/${kind.lowercase()}"
        else -> null
    }

    /** Frame count of the set for this kind/style. */
    fun framesFor(kind: String, style: String = STYLE_GOLD): Int = when {
        kind == "INTRO" || kind == "INTROBG" -> INTRO_FRAMES  // 3000ms
        kind == "OUTRO" -> OUTRO_FRAMES
        // Own kinds get 90 frames (3000ms) in GOLD and 70 in CLASSIC, even for kinds that dirFor
        // gives no CLASSIC directory.
        kind in OWN_KINDS -> if (resolveStyle(style) == STYLE_GOLD) OWN_FRAMES else FRAMES
        // REPLAY is not an own kind, so it reaches this branch: 45 frames in GOLD, 70 in CLASSIC.
        kind == "REPLAY" -> if (resolveStyle(style) == STYLE_GOLD) GOLD_REPLAY_FRAMES else FRAMES
        else -> FRAMES
    }

    /** Map an event code to its own-animation kind, or null when it has none. */
    fun kindForEvent(event: String): String? = if (event in OWN_KINDS) event else null

    /** Map an event-card text to its own-animation kind, or null when it has none. */
    fun kindForText(text: String): String? = when (text) {
        "FOUR!" -> "FOUR"
        "SIX!" -> "SIX"
        "WICKET!" -> "WICKET"
        "NO BALL!" -> "NOBALL"
        "HAT-TRICK!" -> "HATTRICK"
        "FIFTY!" -> "FIFTY"
        "HUNDRED!" -> "HUNDRED"
        "RUN OUT!" -> "RUNOUT"
        else -> null
    }

    /**
     * Frame to show at [elapsedMs] since start, or -1 once the one-shot has finished.
     * Negative elapsed times show frame 0.
     */
    fun frameIndex(elapsedMs: Long, frames: Int = FRAMES, fps: Int = FPS): Int {
        if (elapsedMs < 0) return 0
        // Multiplies before dividing so sub-second times keep their precision, then truncates
        // toward zero: at 30fps, 1000ms gives 30 and 2333ms gives 69, while 2334ms gives 70, which
        // is -1 for a 70-frame set.
        val i = (elapsedMs * fps / 1000L).toInt()
        return if (i >= frames) -1 else i
    }

    /** The frames to decode at [playhead]: the playhead (clamped) up to [ahead] frames beyond it. */
    fun decodeWindow(playhead: Int, frames: Int = FRAMES, ahead: Int = 12): IntRange =
        playhead.coerceIn(0, frames - 1)..(playhead + ahead).coerceAtMost(frames - 1)

    /**
     * The distinct frames presented for ticks at [tickTimesMs] (ms since start), deduplicated
     * against the previous frame and stopping once the one-shot has finished.
     */
    fun presentedFrames(tickTimesMs: List<Long>, frames: Int = FRAMES, fps: Int = FPS): List<Int> {
        val pres = mutableListOf<Int>()
        for (t in tickTimesMs) {
            val idx = frameIndex(t, frames, fps)
            // Stops at the first finished tick, so any later tick times are ignored.
            if (idx < 0) break
            // Compares only with the previous entry: ticks at 0, 10 and 40ms give frames 0, 0 and
            // 1, presented as [0, 1].
            if (pres.lastOrNull() != idx) pres.add(idx)
        }
        return pres
    }

    /**
     * Index 0 maps to f001.webp and index 69 to f070.webp; names are one-based and zero-padded to
     * three digits.
     */
    fun frameName(index: Int): String = "f%03d.webp".format(index + 1)
}

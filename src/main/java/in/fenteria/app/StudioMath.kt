/*
 * Pure functions turn saved studio settings into canvas rectangles, a ticker scroll offset,
 * microphone gain, camera focus and a Go Live check. Each resolve function clamps or defaults a
 * saved value, and the geometry and gain functions call it first, so bad input never reaches the
 * arithmetic. Coordinates default to a 1280×720 canvas. There is no shared state.
 */
package `in`.fenteria.app

/** Studio layout/scroll/gain math. Pure — no Android. */
object StudioMath {

    // Floating-media corners and the text band edge.
    const val MEDIA_TL = "TL"; const val MEDIA_TR = "TR"; const val MEDIA_BR = "BR"
    /**
     * The list order sets the cycle TL, TR, BR and then back to TL.
     */
    val MEDIA_POSITIONS = listOf(MEDIA_TL, MEDIA_TR, MEDIA_BR)
    const val TEXT_TOP = "TOP"; const val TEXT_BOTTOM = "BOTTOM"

    fun resolveMediaPos(saved: String?) = if (saved != null && saved in MEDIA_POSITIONS) saved else MEDIA_TR
    fun nextMediaPos(current: String): String {
        val resolved = resolveMediaPos(current)
        // For example, BR is at index 2, and (2+1)%3 gives 0, which is TL; an unknown value
        // resolves to TR and moves on to BR.
        return MEDIA_POSITIONS[(MEDIA_POSITIONS.indexOf(resolved) + 1) % MEDIA_POSITIONS.size]
    }
    fun mediaPosLabel(pos: String) = when (pos) { MEDIA_TL -> "Top left"; MEDIA_BR -> "Bottom right"; else -> "Top right" }

    // Floating media size as a percentage of the canvas width.
    fun resolveMediaSizePct(saved: Int) = saved.coerceIn(10, 60)

    /** Media rect as [left, top, right, bottom]. Height follows the media aspect ratio,
     *  capped at half the canvas; top corners sit below the top text band, the bottom
     *  corner sits just above the score strip. */
    fun mediaRect(pos: String, sizePct: Int, mediaW: Int, mediaH: Int, canvasW: Int = 1280, canvasH: Int = 720): FloatArray {
        // For example, 30% of 1280 gives a width of 384.
        val w = resolveMediaSizePct(sizePct) * canvasW / 100f
        // A height of zero or less is treated as a square.
        val aspect = if (mediaH > 0) mediaW.toFloat() / mediaH else 1f
        // A 16:9 source at 384 wide gives 216 high; a 9:16 source would give about 683, which is
        // capped at 360.
        val h = (w / aspect).coerceAtMost(canvasH * 0.5f)
        val margin = 24f
        // The strip top is about 560 on a 720-high canvas.
        val stripTop = canvasH * 0.7777778f
        return when (resolveMediaPos(pos)) {
            // The 54 px offset matches the text band height in textBandRect.
            MEDIA_TL -> floatArrayOf(margin, margin + 54f, margin + w, margin + 54f + h)
            // The bottom edge sits 12 px above the strip, at about 548 when the canvas is 720
            // high.
            MEDIA_BR -> floatArrayOf(canvasW - margin - w, stripTop - 12f - h, canvasW - margin, stripTop - 12f)
            else -> floatArrayOf(canvasW - margin - w, margin + 54f, canvasW - margin, margin + 54f + h)
        }
    }

    /** Ticker text edge: TOP is the top of the canvas, BOTTOM sits directly above the strip. */
    fun resolveTextPos(saved: String?) = if (saved == TEXT_BOTTOM) TEXT_BOTTOM else TEXT_TOP
    fun textPosLabel(pos: String) = if (pos == TEXT_BOTTOM) "Bottom" else "Top"

    /** Text band rect as [left, top, right, bottom]. */
    fun textBandRect(pos: String, canvasW: Int = 1280, canvasH: Int = 720): FloatArray {
        val bandH = 54f
        val stripTop = canvasH * 0.7777778f
        return if (resolveTextPos(pos) == TEXT_BOTTOM) {
            // On a 720-high canvas the bottom band spans about 506 to 560.
            floatArrayOf(0f, stripTop - bandH, canvasW.toFloat(), stripTop)
        } else {
            floatArrayOf(0f, 0f, canvasW.toFloat(), bandH)
        }
    }

    /** Scroll offset (px) for elapsed anim time. [tileW] = width of one repeating tile. */
    fun scrollOffsetPx(elapsedMs: Long, tileW: Float, speedPxPerSec: Float = 140f): Float {
        // Guards the modulo below against a zero or negative tile width.
        if (tileW <= 0f) return 0f
        val px = (elapsedMs / 1000.0) * speedPxPerSec
        // For example, 2500 ms at 140 px/s gives 350 px; with a 300 px tile that wraps to 50.
        return (px % tileW).toFloat()
    }

    // Mic level, digital gain.
    fun resolveMicGainPct(saved: Int) = saved.coerceIn(0, 150)
    fun micGainFactor(pct: Int) = resolveMicGainPct(pct) / 100f
    /** Applies the gain and clamps to the 16-bit range so >1× on a hot peak can't wrap. */
    fun applyGain(sample: Int, gainPct: Int): Int {
        // toInt truncates; 30000 at 150% gives 45000, which is clamped to 32767.
        val scaled = (sample.toFloat() * micGainFactor(gainPct)).toInt()
        return scaled.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
    }

    // Camera focus.
    /** Focus distance in diopters for a slider [sliderPct] (0..100): 100% = infinity
     *  (0), 0% = the camera's minimum focus distance. */
    fun focusDiopters(sliderPct: Int, minFocusDistance: Float): Float {
        // A minimum distance of zero or less returns 0, which is infinity focus.
        if (minFocusDistance <= 0f) return 0f
        val pct = sliderPct.coerceIn(0, 100)
        // For example, a slider at 25 with a minimum of 10 diopters gives 7.5.
        return (100 - pct) * minFocusDistance / 100f
    }
    fun resolveFocusPct(saved: Int) = saved.coerceIn(0, 100)

    // Go Live gate.
    /** First reason Go Live is blocked, or null when it may proceed. */
    fun goLiveBlocker(matchJoined: Boolean, ytReady: Boolean): String? = when {
        // Checked first, so a missing match connection is reported before YouTube.
        !matchJoined -> "Connect Match"
        !ytReady -> "Connect YouTube"
        else -> null
    }
}

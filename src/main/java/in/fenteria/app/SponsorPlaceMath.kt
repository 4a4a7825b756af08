/*
 * Keeps sponsor logo geometry in canvas fractions. Each function first turns the size percent into
 * a clamped width, then gets the height from that width and the logo aspect. It then clamps the
 * position so the box stays inside the unit square. Touch input is normalized with normX and
 * normY, then passed to contains, dragTo or pinch. After a pinch, reclamp fits the position to the
 * new size. rectNdc maps the same clamped box to GL coordinates for drawing, so the drawn box and
 * the hit box always match.
 */
package `in`.fenteria.app

/**
 * Pure math for sponsor logo placement, free of Android runtime classes.
 *
 * Placements are defined in a fixed reference canvas (1280x720, 16:9) and
 * stored as fractions of it, independent of the actual preview or export
 * frame size.
 */
object SponsorPlaceMath {

    /** Fixed reference logical canvas width (16:9). */
    const val CANVAS_W = 1280f

    /** Fixed reference logical canvas height (16:9). */
    const val CANVAS_H = 720f

    // Default position: top-left with a small margin.
    const val DEFAULT_X = 0.02f

    const val DEFAULT_Y = 0.02f

    /**
     * Default logo width as an integer percent of the canvas width
     * (12 => 12%), limited to [MIN_SIZE_PCT]..[MAX_SIZE_PCT].
     */
    const val DEFAULT_SIZE_PCT = 12
    const val MIN_SIZE_PCT = 5
    /**
     * At 50% width a square logo is 640 units tall, 640 / 720 ≈ 0.89 of the height, so clampY
     * still keeps an upper bound above zero.
     */
    const val MAX_SIZE_PCT = 50

    /** Clamp [saved] into [MIN_SIZE_PCT]..[MAX_SIZE_PCT]. */
    fun resolveSizePct(saved: Int): Int = saved.coerceIn(MIN_SIZE_PCT, MAX_SIZE_PCT)

    /** Width as a fraction of the canvas. w = sizePct/100 (clamped). */
    fun widthFrac(sizePct: Int): Float = resolveSizePct(sizePct) / 100f

    /**
     * Height as a fraction of the canvas, preserving the sponsor logo's own
     * aspect. hFrac = (wFrac*CANVAS_W / logoAspect) / CANVAS_H. [logoAspect]
     * is the logo width/height; <= 0/NaN degrades to square (1:1) so an
     * unknown asset can never produce a divide-by-zero.
     */
    fun heightFrac(wFrac: Float, logoAspect: Float): Float {
        val aspect = if (logoAspect > 0f) logoAspect else 1f
        // Going through canvas units accounts for the 16:9 shape. With wFrac 0.12 and aspect 2,
        // the logo is 153.6 wide and 76.8 tall, and 76.8 / 720 ≈ 0.107.
        val wPx = wFrac * CANVAS_W
        val hPx = wPx / aspect
        return hPx / CANVAS_H
    }

    /** Clamp x so the logo (width [wFrac]) stays fully inside [0,1]. */
    fun clampX(x: Float, wFrac: Float): Float =
        x.coerceIn(0f, (1f - wFrac).coerceAtLeast(0f))

    /** Clamp y so the logo (height [heightFrac]) stays fully inside [0,1]. */
    fun clampY(y: Float, wFrac: Float, logoAspect: Float): Float =
        y.coerceIn(0f, (1f - heightFrac(wFrac, logoAspect)).coerceAtLeast(0f))

    /** NaN x => DEFAULT_X, clamped. */
    fun resolveX(saved: Float, wFrac: Float): Float =
        if (saved.isNaN()) clampX(DEFAULT_X, wFrac) else clampX(saved, wFrac)

    /** NaN y => DEFAULT_Y, clamped. */
    fun resolveY(saved: Float, wFrac: Float, logoAspect: Float): Float =
        if (saved.isNaN()) clampY(DEFAULT_Y, wFrac, logoAspect)
        else clampY(saved, wFrac, logoAspect)

    /**
     * Rect in GL NDC (x in -1..1 right, y in -1..1 up). Layout x maps as
     * frac*2 - 1, layout y (top-down) maps as 1 - frac*2.
     * Returns [left, bottom, right, top].
     */
    fun rectNdc(x: Float, y: Float, sizePct: Int, logoAspect: Float): FloatArray {
        // The position is clamped again here, so an out-of-range stored x or y still draws fully
        // on the canvas.
        val w = widthFrac(sizePct)
        val h = heightFrac(w, logoAspect)
        val cx = clampX(x, w)
        val cy = clampY(y, w, logoAspect)
        // Example: x 0.02 and w 0.12 give left 0.02 * 2 - 1 = -0.96 and right 0.14 * 2 - 1 =
        // -0.72.
        val left = cx * 2f - 1f
        val right = (cx + w) * 2f - 1f
        val top = 1f - cy * 2f
        // Bottom is taken from the lower edge cy + h, and because NDC y points up, it comes out
        // below top.
        val bottom = 1f - (cy + h) * 2f
        return floatArrayOf(left, bottom, right, top)
    }

    /** Hit test in canvas-fraction space (caller normalizes its point). */
    fun contains(
        x: Float,
        y: Float,
        sizePct: Int,
        logoAspect: Float,
        px: Float,
        py: Float,
    ): Boolean {
        val w = widthFrac(sizePct)
        val h = heightFrac(w, logoAspect)
        val cx = clampX(x, w)
        val cy = clampY(y, w, logoAspect)
        // Tests against the clamped box that rectNdc draws, so a touch lands where the logo
        // appears even if its stored position is out of range. Points on the edges count as
        // inside.
        return px >= cx && px <= cx + w && py >= cy && py <= cy + h
    }

    /**
     * Drag: returns the new CLAMPED (x, y) after moving by
     * (dxNorm, dyNorm) expressed as a FRACTION OF THE CANVAS.
     */
    fun dragTo(
        x: Float,
        y: Float,
        sizePct: Int,
        logoAspect: Float,
        dxNorm: Float,
        dyNorm: Float,
    ): FloatArray {
        // Deltas are added to the incoming x and y and the sum is clamped, so dragging past an
        // edge pins the logo against that edge.
        val w = widthFrac(sizePct)
        return floatArrayOf(
            clampX(x + dxNorm, w),
            clampY(y + dyNorm, w, logoAspect),
        )
    }

    /**
     * Pinch: returns the new resolved integer sizePct, clamped to
     * [MIN_SIZE_PCT]..[MAX_SIZE_PCT]. scale NaN/<=0 => treated as 1.
     */
    fun pinch(sizePct: Int, scale: Float): Int {
        val s = if (scale.isNaN() || scale <= 0f) 1f else scale
        // The product truncates toward zero: 12 * 1.1 = 13.2 gives 13, while 12 * 0.3 = 3.6 gives
        // 3, which then clamps up to 5.
        return resolveSizePct((sizePct * s).toInt().coerceAtLeast(1))
    }

    /**
     * After a resize, re-clamp the position so the logo stays fully
     * on-canvas. Returns [x, y] clamped.
     */
    fun reclamp(x: Float, y: Float, sizePct: Int, logoAspect: Float): FloatArray {
        // A larger size narrows the allowed range: x 0.9 at 12% width becomes 1 - 0.12 = 0.88.
        val w = widthFrac(sizePct)
        return floatArrayOf(clampX(x, w), clampY(y, w, logoAspect))
    }

    /**
     * Surface-pixel to canvas-fraction helpers, clamped to 0..1; a
     * non-positive surface size yields 0.
     */
    fun normX(px: Float, surfaceW: Int): Float =
        if (surfaceW > 0) (px / surfaceW).coerceIn(0f, 1f) else 0f

    /**
     * Y is divided by the surface height on its own, so a surface of any aspect maps onto the same
     * 0..1 fractions.
     */
    fun normY(py: Float, surfaceH: Int): Float =
        if (surfaceH > 0) (py / surfaceH).coerceIn(0f, 1f) else 0f
}

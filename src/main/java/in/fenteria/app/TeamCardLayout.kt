/*
 * Premium card geometry is given as fractions of the 1613×963 frame, and rectangles are [left,
 * top, right, bottom], as barRect and pillRect build them. The helpers turn these constants into a
 * tag shrink scale, full-width bar rectangles, centred pills, capped row heights and a batting
 * slot count.
 */
package `in`.fenteria.app

/**
 * Premium team card — PNG frame ki geometry, frame ke fraction mein.
 */
object TeamCardLayout {

    const val FRAME_W = 1613
    const val FRAME_H = 963

    // ── top strip: teen slabs ──
    val TOP_LEFT = floatArrayOf(0.047f, 0.048f, 0.310f, 0.088f)
    val TOP_CENTER = floatArrayOf(0.362f, 0.034f, 0.652f, 0.088f)
    val TOP_RIGHT = floatArrayOf(0.742f, 0.048f, 0.957f, 0.088f)

    // ── team block (left, under top strip): logo slot + paper zones ──
    val LOGO_SLOT = floatArrayOf(0.024f, 0.108f, 0.112f, 0.248f)
    val NAME_ZONE = floatArrayOf(0.126f, 0.110f, 0.495f, 0.172f)
    val TAG_ZONE = floatArrayOf(0.435f, 0.126f, 0.590f, 0.172f) // tag zone
    // slanted tag
    const val TAG_SLANT = 0.010f
    const val TAG_H = 0.046f
    const val TAG_TOP = 0.126f
    val SCORE_ZONE = floatArrayOf(0.820f, 0.104f, 0.956f, 0.214f)
    val EXTRAS_ZONE = floatArrayOf(0.112f, 0.180f, 0.895f, 0.208f)
    val FOW_ZONE = floatArrayOf(0.112f, 0.210f, 0.895f, 0.238f)

    // ── batting block ──
    const val PILL_W = 0.058f
    const val PILL_H_FRAC = 0.74f   // bar height ka fraction
    val PILL_CENTERS = floatArrayOf(0.602f, 0.682f, 0.763f, 0.843f, 0.923f)
    val BAT_AREA = floatArrayOf(0.032f, 0.345f, 0.969f, 0.648f)
    val BAT_BAR = floatArrayOf(0.3146f, 0.3448f) // centre ±0.0151
    const val PNG_BAT_ROW_H = 0.0368f

    // ── bowling block ──
    val BOWL_AREA = floatArrayOf(0.032f, 0.757f, 0.969f, 0.979f)
    val BOWL_BAR = floatArrayOf(0.7165f, 0.758f) // centre ±0.0208

    const val PNG_ROW_H = 0.037f

    // gold bar gradient stops (RGB)
    val BAR_GOLD_STOPS = arrayOf(
        intArrayOf(247, 231, 184), intArrayOf(241, 222, 144),
        intArrayOf(233, 206, 133), intArrayOf(215, 184, 113)
    )

    // ── name TAG: naam tag zone tak pahunche to SHRINK (0.35–1.0) — wrap KABHI nahi.
    //    CONTRACT: [0]=scale, [1]=tag zone left (fraction), [2]=tag zone width (fraction). ──
    fun tagLayout(nameW: Float, tagTextW: Float, frameW: Float): FloatArray {
        val nameX = NAME_ZONE[0] * frameW
        val gap = 0.0100f * frameW
        val avail = TAG_ZONE[0] * frameW - gap - nameX
        // Example at frameW 1613: nameX 203.2, gap 16.1, avail 482.4. A name of 600 px gives scale
        // 0.804, 2000 px clamps to 0.35, and a name that fits or is ≤0 keeps 1.0.
        val rel = if (!(nameW <= avail) && !(nameW <= 0f)) (avail / nameW).coerceIn(0.35f, 1.0f) else 1.0f
        // Only the scale depends on frameW; the tag left (0.435) and width (0.155) come back as
        // fractions.
        return floatArrayOf(rel, TAG_ZONE[0], TAG_ZONE[2] - TAG_ZONE[0])
    }

    fun barRect(bar: FloatArray): FloatArray =
        floatArrayOf(BAR_X0, bar[0], BAR_X1, bar[1])

    const val BAR_X0 = 0.032f
    const val BAR_X1 = 0.969f

    fun pillRect(centerX: Float, bar: FloatArray): FloatArray {
        // dynamic height: bar ka thoda sa andar, vertically centred
        val barH = bar[1] - bar[0]
        val ph = barH * PILL_H_FRAC
        val cy = (bar[0] + bar[1]) / 2f
        // Example with BAT_BAR: bar height 0.0302, pill height 0.02235, centre 0.3297, so the pill
        // spans 0.3185 to 0.3409.
        return floatArrayOf(centerX - PILL_W / 2f, cy - ph / 2f, centerX + PILL_W / 2f, cy + ph / 2f)
    }

    // Effective row-height for `rowCount` rows in the area, PNG row height ke 1.18x pe cap.
    fun rowHeight(areaH: Float, rowCount: Int, pngRowH: Float): Float {
        if (rowCount <= 0 || areaH <= 0f) return pngRowH
        // Example: the batting area is 0.303 high, and 11 rows give 0.0275, under the cap 0.0434.
        // Five rows would give 0.0606, which caps at 0.0434.
        return minOf(areaH / rowCount, pngRowH * 1.18f)
    }

    fun battingSlots(batRows: Int, hasDnb: Boolean): Int =
        batRows.coerceIn(0, 11) + if (hasDnb) 1 else 0

    /** Column dividers (x fractions). */
    val COL_DIVIDERS = floatArrayOf(0.562f, 0.643f, 0.722f, 0.802f, 0.882f)
    const val DISMISSAL_X = 0.294f   // dismissal column x
    const val DISMISSAL_W = 0.262f

    const val NAME_TAG_RIGHT = 0.615f
    const val NAME_X = 0.038f
    const val NAME_W = 0.243f
    const val BOWL_NAME_W = 0.515f
    const val SCORE_RIGHT = 0.956f
}

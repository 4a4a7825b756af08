/*
 * Computes where a stat card sits on screen and how opaque it is at a given age, and decides when
 * a queued card should replace the one showing. Positions are worked out in pixels from the
 * surface size, then converted to normalized device coordinates, where -1 and 1 are the surface
 * edges. The timing helpers compare elapsed show time against fixed thresholds and the PRIO
 * values, where a larger number outranks a smaller one.
 */
package `in`.fenteria.app

/**
 * Pure layout and timing helpers for the player and team stat cards.
 */
object PlayerCardMath {
    const val CARD_W = 960
    const val CARD_H = 510
    const val TEAM_CARD_W = 960
    const val SHOW_MS = 8000L
    const val FULL_SHOW_MS = 15000L
    const val SLIDE_MS = 320L
    const val FADE_OUT_MS = 420L
    const val PRIO_TEAM = 1
    const val PRIO_FULL = 2
    const val PRIO_PLAYER = 3

    /**
     * Card rect in NDC as [left, bottom, right, top, alpha]; all zeros when the
     * card is not showing. Normal cards slide in from the left edge; wide cards
     * are centred and rise slightly from below. Both fade out at the end.
     */
    fun cardRectFor(surfaceW: Int, surfaceH: Int, ageMs: Long, cardW: Int, cardH: Int,
                    showMs: Long = SHOW_MS, wide: Boolean = false): FloatArray {
        // Outside its show window the card gets an all-zero rect, and its alpha of 0 hides it.
        if (ageMs < 0L || ageMs >= showMs || surfaceW <= 0 || surfaceH <= 0 || cardW <= 0 || cardH <= 0) {
            return floatArrayOf(0f, 0f, 0f, 0f, 0f)
        }
        val marginPx = surfaceW * 0.025f
        // keep clear of the scorebug band at the bottom
        val bottomPx = surfaceW * 720f / 1280f * 0.26f + surfaceH * 0.012f
        if (wide) {
            var cardWpx = surfaceW * 0.94f
            var cardHpx = cardH * cardWpx / cardW
            val availH = surfaceH - bottomPx - surfaceH * 0.02f
            // A card that is too tall is shrunk to the available height, keeping the cardW:cardH
            // aspect ratio.
            if (cardHpx > availH && availH > 0f) {
                cardHpx = availH
                cardWpx = cardW * cardHpx / cardH
            }
            val leftPx = (surfaceW - cardWpx) / 2f
            // Over the first 280 ms the card eases up from 3% of the surface height below its
            // resting spot, while alpha rises linearly from 0 to 1.
            val riseT = (ageMs / 280f).coerceIn(0f, 1f)
            val ease = 1f - (1f - riseT) * (1f - riseT)
            val risePx = (1f - ease) * surfaceH * 0.03f
            val botPx = bottomPx - risePx
            val alpha = (if (ageMs < 280L) riseT
                         else if (ageMs > showMs - FADE_OUT_MS) (showMs - ageMs).toFloat() / FADE_OUT_MS
                         else 1f).coerceIn(0f, 1f)
            // Pixel to NDC is x * 2 / width - 1, so 0 px maps to -1 and the full width maps to 1.
            val left = leftPx * 2f / surfaceW - 1f
            val right = (leftPx + cardWpx) * 2f / surfaceW - 1f
            val bottom = botPx * 2f / surfaceH - 1f
            val top = (botPx + cardHpx) * 2f / surfaceH - 1f
            return floatArrayOf(left, bottom, right, top, alpha)
        }
        // Normal cards take 44% of the width, e.g. 563.2 px on a 1280 px surface and 299.2 px tall
        // for a 960x510 card.
        var cardWpx = surfaceW * 0.44f
        var cardHpx = cardH * cardWpx / cardW
        val availH = surfaceH - bottomPx - surfaceH * 0.03f
        if (cardHpx > availH && availH > 0f) {
            cardHpx = availH
            cardWpx = cardW * cardHpx / cardH
        }
        var slideT = (ageMs.toFloat() / SLIDE_MS).coerceIn(0f, 1f)
        val ease = 1f - (1f - slideT) * (1f - slideT)
        // At age 0 the offset is card width plus margin, so the card's right edge sits at the left
        // screen edge; the ease-out makes it slow to a stop by SLIDE_MS.
        val slideOffsetPx = (1f - ease) * (cardWpx + marginPx)
        val leftPx = marginPx - slideOffsetPx
        // after the slide the alpha holds at 1, then fades out at the end
        if (ageMs >= SLIDE_MS) {
            // slideT is reused as the alpha: a linear fade-in during the slide, then 1, then a
            // linear fade over the last FADE_OUT_MS, e.g. 210 ms before an 8000 ms end gives 0.5.
            slideT = if (ageMs > showMs - FADE_OUT_MS) (showMs - ageMs).toFloat() / FADE_OUT_MS else 1f
        }
        val alpha = slideT.coerceIn(0f, 1f)
        val left = leftPx * 2f / surfaceW - 1f
        val right = (leftPx + cardWpx) * 2f / surfaceW - 1f
        val bottom = bottomPx * 2f / surfaceH - 1f
        val top = (bottomPx + cardHpx) * 2f / surfaceH - 1f
        return floatArrayOf(left, bottom, right, top, alpha)
    }

    /**
     * Normal, non-wide layout for the default card size and show time.
     */
    fun cardRect(surfaceW: Int, surfaceH: Int, overlayHNdc: Float, ageMs: Long): FloatArray =
        cardRectFor(surfaceW, surfaceH, ageMs, CARD_W, CARD_H)

    /** Largest size, stepping down by 2 to no less than 10, at which the text fits 92 % of the box. */
    fun fitTextSize(text: String, boxW: Float, maxSize: Float, measure: (String, Float) -> Float): Float {
        // Empty text or a box of zero width returns maxSize without measuring.
        if (text.isEmpty() || boxW <= 0f) return maxSize
        var s = maxSize
        // From 40 the sizes 40, 38 and so on are tried; if none fits, the loop stops at 10 and
        // returns it.
        while (s > 10f && !(measure(text, s) <= 0.92f * boxW)) s -= 2f
        return s
    }

    /** Positive squad ids that are not cached yet, without duplicates. */
    fun idsToPrefetch(squadIds: List<Long>, cached: Set<Long>): List<Long> =
        squadIds.filter { it > 0 && it !in cached }.distinct()

    /**
     * Advances after 8300 ms, or after 2500 ms when a player card is waiting.
     */
    fun shouldAdvanceCard(shownMs: Long, waitingPlayer: Boolean): Boolean =
        shownMs >= 8300L || waitingPlayer && shownMs >= 2500L

    /**
     * Minimum time before a higher-priority card may replace the current one: a team card shown
     * 2600 ms yields to a waiting player card, while equal priorities wait the full duration plus
     * 300 ms.
     */
    fun minShowMs(priority: Int): Long = if (priority == PRIO_FULL) 6000L else 2500L

    /** Advance once the card has run its duration, or earlier for a waiting card of higher priority. */
    fun displayAdvance(shownMs: Long, durationMs: Long, currentPriority: Int, waitingMaxPriority: Int): Boolean =
        shownMs >= 300 + durationMs ||
            waitingMaxPriority > currentPriority && shownMs >= minShowMs(currentPriority)
}

/*
 * Holds a fixed catalogue of match-thumbnail designs and the text-layout helpers that place team
 * names on them. A caller picks a design with byId, then uses fitName with a slot's box size to
 * break each team name into lines and choose a text size, and uses tourLine to build the heading
 * text. fitName uses splits to list candidate line breaks and fitSize to step the size down.
 * Nothing here keeps state between calls.
 */
package `in`.fenteria.app

/**
 * Match thumbnail templates.
 *
 * Each design pairs a background asset (thumb-design-*.jpg) with the two team
 * slots, where the logos and team names go, plus the colors for the names and
 * the tournament/overs line.
 */
object ThumbTemplates {

    /** One match-card design: background + team "slots" + name-zone colors. */
    data class Design(
        val id: Int,
        val asset: String,
        val left: Slot,
        val right: Slot,
        val tourY: Float = 140f,         // vertical anchor of the tournament/overs line
        val nameColor: Int = 0xFFFFFFFF.toInt(), // defaults = white
        val tourColor: Int = 0xFFFFFFFF.toInt(),
    )

    /** Where one team's logo + name go: centre and box size. */
    data class Slot(val cx: Float, val cy: Float, val boxW: Float, val boxH: Float)

    private const val GOLD = 0xFFF5C542.toInt()

    /**
     * byId searches this list by id, and the first entry is its fallback, so reordering the list
     * changes which design unknown ids get.
     */
    val DESIGNS = listOf(
        Design(1, "thumb-design-1.jpg", left = circle(320f, 362f, 190f), right = circle(960f, 362f, 190f)),
        Design(4, "thumb-design-4.jpg", left = circle(285f, 360f, 186f), right = circle(1001f, 351f, 195f)),
        Design(5, "thumb-design-5.jpg", left = circle(320f, 368f, 202f), right = circle(960f, 368f, 202f)),
        Design(6, "thumb-design-6.jpg", left = Slot(320f, 382f, 400f, 205f), right = Slot(960f, 382f, 400f, 205f), nameColor = GOLD, tourColor = GOLD),
        Design(7, "thumb-design-7.jpg", left = Slot(300f, 348f, 380f, 205f), right = Slot(980f, 348f, 380f, 205f)),
        Design(8, "thumb-design-8.jpg", left = Slot(308f, 368f, 358f, 215f), right = Slot(972f, 368f, 358f, 215f)),
    )

    /** Slot whose box is derived from a circle of radius [r] centred at ([cx], [cy]). */
    private fun circle(cx: Float, cy: Float, r: Float) = Slot(cx, cy, r * 1.52f, r * 1.12f)

    /**
     * Unknown ids return design 1, so callers always get a design.
     */
    fun byId(id: Int): Design = DESIGNS.firstOrNull { it.id == id } ?: DESIGNS.first()

    /**
     * Splits the upper-cased name into 1..3 word lines and finds the largest
     * text size (`measure` gives the width of a line at a size) at which the
     * lines fit the maxW × maxH box. Returns the chosen lines and text size.
     */
    fun fitName(name: String, maxW: Float, maxH: Float,
                measure: (String, Float) -> Float): Pair<List<String>, Float> {
        val upper = name.uppercase()
        // A blank or whitespace-only name becomes the single word "TEAM", so words is never empty
        // and the one-line pass always runs.
        val words = upper.split(Regex("\\s+")).filter { it.isNotEmpty() }.ifEmpty { listOf("TEAM") }
        var bestLines = listOf(words.joinToString(" "))
        // -1 means no candidate yet; fitSize never returns less than 26, so the first candidate
        // always replaces it.
        var bestSize = -1f
        for (n in 1..3) {
            // A two-word name cannot fill three lines, so larger counts are skipped.
            if (words.size < n) continue
            var cand: List<String>? = null
            var candW = Float.MAX_VALUE
            // Of all breaks into n lines, only the one whose widest line is narrowest at a
            // reference size of 108 is kept and sized.
            for (sp in splits(words, n)) {
                val lines = sp.map { it.joinToString(" ") }
                val mw = lines.maxOf { measure(it, 108f) }
                if (mw < candW) { candW = mw; cand = lines }
            }
            val lines = cand ?: continue
            val size = fitSize(maxH, measure, maxW, lines)
            // Prefer the biggest type; among equal sizes prefer fewer lines.
            if (size > bestSize || (size == bestSize && lines.size < bestLines.size)) {
                bestSize = size; bestLines = lines
            }
        }
        if (bestSize < 0f) bestSize = fitSize(maxH, measure, maxW, bestLines)
        return bestLines to bestSize
    }

    /**
     * Returns every way to cut ws into n non-empty runs in order; for [A, B, C] and n = 2 that is
     * [[A], [B, C]] and [[A, B], [C]]. The loop bound leaves at least n - 1 words for the
     * remaining runs.
     */
    private fun splits(ws: List<String>, n: Int): List<List<List<String>>> {
        if (n == 1) return listOf(listOf(ws))
        val out = ArrayList<List<List<String>>>()
        for (i in 1..(ws.size - (n - 1))) {
            for (rest in splits(ws.subList(i, ws.size), n - 1)) {
                out += listOf(ws.subList(0, i)) + rest
            }
        }
        return out
    }

    private fun fitSize(maxH: Float, measure: (String, Float) -> Float,
                        maxW: Float, lines: List<String>): Float {
        // Steps down by 3 from 118 until every line plus a 4-unit margin fits maxW and the lines
        // at 1.06 × size fit maxH. For two lines and maxH 205, the first size that fits the height
        // is 94. If no size fits, the result is 26.
        var size = 118f
        while (size > 26f) {
            if (lines.all { measure(it, size) + 4f <= maxW } && size * 1.06f * lines.size <= maxH) {
                return size
            }
            size -= 3f
        }
        return 26f
    }

    /** Tournament line: "<TOURNAMENT>  •  <N> OVERS". */
    fun tourLine(tournament: String, maxOvers: Int): String = buildString {
        val t = tournament.trim().uppercase()
        append(if (t.isNotEmpty()) t else "LIVE CRICKET")
        // The overs suffix is added only when maxOvers is positive.
        if (maxOvers > 0) append("  •  $maxOvers OVERS")
    }
}

/*
 * Checks theme ids against an ordered registry whose first entry, CLASSIC, is the fallback, and
 * formats text for the strip and the stat cards. statValues places raw stat boxes under a design's
 * fixed labels. The string helpers build strip names, the runs-needed text and shortened names,
 * and abbreviate detects and keeps the trailing " *" that stripName adds.
 */
package `in`.fenteria.app

/**
 * Pure strip + stat-card theme math.
 */
object ThemeMath {

    /** [id] = the theme key; [assetKey] = theme-data key. */
    data class Theme(val id: String, val name: String, val assetKey: String)

    /** Ordered registry; the first entry is the fallback. */
    val THEMES = listOf(
        Theme("CLASSIC", "Classic", ""),
        Theme("NAVY_GOLD", "Navy Gold", "navy-gold"),
        Theme("RED_BLACK", "Red Black", "red-black"),
        Theme("GREEN_GOLD", "Green Gold", "green-gold"),
        Theme("PURPLE_NEON", "Purple Neon", "purple-neon"),
    )
    const val CLASSIC = "CLASSIC"

    fun resolve(id: String?): String = if (THEMES.any { it.id == id }) id!! else CLASSIC
    fun byId(id: String): Theme = THEMES.firstOrNull { it.id == id } ?: THEMES.first()
    /**
     * This is false both for CLASSIC and for any unknown id, because both resolve to CLASSIC.
     */
    fun isTheme(id: String): Boolean = resolve(id) != CLASSIC

    /** Design stat box labels (Batter / Bowler), in display order. */
    val BAT_STAT_LABELS = listOf("MATCHES", "RUNS", "BEST", "STRIKE RATE")
    val BOWL_STAT_LABELS = listOf("MATCHES", "WICKETS", "BEST", "ECONOMY")

    /**
     * For each design label, find a box with a synonymous label (each box used once,
     * case-insensitive); unmatched labels take the leftover values in order; missing slots are ''.
     */
    fun statValues(boxes: List<Pair<String, String>>, designLabels: List<String>): List<String> {
        val synonyms = mapOf(
            "STRIKE RATE" to listOf("STRIKE RATE", "SR"),
            "ECONOMY" to listOf("ECONOMY", "ECON"),
            "WICKETS" to listOf("WICKETS", "WKTS"),
            "MATCHES" to listOf("MATCHES"),
            "RUNS" to listOf("RUNS"),
            "BEST" to listOf("BEST"),
        )
        // Once a box has been matched to one design label, no other label can take it.
        val used = LinkedHashSet<Int>() // indices of consumed boxes
        val out = MutableList(designLabels.size) { "" }
        designLabels.forEachIndexed { i, label ->
            val names = synonyms[label] ?: listOf(label)
            // Box labels are uppercased before the lookup, so "sr" matches STRIKE RATE, and the
            // first unused match in box order wins.
            val idx = boxes.indices.firstOrNull { it !in used && boxes[it].first.uppercase() in names }
            if (idx != null) {
                out[i] = boxes[idx].second
                used += idx
            }
        }
        val rest = boxes.indices.filter { it !in used }.map { boxes[it].second }
        var r = 0
        // For example, labels MATCHES, RUNS, BEST, STRIKE RATE with boxes RUNS=40 and AVG=20 give
        // "", "40", "", "" after matching, and then the leftover "20" fills MATCHES.
        for (i in out.indices) if (out[i].isEmpty() && r < rest.size) out[i] = rest[r++]
        return out
    }

    /** Batter/bowler strip row: uppercase; batter gets a trailing ` *` when on strike. */
    fun stripName(name: String, striker: Boolean): String =
        name.trim().trimEnd('*').trim().uppercase() + if (striker) " *" else ""

    /** "X OFF Y" — empty when target <= 0, balls left <= 0, or the gap is <= 0. */
    fun needText(target: Int, score: Int, ballsLeft: Int): String {
        if (target <= 0 || ballsLeft <= 0) return ""
        val need = target - score
        // For example, target 150, score 120 and 18 balls left give "30 OFF 18".
        if (need <= 0) return ""
        return "$need OFF $ballsLeft"
    }

    /** Initial of the first word plus the remaining words; keeps a trailing ` *`; <2 words pass through. */
    fun abbreviate(name: String): String {
        val star = name.endsWith(" *")
        val core = name.removeSuffix(" *").trim()
        val parts = core.split(Regex("\\s+")).filter { it.isNotEmpty() }
        // A blank or one-word name is returned unchanged, including any star.
        if (parts.size < 2) return name
        // For example, "AB CD EF *" becomes "A. CD EF *".
        return "${parts.first().first()}. " + parts.drop(1).joinToString(" ") + if (star) " *" else ""
    }
}

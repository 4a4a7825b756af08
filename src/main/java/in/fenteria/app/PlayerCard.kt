/*
 * Extracts career figures from loosely structured JSON text with two regex passes, then maps the
 * collected entries onto CareerStats fields by fuzzy key matching. Title/value pairs are read
 * first and plain keys second. In both passes the earliest value for a key wins.
 */
package `in`.fenteria.app

import java.util.LinkedHashMap

/**
 * Reads career figures from a player JSON payload. `{"title":"X","value":"Y"}`
 * pairs are collected into a lowercased title→value map; a fallback catches
 * plain keys such as `"matches":"21"`. Returns null when nothing matches.
 *
 * Pure function.
 */
fun parseCareerJson(text: String): CareerStats? {
    if (text.isEmpty()) return null
    val map = LinkedHashMap<String, String>()
    // Accepts quoted values (group 3 holds the text inside the quotes) and
    // bare numbers; whitespace and newlines are allowed around `:` and `,`.
    val pairRe = Regex(
        """"title"\s*:\s*"([^"]+)"\s*,\s*"value"\s*:\s*("([^"]*)"|[0-9]+(?:\.[0-9]+)?)""",
    )
    // For a quoted value group 3 holds the text; for a bare number group 3 is absent and group 2
    // holds it, e.g. "value":21 gives "21", while "value":"" gives an empty value.
    for (m in pairRe.findAll(text)) {
        val title = m.groupValues[1].trim().lowercase()
        val value = (m.groups[3]?.value ?: m.groupValues[2]).trim()
        // putIfAbsent keeps the first value for a repeated title.
        if (title.isNotEmpty() && value.isNotEmpty()) map.putIfAbsent(title, value)
    }
    // Plain-key shapes (`"matches":"21"`, `"hs":"78"`, …).
    val keyRe = Regex(
        """"(matches|runs|wickets|highest_score|hs|batting_average|average|avg|strike_rate|sr|best_bowling|best|economy_rate|economy|econ|catches)"\s*:\s*("([^"]*)"|[0-9]+(?:\.[0-9]+)?)""",
    )
    for (m in keyRe.findAll(text)) {
        val key = m.groupValues[1].lowercase()
        val value = (m.groups[3]?.value ?: m.groupValues[2]).trim()
        // Plain keys never overwrite an entry from the first pass, e.g. a "matches" title pair
        // beats a later "matches":"30".
        if (value.isNotEmpty()) map.putIfAbsent(key, value)
    }
    if (map.isEmpty()) return null
    return careerFromStatsMap(map)
}

/** Map a title→value dict onto the canonical 9-field CareerStats. */
fun careerFromStatsMap(map: Map<String, String>): CareerStats {
    fun pick(vararg keys: String): String {
        // An entry named exactly as a wanted name wins first, in the order of the names, so a
        // "bowling average" or "runs conceded" listed earlier does not fill a batting field.
        for (want in keys) for ((k, v) in map)
            if (k.lowercase().replace("_", " ").trim() == want) return v
        // Otherwise the first entry whose normalised key contains any of the given names.
        for ((k, v) in map) {
            // Keys are lowercased and underscores become spaces, so "highest_score" matches
            // "highest score".
            val key = k.lowercase().replace("_", " ").trim()
            for (want in keys) {
                // The first map entry containing any wanted name wins.
                if (key == want || key.contains(want)) return v
            }
        }
        // Fields with no matching key become empty strings, never null.
        return ""
    }
    return CareerStats(
        matches = pick("matches", "match"),
        runs = pick("runs"),
        highest = pick("highest score", "highest", "hs"),
        average = pick("batting average", "average", "avg"),
        sr = pick("strike rate", "sr"),
        wickets = pick("wickets", "wicket"),
        bestBowling = pick("best bowling", "best"),
        economy = pick("economy rate", "economy", "econ"),
        catches = pick("catches", "catch"),
    )
}

/*
 * Top-level helpers turn stored score text into run and wicket numbers, and a ball's outcome into
 * a short over-log label. JvmName sets the Java class name for them to ScoreStateKt.
 */
@file:JvmName("ScoreStateKt")

package `in`.fenteria.app

import java.util.Locale

/**
 * Parse a "Score/Wickets" string (e.g. "134/3"). Missing or invalid wickets count as 0;
 * returns null when the runs part is not a number.
 */
fun parseScoreString(s: String): Pair<Int, Int>? {
    // Text with no slash gives one part, so "134" parses as 134 runs and 0 wickets.
    val p = s.trim().split("/")
    val runs = p.getOrNull(0)?.trim()?.toIntOrNull() ?: return null
    val wk = p.getOrNull(1)?.trim()?.toIntOrNull() ?: 0
    return Pair(runs, wk)
}

/**
 * Short scoring-log chip label — plain text (no HTML / subscripts).
 * `WD`/`NB` stay distinct so readers see wide vs no-ball vs runs off the bat.
 */
fun htmlChipFor(run: Int, extraCode: String, extraRun: Int, isOut: Boolean): String {
    val ex = extraCode.uppercase(Locale.ROOT)
    if (isOut) {
        // A dismissal on a wide or no-ball shows only W, with no run count.
        if (ex == "WD" || ex == "WIDE" || ex == "NB" || ex == "NOBALL") return "W"
        // Otherwise bat runs and extra runs add up: 1 plus 1 on a run out shows 2W.
        val tot = run + extraRun
        return if (tot > 0) "${tot}W" else "W"
    }
    return when (ex) {
        "WD", "WIDE" -> "WD"
        "NB", "NOBALL" -> "NB"
        "B" -> if (extraRun > 0) extraRun.toString() else "0"
        "LB" -> if (extraRun > 0) extraRun.toString() else "0"
        else -> run.toString()
    }
}

/*
 * Keeps the newest snapshot and logs only when the signature of innings, team, score, wickets,
 * balls and row counts changes, so repeated identical updates stay quiet. data builds card data
 * from whatever snapshot is newest at call time.
 */
package `in`.fenteria.app

/**
 * TEAMSCORECARD-BOT
 *
 *   bot.onScore(s) — har snapshot latest mein; sirf meaningful change hone par (innings|team|score|
 *                    wickets|balls|row-counts) "data taaza" log — idle spam nahi.
 *   data() — card banate waqt latest ScoreState se buildTeamScorecardData(latest, ...).
 */
class TeamScorecardBot {
    var log: ((String) -> Unit)? = null

    @Volatile private var latest = ScoreState()
    private var lastSignature = ""

    /**
     * Clearing the signature makes the next loaded snapshot log again.
     */
    fun reset() { latest = ScoreState(); lastSignature = "" }

    fun onScore(s: ScoreState) {
        latest = s
        // An unloaded snapshot still replaces latest but is neither signed nor logged.
        if (!s.loaded) return
        val sig = "${s.innings}|${s.battingTeam}|${s.score}/${s.wickets}|" +
            "${s.balls}|${s.teamRows.size}|${s.teamBowlRows.size}|${s.fallOfWickets.size}"
        if (sig != lastSignature) {
            lastSignature = sig
            log?.invoke("TEAMSCORECARD-BOT data taaza: ${s.battingTeam} ${s.score}/${s.wickets} " +
                "(${s.oversStr()} ov) inn=${s.innings}")
        }
    }

    /** Card banane ke waqt latest snapshot se data. */
    fun data(ended: Boolean, milestone: Int = 0): TeamScorecardData? =
        buildTeamScorecardData(latest, ended, milestone)
}

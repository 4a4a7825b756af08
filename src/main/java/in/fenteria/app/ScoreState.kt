/*
 * Holds one immutable snapshot of the scoring screen, and derives its display strings from the
 * ball, score and target fields on demand. The overs text, run rates and chase line all read the
 * same ball count.
 */
package `in`.fenteria.app

/**
 * State of the scoring screen.
 */
data class ScoreState(
    val team1: String = "",
    val team2: String = "",
    val battingTeam: String = "",
    val score: Int = 0,
    val wickets: Int = 0,
    val balls: Int = 0,
    val innings: Int = 1,
    val target: Int = 0,
    val maxOvers: Int = 10,
    val batsmen: List<Batsman> = emptyList(),
    val bowler: Bowler? = null,
    val thisOver: List<String> = emptyList(),
    /** Explicit match title (e.g. "Rockets vs Rangers"). */
    val matchTitle: String = "",
    /** Tournament name (e.g. "Premier League"). */
    val tournament: String = "",
    val squadIds: List<Long> = emptyList(),
    /** Batting rows for the scorecard. */
    val teamRows: List<TeamBatRow> = emptyList(),
    /** Bowling rows for the scorecard. */
    val teamBowlRows: List<TeamBowlRow> = emptyList(),
    /** Extras total this innings. */
    val extras: Int = 0,
    /** Compact extras breakdown text for the scorecard. */
    val extrasBreakdown: String = "",
    /** Completed wickets in this innings, in order. */
    val fallOfWickets: List<FowEntry> = emptyList(),
    val loaded: Boolean = false,
    /** Error message; empty when there is none. */
    val error: String = ""
) {
    /**
     * Turns the ball count into overs notation: 37 balls gives 6.1, since 37 / 6 = 6 and 37 % 6 =
     * 1.
     */
    fun oversStr(): String = "${balls / 6}.${balls % 6}"
    /**
     * Runs per six balls, so 45 off 37 gives 270 / 37 ≈ 7.30; zero balls returns 0.0 instead of
     * dividing by zero.
     */
    fun crr(): Double = if (balls > 0) score * 6.0 / balls else 0.0

    /**
     * Chase stats line (target / RRR). Falls back to the CRR line when there is no
     * chase target or no balls are left.
     */
    fun needLine(): String =
        if (innings >= 2 && target > 0) {
            val need = target - score
            // Balls left under the over limit: with maxOvers 10 and 52 balls bowled, 60 - 52 = 8.
            val ballsLeft = (maxOvers * 6) - balls
            when {
                need <= 0 -> "Target reached!"
                ballsLeft <= 0 -> "CRR %.2f".format(crr())
                else -> {
                    // Needing 20 off 8 balls gives 20 * 6 / 8 = 15.00 per over.
                    val rrr = need * 6.0 / ballsLeft
                    "Need: $need runs · $ballsLeft balls · RRR %.2f".format(rrr)
                }
            }
        } else {
            "CRR %.2f".format(crr())
        }
}

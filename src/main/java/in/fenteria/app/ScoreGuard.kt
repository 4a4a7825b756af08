/*
 * Decides whether an incoming score may replace the displayed one, then records the adopted score.
 * decide compares against the key set by the last commit, and it counts how many consecutive polls
 * bring the same regressed key. Committing is the only step that moves that key. A match change
 * clears all state.
 */
package `in`.fenteria.app

/**
 * Anti-regression guard for the displayed score.
 *
 * An incoming snapshot that goes BACK against the displayed one (an earlier innings, or fewer
 * balls / lower score / fewer wickets in the same innings) is HELD. The same regressed snapshot
 * seen on three consecutive polls is adopted as a correction if it is small (at most 6 balls,
 * 12 runs and 1 wicket back). Forward and innings progress is always adopted; a new match resets.
 * commit() also keeps the displayed chips when a shorter chip row arrives for the same over.
 */
class ScoreGuard {

    /** What an incoming score is for the displayed one. ACCEPT/ACCEPT_* adopt it; HOLD keeps display. */
    enum class Decision { ACCEPT, HOLD, ACCEPT_CORRECTION, ACCEPT_INNINGS, ACCEPT_RESET }

    /**
     * Data-class equality means the candidate count advances only when innings, balls, score and
     * wickets are all identical. The label shows balls as overs, so 45 balls reads "7.3".
     */
    data class Key(val innings: Int, val balls: Int, val score: Int, val wickets: Int) {
        fun label() = "inn$innings ${balls / 6}.${balls % 6} $score/$wickets"
    }

    /** Diagnostic log sink. */
    var log: ((String) -> Unit)? = null

    /** Last committed score. Null before the first commit / after reset. */
    var displayed: ScoreState? = null
        private set

    /** Source of the last committed score. */
    var lastSource: String = ""
        private set

    private var displayedKey: Key? = null
    private var matchId: String? = null
    /**
     * Tracks the regressed key seen on consecutive decide calls; any accepting decision clears
     * both fields.
     */
    private var candidateKey: Key? = null
    private var candidateCount = 0

    private fun keyOf(s: ScoreState): Key = Key(s.innings, s.balls, s.score, s.wickets)

    private fun isRegression(d: Key, n: Key): Boolean {
        // A lower innings is a regression and a higher one is not. Within an innings, any single
        // figure going down counts, e.g. 45/2 to 44/3 regresses on score even though wickets rose.
        if (n.innings != d.innings) return n.innings < d.innings
        return n.balls < d.balls || n.score < d.score || n.wickets < d.wickets
    }

    private fun isSmallCorrection(d: Key, n: Key): Boolean {
        // An earlier innings is never a small correction, so it stays held for as long as it
        // arrives.
        if (n.innings != d.innings) return false
        val ballDelta = d.balls - n.balls
        val scoreDelta = d.score - n.score
        val wicketDelta = d.wickets - n.wickets
        return ballDelta in 0..6 && scoreDelta in 0..12 && wicketDelta in 0..1
    }

    /** Decide for the incoming (innings, balls, score, wickets) from [source]. */
    fun decide(matchId: String, innings: Int, balls: Int, score: Int, wickets: Int, source: String): Decision {
        val n = Key(innings, balls, score, wickets)
        // A new match id wipes all state and accepts the score. displayedKey stays null until
        // commit runs.
        if (this.matchId != matchId) {
            this.matchId = matchId; displayed = null; displayedKey = null
            candidateKey = null; candidateCount = 0
            return Decision.ACCEPT_RESET
        }
        // Because decide never sets displayedKey, every call after a reset returns ACCEPT until a
        // commit happens.
        val d = displayedKey ?: return Decision.ACCEPT
        if (n.innings > d.innings) {
            candidateKey = null; candidateCount = 0
            return Decision.ACCEPT_INNINGS
        }
        if (!isRegression(d, n)) {
            candidateKey = null; candidateCount = 0
            return Decision.ACCEPT
        }
        // Count consecutive polls carrying the same regressed snapshot.
        if (candidateKey == n) {
            candidateCount++
        } else {
            candidateKey = n
            candidateCount = 1
        }
        // Example: displayed 30 balls 45/2 and incoming 28 balls 40/2 on three polls give deltas
        // 2, 5 and 0, so the correction is accepted. An incoming score 20 balls back is held on
        // every poll.
        if (candidateCount >= 3 && isSmallCorrection(d, n)) {
            log?.invoke("SCORE-CORRECTION accepted after $candidateCount polls: ${d.label()} -> ${n.label()} source=$source")
            candidateKey = null; candidateCount = 0
            return Decision.ACCEPT_CORRECTION
        }
        log?.invoke("SCORE-REGRESSION held: displayed=${d.label()} incoming=${n.label()} source=$source candidate=$candidateCount/3")
        return Decision.HOLD
    }

    /**
     * Records [state] as displayed. A chip row shorter than the displayed one for the same over
     * is not adopted: the displayed chips are kept on the committed score.
     */
    fun commit(state: ScoreState, source: String): ScoreState {
        val d = displayed
        // Chips are kept only when both states are loaded, share an innings, map to the same over
        // per EventMath.chipsOver, and the incoming row is shorter.
        val adopt = if (d != null && d.loaded && state.loaded && d.innings == state.innings &&
            EventMath.chipsOver(d.balls, d.thisOver) == EventMath.chipsOver(state.balls, state.thisOver) &&
            state.thisOver.size < d.thisOver.size) {
            // The over is logged one-based, so 13 balls logs over 3.
            log?.invoke("SCORE-REGRESSION chips held: over ${state.balls / 6 + 1} incoming=${state.thisOver} kept=${d.thisOver} source=$source")
            state.copy(thisOver = d.thisOver)
        } else {
            state
        }
        displayed = adopt
        // The key comes from the adopted state, so later decisions compare against what is
        // actually shown.
        displayedKey = keyOf(adopt)
        lastSource = source
        return adopt
    }

    /** The displayed score, or [fallback] when nothing is displayed yet. */
    fun heldOr(fallback: ScoreState): ScoreState = displayed ?: fallback

    /**
     * Clearing matchId makes the next decide return ACCEPT_RESET.
     */
    fun reset() {
        displayed = null
        displayedKey = null
        matchId = null
        candidateKey = null
        candidateCount = 0
        lastSource = ""
    }
}

/*
 * Turns a stream of score snapshots into at most one card event per call: a milestone when the
 * ball count crosses 18, 30 or 42 within an innings, or END when the innings first becomes all-out
 * or reaches its over limit. Keys in fired stop any event repeating within an innings, and reset
 * clears all state.
 */
package `in`.fenteria.app

/**
 * EVENT DETECT (per team, per innings)
 *
 * Event 1 — MILESTONE: team ka total ek over boundary par cross kare (over 3, 5, 7).
 *   → milestone emit, har innings mein ek hi baar.
 *
 * Event 2 — END: innings poori hone par (all-out ya max overs khatam) →
 *   "full team card" event, har innings mein ek hi baar.
 */
class TeamCardDetector {

    private var innings = -1
    private val fired = mutableSetOf<String>()
    private var prevBalls = -1
    private var prevEnded = false

    /** @return event kind string = "3"/"5"/"7" (milestone) ya "END", warna null. */
    fun onScore(s: ScoreState): String? {
        if (!s.loaded) return null
        // A new innings number clears prevBalls, so the first snapshot of that innings only primes
        // state and fires nothing.
        if (s.innings != innings) {
            innings = s.innings
            prevBalls = -1
            prevEnded = false
        }
        // Innings end: 10 wickets, ya max overs (agar set hain) ki saari balls ho gayi.
        val maxBalls = s.maxOvers * 6
        // With maxOvers at 0, maxBalls is 0, so only 10 wickets can end the innings.
        val ended = s.wickets >= 10 ||
            (maxBalls > 0 && s.balls >= maxBalls)
        // prevBalls == -1 = pehli data of this innings: existing state aave to bhi ended-frame aa sakta hai
        // (stale/partial last innings) — skip, real transition hi maanenge.
        var kind: String? = null
        if (prevBalls >= 0) {
            // Milestone: over boundary cross hone pe, har innings mein ek baar.
            for (m in MILESTONES) {
                // Example: prevBalls 17 and balls 19 crosses 3 overs (18 balls). If one jump
                // crosses several boundaries, all of them are marked fired but kind keeps only the
                // last.
                if (prevBalls < m * 6 && s.balls >= m * 6) {
                    val key = "${s.innings}|$m"
                    if (key !in fired) { fired += key; kind = m.toString() }
                }
            }
            // END: innings end par
            if (ended && !prevEnded) {
                val key = "${s.innings}|END"
                // END overwrites any milestone set in the same call.
                if (key !in fired) { fired += key; kind = "END" }
            }
        }
        prevBalls = s.balls
        prevEnded = ended
        return kind
    }

    fun reset() {
        innings = -1
        prevBalls = -1
        prevEnded = false
        fired.clear()
    }

    companion object {
        val MILESTONES = listOf(3, 5, 7)
    }
}

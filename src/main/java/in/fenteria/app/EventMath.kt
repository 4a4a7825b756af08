/*
 * Turns two successive scoreboard snapshots into ball events (fours, sixes, wickets, run-outs,
 * no-balls, free hits), each with a dedup key and a ball ordinal. The caller builds a Prev from
 * each ScoreState with prevOf and passes it, with the next ScoreState, to ballEvents or events.
 * The stored chips, free-hit flag and run-out count carry state between snapshots. chipsOver,
 * chipRuns and isWicketChip read the current over's chips for the detection.
 */
package `in`.fenteria.app

/**
 * Pure ball-by-ball event logic: counters, inference and detection.
 * No Android/Compose/IO imports, so it is a leaf with no upward deps.
 */
object EventMath {

    /** A detected ball event. kind ∈ {FOUR, SIX, WICKET, RUNOUT, NOBALL, FREEHIT}. */
    data class BallEvent(val kind: String, val key: String, val ballOrdinal: Int)

    /** Snapshot of the previous score, used to detect new events. */
    data class Prev(
        val innings: Int = -1,
        val score: Int = -1,
        val wickets: Int = -1,
        val balls: Int = -1,
        val chips: List<String> = emptyList(),
        val freeHitPending: Boolean = false,
        val runOuts: Int = 0
    )

    /** Number of batters in the team rows who are out and whose dismissal mentions "run out". */
    fun runOutCount(s: ScoreState): Int =
        s.teamRows.count { it.status == "OUT" && it.dismissal.contains("run out", ignoreCase = true) }

    /** Completed overs on the scoreboard. When the ball count is a multiple of six but the over's
     *  chips are still shown, that over is not yet counted as closed. */
    fun chipsOver(balls: Int, chips: List<String>): Int =
        if (balls > 0 && balls % 6 == 0 && chips.isNotEmpty()) balls / 6 - 1 else balls / 6

    /** Runs a chip represents (a wicket chip may carry runs, e.g. "1W"); wides and no-balls count one. */
    fun chipRuns(c: String): Int = when {
        c == "WD" || c == "NB" -> 1
        // "1W" gives 1; a bare "W" has no numeric part, so it gives 0.
        c.endsWith("W") -> c.dropLast(1).toIntOrNull() ?: 0
        else -> c.toIntOrNull() ?: 0
    }

    /**
     * Any chip ending in W counts, including "1W"; "WD" ends in D, so a wide is never a wicket.
     */
    fun isWicketChip(c: String): Boolean = c == "W" || c.endsWith("W")

    /** Kinds of the new ball events since [prev]. */
    fun events(prev: Prev, s: ScoreState): List<String> = ballEvents(prev, s).map { it.kind }

    /**
     * Detect the NEW ball events since [prev], enumerated per chip so several identical balls in
     * one over (e.g. "4 4 4 4 4 4") each get their own call. Ordinals derive from overs/balls; an
     * innings change yields nothing here.
     */
    fun ballEvents(prev: Prev, s: ScoreState): List<BallEvent> {
        // No events while not loaded, against the default Prev (balls -1), or across an innings
        // change.
        if (!s.loaded || prev.balls < 0 || prev.innings != s.innings) return emptyList()
        // If balls, score and wickets are unchanged, nothing is reported even if the chips
        // changed.
        if (s.balls == prev.balls && s.score == prev.score && s.wickets == prev.wickets) return emptyList()

        val out = ArrayList<BallEvent>()
        val scoreDelta = s.score - prev.score
        val wktDelta = s.wickets - prev.wickets
        // Example: 12 balls with chips still shown gives over 1, and so does 11 balls, so such
        // snapshots count as the same over.
        val over = chipsOver(s.balls, s.thisOver)
        val prevOver = chipsOver(prev.balls, prev.chips)

        // Locate the newly appended chips. A same-over extension appends after prev.chips.size;
        // otherwise the chips are taken from the start of the array.
        val sameOver = prevOver == over
        // A prefix match needs the old chips to be exactly the first entries of the new list.
        val prefix = sameOver && s.thisOver.size >= prev.chips.size &&
            s.thisOver.subList(0, prev.chips.size) == prev.chips
        val (newChips, startIdx) = when {
            prefix -> s.thisOver.drop(prev.chips.size) to prev.chips.size
            // Same over but the array is not an extension of the previous one: treat every chip as new.
            sameOver -> s.thisOver to 0
            // Overs differ, but the ball count is a multiple of six and more chips are shown than
            // before: only the chips past the old count are new.
            s.balls % 6 == 0 && s.thisOver.size > prev.chips.size -> s.thisOver.drop(prev.chips.size) to prev.chips.size
            else -> s.thisOver to 0
        }

        // New run-outs since the previous snapshot; each wicket consumes one before plain wickets.
        var runOutLeft = maxOf(runOutCount(s) - prev.runOuts, 0)
        // Each call uses up one new run-out first. Example: two new run-outs and three wickets
        // give RUNOUT, RUNOUT, WICKET.
        fun wicketKind(): String = if (runOutLeft > 0) { runOutLeft--; "RUNOUT" } else "WICKET"

        // Score/wicket growth not explained by the new chips, attributed to the end of the previous over.
        if (!sameOver && !prefix && (s.balls % 6 != 0 || s.thisOver.isEmpty())) {
            // Example: score up 5 and the new chips are ["1"], so the tail is 4 and a FOUR is
            // reported for the previous over.
            val tail = scoreDelta - newChips.sumOf { chipRuns(it) }
            val tailWicket = wktDelta > newChips.count { isWicketChip(it) }
            // The last ball of the previous over: prevOver 3 gives ordinal 24.
            val tailOrdinal = (prevOver + 1) * 6
            if (tail == 4 && !tailWicket) out.add(BallEvent("FOUR", "i${s.innings}-o$prevOver-tail-FOUR", tailOrdinal))
            else if (tail == 6 && !tailWicket) out.add(BallEvent("SIX", "i${s.innings}-o$prevOver-tail-SIX", tailOrdinal))
            if (tailWicket) out.add(BallEvent(wicketKind(), "i${s.innings}-o$prevOver-tail-WICKET", tailOrdinal))
        }

        var fhPending = prev.freeHitPending
        // Counts legal balls among the chips before the first new one; wides and no-balls are
        // excluded.
        var legalBefore = s.thisOver.take(startIdx).count { it != "WD" && it != "NB" }
        newChips.forEachIndexed { i, c ->
            val p = startIdx + i
            // Example: over 2 with two legal balls before, a "4" gets 2*6+2+1 = 15. A wide there
            // gets 14 and does not advance the count.
            val ordinal = over * 6 + legalBefore + if (c != "WD" && c != "NB") 1 else 0
            // The free hit goes to the first non-wide chip after a no-ball. A second no-ball is
            // itself reported as the free hit and then sets a new one.
            if (fhPending && c != "WD") {
                out.add(BallEvent("FREEHIT", "i${s.innings}-o$over-c$p-FREEHIT", ordinal)); fhPending = false
            }
            if (c == "NB") { fhPending = true; out.add(BallEvent("NOBALL", "i${s.innings}-o$over-c$p-NOBALL", ordinal)) }
            when {
                isWicketChip(c) -> out.add(BallEvent(wicketKind(), "i${s.innings}-o$over-c$p-WICKET", ordinal))
                c == "4" -> out.add(BallEvent("FOUR", "i${s.innings}-o$over-c$p-FOUR", ordinal))
                c == "6" -> out.add(BallEvent("SIX", "i${s.innings}-o$over-c$p-SIX", ordinal))
            }
            if (c != "WD" && c != "NB") legalBefore++
        }

        // A wicket shown only in the total, with no wicket event emitted yet.
        val wicketChips = newChips.count { isWicketChip(it) }
        // Fallback keyed by the total ball count, used only when no WICKET or RUNOUT was emitted,
        // including from the tail check.
        if (wktDelta > wicketChips && out.none { it.kind == "WICKET" || it.kind == "RUNOUT" }) {
            out.add(BallEvent(wicketKind(), "i${s.innings}-b${s.balls}-WICKET", s.balls))
        }
        return out
    }

    /** Free-hit pending after applying [chips] to [startPending]. */
    fun freeHitPendingAfter(startPending: Boolean, chips: List<String>): Boolean {
        var f = startPending
        // Example: ["NB","WD","1"] from false becomes true at NB, stays true through the wide, and
        // is cleared by "1".
        chips.forEach { c ->
            if (f && c != "WD") f = false
            // A wide does not consume a pending free hit; a no-ball sets one.
            if (c == "NB") f = true
        }
        return f
    }

    /**
     * Base snapshot from previous state + current state. Within the same over the free-hit flag is
     * recomputed from the over's chips alone; otherwise the previous pending flag carries into them.
     */
    fun prevOf(prev: Prev, s: ScoreState): Prev {
        val sameOverNow = prev.balls >= 0 && prev.innings == s.innings &&
            chipsOver(prev.balls, prev.chips) == chipsOver(s.balls, s.thisOver)
        // In the same over the flag comes only from that over's chips, starting from false. After
        // an over change, the previous flag is applied before the new chips.
        val fhPending = if (sameOverNow) freeHitPendingAfter(false, s.thisOver)
        else freeHitPendingAfter(prev.freeHitPending, s.thisOver)
        // Stores the run-out total so that the next ballEvents counts only new run-outs.
        return Prev(s.innings, s.score, s.wickets, s.balls, s.thisOver, fhPending, runOutCount(s))
    }

    /**
     * The default Prev has balls -1, so ballEvents against it returns nothing. This call only sets
     * the first baseline.
     */
    fun prevOf(s: ScoreState): Prev = prevOf(Prev(), s)
}

/*
 * Turns a stream of score snapshots into batter and bowler card events, keeping all state between
 * calls, so each snapshot must be passed to onScore in order. Players are reduced to one canonical
 * key by keyOf. Every fired card is recorded under a key that includes the innings, so repeats are
 * suppressed even across innings changes. A new innings number clears the per-innings tracking but
 * keeps the fired sets and aliases, while reset clears everything.
 */
package `in`.fenteria.app

import java.util.LinkedHashMap
import java.util.LinkedHashSet

/**
 * Detects card-worthy moments from [ScoreState] snapshots. Knows nothing about
 * Android - call [onScore] on every snapshot and apply the returned events.
 *
 * - A **batsman** card fires (once per player this innings) for the batters
 *   present while no wicket has fallen, and for each new batter after a wicket
 *   (counted from the rise in the wickets total).
 * - A **bowler** card fires at the start of each over, and when the bowler
 *   changes in the middle of an over.
 */
class PlayerCardDetector {
    // batter cards still owed for wickets that have fallen
    private var pendingBatsmanCards = 0
    private var seeded = false
    /**
     * Innings number of the last loaded snapshot; -1 forces the reset branch on the first call.
     */
    private var innings = -1
    private var prevBowlerKey = ""
    /**
     * Ball count of the previous snapshot in this innings; -1 means none yet, which makes the
     * first snapshot count as an over start.
     */
    private var prevBalls = -1
    /**
     * Canonical key of the bowler credited with the current over; empty until one is seen.
     */
    private var overBowlerKey = ""
    private var pendingOverStart = -1            // over index awaiting the new bowler
    /**
     * Entries are "innings|key", one per batter intro already emitted.
     */
    private val firedBatsmen = LinkedHashSet<String>()
    /**
     * Entries are "innings|over|key", so the same bowler can be carded again in a later over.
     */
    private val firedBowlers = LinkedHashSet<String>()
    /**
     * Entries are "innings|over", allowing at most one over-start card per over.
     */
    private val overStartFired = LinkedHashSet<String>()

    // identity resolution — a player can show up with and without a playerId.
    // aliasById maps playerId → canonical key; aliasByName maps trimmed
    // uppercase name → canonical key.
    private val aliasById = LinkedHashMap<Long, String>()
    private val aliasByName = LinkedHashMap<String, String>()

    // batters already seen this innings, and the wickets total of the previous snapshot
    private val seenBatsmen = LinkedHashSet<String>()
    private var prevWickets = -1

    /**
     * Returns one stable key per player however they appear. Example: a bowler first seen without
     * an id as "Bowler A" gets "nm:BOWLER A"; a later row with id 9 and the same name finds that
     * name alias, so id 9 is bound to "nm:BOWLER A" too. Once an id or name is bound it keeps its
     * first key.
     */
    private fun keyOf(playerId: Long, name: String): String {
        val nm = name.trim().uppercase()
        // Ids of zero or below count as missing, so only the name identifies the player.
        if (playerId > 0) {
            val canon = aliasById[playerId] ?: aliasByName[nm] ?: "id:$playerId"
            aliasById[playerId] = canon
            if (nm.isNotEmpty()) aliasByName[nm] = canon
            return canon
        }
        val canon = aliasByName[nm] ?: "nm:$nm"
        if (nm.isNotEmpty()) aliasByName[nm] = canon
        return canon
    }

    /** Process one snapshot; returns the cards to enqueue. */
    fun onScore(s: ScoreState): List<CardEvent> {
        // Snapshots that are not loaded change no state and produce no cards.
        if (!s.loaded) return emptyList()
        val out = ArrayList<CardEvent>()
        // New innings: per-innings tracking is cleared, but the fired sets keep their entries
        // because those keys carry the innings number.
        if (s.innings != innings) {
            innings = s.innings; prevBowlerKey = ""; prevBalls = -1
            overBowlerKey = ""; pendingOverStart = -1
            // reset out-tracking for the new innings
            seenBatsmen.clear()
            prevWickets = -1
            pendingBatsmanCards = 0
            seeded = false
        }
        // Zero-based over index, e.g. 14 balls gives over 2.
        val over = s.balls / 6

        // every wicket that fell since the last snapshot owes one batter card
        if (prevWickets >= 0 && s.wickets > prevWickets) {
            pendingBatsmanCards += s.wickets - prevWickets
        }
        prevWickets = s.wickets

        // Build the set of on-crease batsmen that we should card for.
        val onCrease = s.batsmen.filter { it.name.isNotBlank() && !it.isOut }
        // Candidates are the live batsman entries first, then scorecard rows marked NOT_OUT whose
        // name matches none of them case-insensitively.
        val candidates = ArrayList(onCrease)
        // also consider all team rows currently NOT_OUT
        for (r in s.teamRows) {
            if (r.status != "NOT_OUT" || r.name.isBlank()) continue
            if (candidates.none { p -> p.name.equals(r.name, ignoreCase = true) }) {
                candidates += Batsman(r.name, r.runs, r.balls, false, 0, r.fours, r.sixes)
            }
        }

        // ── INTRO CARD per batter — newly-seen batter at the start or after a wicket ──
        for (b in candidates) {
            val k = keyOf(b.playerId, b.name)
            // A batter is marked seen even when no card fires, so one who first appears while no
            // card is owed is never carded later this innings.
            if (k !in seenBatsmen) {
                seenBatsmen += k
                val introKey = "${s.innings}|${k}"
                // Cards fire freely before the first wicket; after that each card uses up one owed
                // by the wicket count.
                if (introKey !in firedBatsmen &&
                    (s.wickets == 0 || pendingBatsmanCards > 0)) {
                    firedBatsmen += introKey
                    if (pendingBatsmanCards > 0) pendingBatsmanCards--
                    out += CardEvent(CardKind.BATSMAN, b, null, s.battingTeam, s.innings, over)
                }
            }
        }

        // a brand-new over starts when the ball count crosses a multiple of 6.
        val crossedOver = prevBalls >= 0 && over > prevBalls / 6
        // covers the very first snapshot of the innings too
        val newOverThisSnapshot = crossedOver || prevBalls < 0
        if (newOverThisSnapshot) pendingOverStart = over

        // ── bowler card on over start ─────────────────────────────────────────
        val bw = s.bowler
        if (bw != null && bw.name.isNotBlank()) {
            val k = keyOf(bw.playerId, bw.name)
            // The bowling side is whichever listed team is not batting, or empty when the batting
            // team matches neither.
            val bowlTeam = when (s.battingTeam) {
                s.team1 -> s.team2
                s.team2 -> s.team1
                else -> ""
            }
            // first bowler seen at this over's start: fire immediately.
            if (pendingOverStart == over && k != overBowlerKey) {
                val startKey = "${s.innings}|${over}"
                // At most one over-start card per innings and over.
                if (startKey !in overStartFired) {
                    overStartFired += startKey
                    fireBowler(s, k, out, bw, bowlTeam, over)
                }
                overBowlerKey = k
                pendingOverStart = -1
            }
            // bowler changed in the middle of the over
            else if (pendingOverStart != over) {
                // A mid-over change needs a bowler already credited for this over and a new bowler
                // whose own ball count is not a whole number of overs, e.g. 9 balls gives 9 % 6 =
                // 3.
                if (k != overBowlerKey && overBowlerKey.isNotEmpty()
                    && bw.balls % 6 > 0) {
                    fireBowler(s, k, out, bw, bowlTeam, over)
                    overBowlerKey = k
                } else if (overBowlerKey.isEmpty()) {
                    overBowlerKey = k
                }
            }
            prevBowlerKey = k
        }
        // Stored after both checks so the next call compares against this snapshot's ball count.
        prevBalls = s.balls
        return out
    }

    private fun fireBowler(state: ScoreState, k: String, out: MutableList<CardEvent>,
                           bw: Bowler, bowlTeam: String, overIdx: Int) {
        // Keyed by innings, over and bowler, so repeated calls for the same bowler in one over add
        // nothing.
        val bowlKey = "${state.innings}|${overIdx}|${k}"
        if (bowlKey !in firedBowlers) {
            firedBowlers += bowlKey
            out += CardEvent(CardKind.BOWLER, null, bw, bowlTeam, state.innings, overIdx)
        }
    }

    /**
     * Clears all tracking, including aliases and fired sets, so the next snapshot is treated as a
     * fresh start.
     */
    fun reset() {
        innings = -1; prevBowlerKey = ""; prevBalls = -1; overBowlerKey = ""; pendingOverStart = -1
        seenBatsmen.clear(); prevWickets = -1
        pendingBatsmanCards = 0; seeded = false
        firedBatsmen.clear(); firedBowlers.clear(); overStartFired.clear()
        aliasById.clear(); aliasByName.clear()
    }
}

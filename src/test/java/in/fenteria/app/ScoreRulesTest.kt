/*
 * Plain-JVM rules behind the displayed score and its events (jobs 5, 6, 7 and the pack timing of
 * job 4): ScoreGuard, StripBatsmenTracker, EventMath and PackAnimMath against the baked assets.
 */
package `in`.fenteria.app

import `in`.fenteria.app.ScoreGuard.Decision.ACCEPT
import `in`.fenteria.app.ScoreGuard.Decision.ACCEPT_CORRECTION
import `in`.fenteria.app.ScoreGuard.Decision.ACCEPT_INNINGS
import `in`.fenteria.app.ScoreGuard.Decision.ACCEPT_RESET
import `in`.fenteria.app.ScoreGuard.Decision.HOLD
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.File

class ScoreRulesTest {
  private fun st(balls: Int, score: Int, wk: Int = 2, inn: Int = 1, chips: List<String> = emptyList(),
                 rows: List<TeamBatRow> = emptyList()) =
    ScoreState(balls = balls, score = score, wickets = wk, innings = inn, thisOver = chips, teamRows = rows, loaded = true)

  @Test fun guardHoldsRegressionsUntilASmallOneRepeats() {
    val g = ScoreGuard()
    // decide only returns a Decision; the shown state moves only where the test calls commit, so
    // later steps compare against the last committed state.
    fun d(s: ScoreState, m: String = "m1") = g.decide(m, s.innings, s.balls, s.score, s.wickets, "poll")
    val shown = st(30, 45)
    // A fresh guard answers ACCEPT_RESET to its first snapshot, and committing 30 balls for 45
    // makes that the baseline.
    assertEquals(ACCEPT_RESET, d(shown)); g.commit(shown, "poll")
    // The accepted step to 31 for 46 is never committed, so the baseline stays at 30 for 45.
    assertEquals(ACCEPT, d(st(31, 46)))
    val back = st(28, 40)
    // A small regression (2 balls and 5 runs back) is held twice and accepted as a correction on
    // its third sighting in a row.
    assertEquals(listOf(HOLD, HOLD, ACCEPT_CORRECTION), List(3) { d(back) })
    // The 29-ball snapshot breaks the run, so neither repeat of 28 for 40 reaches three in a row.
    assertEquals(listOf(HOLD, HOLD, HOLD), listOf(d(back), d(st(29, 41)), d(back)))   // not consecutive
    // Twenty balls and 33 runs behind is held however often it repeats.
    assertEquals(List(4) { HOLD }, List(4) { d(st(10, 12)) })                        // too far back
    // A new innings is accepted at once even though score, balls and wickets all drop to zero.
    assertEquals(ACCEPT_INNINGS, d(st(0, 0, 0, inn = 2)))
    g.commit(st(0, 0, 0, inn = 2), "poll")
    // Once innings 2 is committed, the innings-1 state counts as a regression and stays held.
    assertEquals(List(3) { HOLD }, List(3) { d(shown) })
    // A different match id resets the guard and clears what is displayed.
    assertEquals(ACCEPT_RESET, d(shown, "m2")); assertNull(g.displayed)
    assertEquals(ACCEPT, d(st(1, 1), "m2"))
    // A shorter chip row for the same over keeps the shown chips; a new over takes its own.
    g.commit(st(9, 14, chips = listOf("1", "4", "W")), "poll")
    assertEquals(listOf("1", "4", "W"), g.commit(st(9, 14, chips = listOf("1", "4")), "other").thisOver)
    g.commit(st(12, 20, chips = listOf("1", "4", "W", "0", "0", "6")), "poll")
    // At 12 balls, after six committed chips, an empty row replaces them rather than being kept as
    // the shorter row at 9 balls was.
    assertEquals(emptyList<String>(), g.commit(st(12, 20), "poll").thisOver)
  }

  @Test fun trackerKeepsTheStrikerThroughRunsOversAndWickets() {
    val t = StripBatsmenTracker()
    val (a, b, c, d) = listOf("A", "B", "C", "D").map { Batsman(it) }
    // Joins the returned batsmen as names, with a star on the striker, who comes first in every
    // expected string.
    fun up(crease: List<Batsman>, score: Int, wk: Int, balls: Int, out: Batsman? = null, explicit: String? = null,
           wides: Int = 0, inn: Int = 1) =
      t.update(crease, out, score, wk, balls, inn, explicit, wides).joinToString(" ") { it.name + if (it.striker) "*" else "" }
    assertEquals("A* B", up(listOf(a, b), 0, 0, 0))
    // One run off one ball is odd, so the pair swap ends.
    assertEquals("B* A", up(listOf(a, b), 1, 0, 1))            // a single: they crossed
    assertEquals("B* A", up(listOf(a, b), 5, 0, 2))            // a four
    assertEquals("B* A", up(listOf(a, b), 6, 0, 2, wides = 1)) // a wide
    // Three dot balls leave the striker alone.
    assertEquals("B* A", up(listOf(a, b), 6, 0, 5))
    // Ball 6 ends the over: the single's swap and the end-of-over swap cancel, so B still faces.
    assertEquals("B* A", up(listOf(a, b), 7, 0, 6))            // single off the last ball keeps strike
    assertEquals("C* A", up(listOf(a, c), 7, 1, 7, out = b))   // striker out: the new man faces
    assertEquals("C* D", up(listOf(c, d), 7, 2, 8, out = a))   // non-striker run out
    assertEquals("D* C", up(listOf(c, d), 7, 2, 9, explicit = "D"))
    // Z is not at the crease and is ignored; the single off ball 10 swaps D to the other end.
    assertEquals("C* D", up(listOf(c, d), 8, 2, 10, explicit = "Z"))
    // Innings 2 starts afresh: the first listed batsman takes strike.
    assertEquals("D* C", up(listOf(d, c), 0, 0, 0, inn = 2))
  }

  @Test fun ballEventsFollowEachNewChip() {
    var prev = EventMath.prevOf(st(6, 10, 0))
    // Each step reports events against the running Prev, then folds the new state into it.
    fun step(n: ScoreState) = EventMath.ballEvents(prev, n).also { prev = EventMath.prevOf(prev, n) }
    fun kinds(n: ScoreState) = step(n).map { "${it.kind}@${it.ballOrdinal}" }
    // A blank Prev has no baseline, so even a new four yields nothing.
    assertEquals(emptyList<String>(), EventMath.events(EventMath.Prev(), st(7, 14, 0, chips = listOf("4"))))
    val over = mutableListOf("4")
    assertEquals(listOf("FOUR@7"), kinds(st(7, 14, 0, chips = over.toList())))
    // A no-ball adds no legal ball, so it keeps ordinal 7.
    over += "NB"; assertEquals(listOf("NOBALL@7"), kinds(st(7, 15, 0, chips = over.toList())))
    over += "6"; assertEquals(listOf("FREEHIT@8", "SIX@8"), kinds(st(8, 21, 0, chips = over.toList())))
    over += "NB"; assertEquals(listOf("NOBALL@8"), kinds(st(8, 22, 0, chips = over.toList())))
    // The wide after a no-ball raises nothing and does not use up the free hit, which lands on
    // ball 9.
    over += "WD"; assertEquals(emptyList<String>(), kinds(st(8, 23, 0, chips = over.toList())))
    over += "1"; assertEquals(listOf("FREEHIT@9"), kinds(st(9, 24, 0, chips = over.toList())))
    val runOut = listOf(TeamBatRow("A", dismissal = "run out (Pal)", status = "OUT"))
    over += "1W"; assertEquals(listOf("RUNOUT@10"), kinds(st(10, 25, 1, chips = over.toList(), rows = runOut)))
    over += "W"; assertEquals(listOf("WICKET@11"), kinds(st(11, 25, 2, chips = over.toList(), rows = runOut)))
    // The last ball of the over (a four) was never seen: it is told from the score.
    assertEquals(listOf("FOUR@12"), kinds(st(13, 30, 2, chips = listOf("1"), rows = runOut)))
    assertEquals(listOf("WICKET@14"), kinds(st(14, 30, 3, chips = listOf("1", "0"), rows = runOut)))
    val fours = step(st(16, 38, 3, chips = listOf("1", "0", "4", "4"), rows = runOut))
    // Two fours in one snapshot get their own ordinals and distinct keys.
    assertEquals(listOf(15, 16), fours.map { it.ballOrdinal }); assertEquals(2, fours.map { it.key }.toSet().size)
    // A chip from a new innings raises no event against the innings-1 Prev.
    assertEquals(emptyList<String>(), kinds(st(1, 4, 0, inn = 2, chips = listOf("4"))))
  }

  @Test fun packTimingMatchesTheBakedFrames() {
    for (kind in PackAnimMath.OWN_KINDS + PackAnimMath.KINDS + listOf("INTRO", "INTROBG", "OUTRO"))
      for (style in listOf("CLASSIC", "GOLD")) PackAnimMath.dirFor(kind, style)?.let {
        // Each frame count must equal the number of baked files in that kind's asset directory.
        assertEquals("$kind $style", PackAnimMath.framesFor(kind, style), File("src/main/assets/$it").list()!!.size)
        assertEquals(true, File("src/main/assets/$it/" + PackAnimMath.frameName(0)).isFile)
      }
    // A classic run-out reuses the wicket frames; the unknown style x got the gold run-out
    // directory.
    assertEquals(listOf(null, "anim/wicket", "anim/gold-runout"),
      listOf(PackAnimMath.dirFor("NOBALL", "CLASSIC"), PackAnimMath.dirFor("RUNOUT", "CLASSIC"), PackAnimMath.dirFor("RUNOUT", "x")))
    assertEquals(listOf("RUNOUT", "HATTRICK", null), listOf("RUN OUT!", "HAT-TRICK!", "FOUR").map { PackAnimMath.kindForText(it) })
    // The numbers fit 30 frames a second: 2333 ms is frame 69.99, floored to 69, while 2334 ms
    // reaches frame 70, past a 70-frame pack, so -1.
    assertEquals(listOf(0, 0, 69, -1, 89), listOf(-5L, 0L, 2333L, 2334L, 2999L).map { PackAnimMath.frameIndex(it, if (it < 2999) 70 else 90) })
    // The window is ten frames from a start clamped at 0 and is cut off at the last frame.
    assertEquals(listOf(0..9, 85..89), listOf(PackAnimMath.decodeWindow(-3, 90), PackAnimMath.decodeWindow(85, 90)))
    // Each frame is presented once: 10 ms repeats frame 0, 2334 ms is past the end, and the late
    // 10 ms adds nothing.
    assertEquals(listOf(0, 1, 69), PackAnimMath.presentedFrames(listOf(0L, 10L, 40L, 2333L, 2334L, 10L)))
  }
}

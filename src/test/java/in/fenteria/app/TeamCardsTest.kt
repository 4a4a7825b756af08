/*
 * Team scorecard cards (job 10) through TeamCardEngine and a real CardDisplay, the detector and
 * data rules under them, and the innings-break poster (job 11). Robolectric's clock stands still,
 * so the card waits move it on.
 */
package `in`.fenteria.app

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Each test gets a fresh instance, so `shown` starts empty.
 */
@RunWith(RobolectricTestRunner::class)
class TeamCardsTest {
  private val ctx = RuntimeEnvironment.getApplication()
  /**
   * Collects the (bitmap, duration ms, flag) passed to CardDisplay's first callback. The list is
   * locked because that callback may run off the test thread.
   */
  private val shown = mutableListOf<Triple<Bitmap, Long, Boolean>>()
  /**
   * Carl Dias has only a name, so he is listed as yet to bat. Sam Roy is out with a dismissal
   * text; the other two are not out.
   */
  private val rows = listOf(TeamBatRow("Arjun Mehta", 42, 30, status = "NOT_OUT", fours = 4),
    TeamBatRow("Sam Roy", 20, 15, "c Pal b Shah", "OUT"), TeamBatRow("Dev Rao", 11, 9, status = "NOT_OUT"),
    TeamBatRow("Carl Dias"))
  private val s = ScoreState("Rockets", "Rangers", "Rockets", 30, 1, 17, maxOvers = 8, loaded = true,
    teamRows = rows, teamBowlRows = listOf(TeamBowlRow("Kiran Shah", 17, 0, 24, 1)), tournament = "Premier League")

  /**
   * Each pass moves Robolectric's frozen clock on 1 s so scheduled card waits elapse, and sleeps
   * 20 ms of real time. It fails after 20 s of wall time and returns a copy of the list.
   */
  private fun cards(n: Int): List<Triple<Bitmap, Long, Boolean>> {
    val end = System.currentTimeMillis() + 20_000
    while (synchronized(shown) { shown.size } < n) {
      assertTrue("card ${synchronized(shown) { shown.size } + 1} of $n not shown", System.currentTimeMillis() < end)
      ShadowSystemClock.advanceBy(Duration.ofMillis(1000)); Thread.sleep(20)
    }
    return synchronized(shown) { shown.toList() }
  }

  @Test fun teamCardsShowAfterOversAndAtInningsEnd() {
    val e = TeamCardEngine(CardDisplay({ b, d, w -> synchronized(shown) { shown += Triple(b, d, w) } }, {}), {})
    e.initRenderers(ctx)
    val premium = PremiumTeamCardRenderer(ctx)
    // Going from 17 to 18 balls crosses the three-over mark. The card must match, pixel for pixel,
    // the premium render of mark-3 data.
    e.onScore(s, true)
    val s3 = s.copy(balls = 18, score = 31)
    e.onScore(s3, true)
    val c3 = cards(1)[0]
    assertEquals(Triple(1613, 8000L, true), Triple(c3.first.width, c3.second, c3.third))
    assertTrue(c3.first.sameAs(premium.render(buildTeamScorecardData(s3, false, 3)!!)))
    // Video off: no detection, so the five-over mark is carded once video is back.
    e.onScore(s.copy(balls = 30), false)
    val s5 = s.copy(balls = 31, score = 50)
    e.onScore(s5, true)
    assertTrue(cards(2)[1].first.sameAs(premium.render(buildTeamScorecardData(s5, false, 5)!!)))
    // Seven overs and the last ball in one jump: the full card only.
    val end = s.copy(balls = 48, score = 80, wickets = 4)
    e.onScore(end, true)
    val full = cards(3)[2]
    assertEquals(15_000L, full.second)
    assertTrue(full.first.sameAs(premium.render(buildTeamScorecardData(end, true)!!)))
    // After NAVY_GOLD, cards come from ThemeRenderer at 740 px wide. Innings 2 lets the three-over
    // mark fire again.
    e.setTheme("NAVY_GOLD")
    val inn2 = s.copy(battingTeam = "Rangers", innings = 2, target = 81, balls = 17)
    e.onScore(inn2, true); e.onScore(inn2.copy(balls = 18), true)
    val themed = cards(4)[3].first
    assertEquals(740, themed.width)
    assertTrue(themed.sameAs(ThemeRenderer(ctx).renderTeamCard("NAVY_GOLD",
      buildTeamScorecardData(inn2.copy(balls = 18), false, 3)!!)))
  }

  @Test fun detectorFiresEachMarkOncePerInnings() {
    val d = TeamCardDetector()
    // All sequences share one detector, so state carries from each list into the next.
    fun seq(vararg st: ScoreState) = st.map { d.onScore(it) }
    // Returning to 18 balls after 17 gives no second "3".
    assertEquals(listOf(null, null, "3", null, null), seq(s.copy(wickets = 10), s.copy(wickets = 9),
      s.copy(balls = 18), s.copy(balls = 17), s.copy(balls = 18)))
    assertEquals(listOf(null, "END", null), seq(s.copy(loaded = false, wickets = 10), s.copy(wickets = 10),
      s.copy(balls = 19, wickets = 10)))
    // With maxOvers 0, jumping to 200 balls fires no over mark; only wickets reaching 10 gives
    // END.
    assertEquals(listOf(null, null, "END"), seq(s.copy(innings = 2, maxOvers = 0, balls = 200),
      s.copy(innings = 2, maxOvers = 0, balls = 250), s.copy(innings = 2, maxOvers = 0, balls = 251, wickets = 10)))
    // reset forgets the fired marks, so "3" fires again.
    d.reset()
    assertEquals(listOf(null, "3"), seq(s, s.copy(balls = 18)))
  }

  @Test fun scorecardDataSplitsBattersAndNamesTheState() {
    // No card without loaded data, without a batter who has batted, or without any team name.
    assertNull(buildTeamScorecardData(s.copy(loaded = false), false))
    assertNull(buildTeamScorecardData(s.copy(teamRows = listOf(TeamBatRow("Carl Dias"))), false))
    assertNull(buildTeamScorecardData(s.copy(battingTeam = "", team1 = ""), false))
    // A blank battingTeam falls back to team1, and a blank tournament to the trimmed match title;
    // both are upper-cased.
    val live = buildTeamScorecardData(s.copy(battingTeam = "", tournament = "", matchTitle = " Final "), false)!!
    assertEquals(listOf("ROCKETS", "FINAL", "LIVE", "YET TO BAT:", "Carl Dias", "(2.5 OVERS)", "30/1"),
      listOf(live.teamName, live.tournamentLine, live.statusLine, live.dnbLabel, live.dnbNames, live.oversText, live.scoreText))
    assertEquals(listOf("Arjun Mehta" to "not out", "Sam Roy" to "c Pal b Shah"),
      live.batting.take(2).map { it.name to it.dismissal })
    // An OUT row with no dismissal text reads "out". A finished innings is labelled INNINGS
    // COMPLETE with DID NOT BAT.
    val out = buildTeamScorecardData(s.copy(teamRows = listOf(TeamBatRow("Sam Roy", status = "OUT"))), true, 5)!!
    assertEquals(listOf("out", "INNINGS COMPLETE", "DID NOT BAT:", "PREMIER LEAGUE"),
      listOf(out.batting[0].dismissal, out.statusLine, out.dnbLabel, out.tournamentLine))
    assertEquals("AFTER 5 OVERS", buildTeamScorecardData(s, false, 5)!!.statusLine)
    // 24 runs off 17 balls gives 24 × 6 / 17 = 8.47. Econ "7" gives "7.00", and a row with neither
    // gives a dash.
    assertEquals(listOf("7.00", "8.47", "—"), listOf(TeamBowlRow("A", 6, econ = "7"), TeamBowlRow("B", 17, runs = 24),
      TeamBowlRow("C")).map { econText(it) })
    assertEquals(listOf("M11", "SC"), listOf("Mumbai 11 Stars", " ").map { badgeInitials(it) })
    val logs = mutableListOf<String>()
    val bot = TeamScorecardBot().apply { log = { logs += it } }
    // Only two of these three calls log.
    bot.onScore(s); bot.onScore(s); bot.onScore(s.copy(balls = 18))
    assertEquals(2, logs.size)
    assertEquals("2ND INNINGS", bot.apply { onScore(s.copy(innings = 2)) }.data(false)!!.inningsTag)
  }

  @Test fun breakPosterShowsScoreStatusBattersAndLogo() {
    val first = s.copy(balls = 78, score = 100, wickets = 3)
    // With no logo, the team name is drawn in gold at the bottom centre.
    val p = BreakPoster.render(first, null)
    assertEquals(1280 to 720, p.width to p.height)
    val gold = Color.rgb(245, 197, 66)
    fun ink(b: Bitmap, c: Int, l: Int, t: Int, r: Int, bt: Int) = (l until r).sumOf { x -> (t until bt).count { y -> b.getPixel(x, y) == c } }
    assertEquals(gold, p.getPixel(14, 360))
    assertTrue(ink(p, gold, 200, 50, 1080, 135) > 2000)                 // INNINGS BREAK
    assertTrue(ink(p, Color.WHITE, 300, 160, 980, 210) > 1000)           // team score line
    assertEquals(Color.rgb(16, 36, 68), p.getPixel(250, 320))            // batters panel
    assertTrue(ink(p, gold, 500, 640, 780, 690) > 500)                   // name in place of a logo
    val logo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
    // A logo replaces the gold name. With only a yet-to-bat row, no batters panel is drawn at
    // (250, 320).
    val q = BreakPoster.render(first.copy(teamRows = listOf(TeamBatRow("Carl Dias"))), logo)
    assertEquals(Color.RED, q.getPixel(640, 662)); assertEquals(0, ink(q, gold, 500, 640, 780, 690))
    assertTrue(q.getPixel(250, 320) != Color.rgb(16, 36, 68))
    // 78 balls is shown as 13.0 overs, and the other team is named to bat.
    assertEquals(listOf("INNINGS BREAK", "Rockets  100/3  (13.0 ov)", "Rangers to bat"), BreakPoster.lines(first))
    val chase = first.copy(battingTeam = "Rangers", innings = 2, target = 151)
    // A target of 151 minus a score of 100 gives "need 51 more"; reaching 151 gives "won".
    assertEquals("Rangers need 51 more", BreakPoster.lines(chase)[2])
    assertEquals("Rangers won", BreakPoster.lines(chase.copy(score = 151))[2])
  }
}

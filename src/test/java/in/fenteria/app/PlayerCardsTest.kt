/*
 * Player stat cards (job 8): CardEngine turns score snapshots into cards that a real CardDisplay
 * hands to showBitmap, plus the rules under it: PlayerCardDetector's events, the prepared-card
 * cache and the display order. Robolectric's clock stands still, so the tests advance it while
 * they wait for cards to give way.
 */
package `in`.fenteria.app

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlayerCardsTest {
  private val ctx = RuntimeEnvironment.getApplication()
  private val shown = mutableListOf<Bitmap>()
  private val display = CardDisplay({ b, _, _ -> synchronized(shown) { shown += b } }, {})

  private val arjun = Batsman("Arjun Mehta", 12, 9, playerId = 11, fours = 2, battingHand = "RHB")
  private val dev = Batsman("Dev Rao", 0, 0, playerId = 12)
  private val s1 = ScoreState("Rockets", "Rangers", "Rockets", score = 14, balls = 9, loaded = true,
    batsmen = listOf(arjun, dev), bowler = Bowler("Kiran Shah", 1, 10, 8),
    teamRows = listOf(TeamBatRow("Arjun Mehta", status = "NOT_OUT"), TeamBatRow("Dev Rao", status = "NOT_OUT"),
      TeamBatRow("Carl Dias")),
    teamBowlRows = listOf(TeamBowlRow("Kiran Shah", 8, 0, 10, 1), TeamBowlRow("Om Pal", 12, 0, 20, 2)))
  // What the cards must say when no career is known: this match's figures only.
  private val expected = listOf(
    PlayerCardData(CardKind.BATSMAN, "Arjun Mehta", "Rockets",
      listOf("RUNS" to "12*", "BALLS" to "9", "4s" to "2", "6s" to "0"), "This match: 12* (9) · Right-hand bat", false),
    PlayerCardData(CardKind.BATSMAN, "Dev Rao", "Rockets",
      listOf("RUNS" to "0*", "BALLS" to "0", "4s" to "0", "6s" to "0"), "This match: 0* (0)", false),
    PlayerCardData(CardKind.BOWLER, "Kiran Shah", "Rangers",
      listOf("OVERS" to "1.2", "WKTS" to "1", "RUNS" to "10", "ECON" to "7.50"),
      "This match: 1.2 overs · 1 wicket · 10 runs", false))

  private fun engine(): CardEngine {
    System.setProperty("records.baseUrl", "http://127.0.0.1:9")
    return CardEngine(RecordsEngine(), display) {}.also { it.initRenderers(ctx) }
  }

  /** Waits for the n-th card, moving the still clock on so the card on screen can give way. */
  private fun cards(n: Int): List<Bitmap> {
    val end = System.currentTimeMillis() + 20_000
    while (synchronized(shown) { shown.size } < n) {
      assertTrue("card ${synchronized(shown) { shown.size } + 1} of $n not shown", System.currentTimeMillis() < end)
      ShadowSystemClock.advanceBy(Duration.ofMillis(500)); Thread.sleep(20)
    }
    return synchronized(shown) { shown.toList() }
  }

  @Test fun newPlayersGetCardsClassicGoldAndTheme() {
    val e = engine()
    e.onScore(s1, false)            // video off: the events wait
    e.onScore(s1, true)
    val classic = cards(3)
    val painter = PlayerCardRenderer(ctx)
    classic.forEachIndexed { i, b ->
      assertEquals(960 to 510, b.width to b.height)
      assertTrue("classic card $i", b.sameAs(painter.render(expected[i])))
    }
    assertEquals(245, Color.alpha(classic[0].getPixel(300, 20)))     // the navy base, not the gold band
    e.setGoldCards(true); e.reset(); e.onScore(s1, true)
    painter.setGoldCards(true)
    cards(6).drop(3).forEachIndexed { i, b -> assertTrue("gold card $i", b.sameAs(painter.render(expected[i]))) }
    assertEquals(CardPainter.GOLD, shown[3].getPixel(300, 20))
    e.setTheme("NAVY_GOLD"); e.reset(); e.onScore(s1, true)
    val theme = ThemeRenderer(ctx)
    cards(9).drop(6).forEachIndexed { i, b ->
      assertEquals(372, b.width)
      assertTrue("theme card $i", b.sameAs(theme.renderPlayerCard("NAVY_GOLD", expected[i])))
    }
  }

  @Test fun preparedCardsServeOnlyTheSameDataAndStyle() {
    val e = engine()
    e.onScore(s1, true)             // prepares Carl Dias (next in) and Om Pal (next over)
    cards(3)
    // Carl comes in after a wicket and has already scored: his prepared 0* card must not show.
    val carl = Batsman("Carl Dias", 4, 1, fours = 1)
    val s2 = s1.copy(wickets = 1, balls = 10, batsmen = listOf(dev, carl), teamRows = listOf(
      TeamBatRow("Arjun Mehta", status = "OUT"), TeamBatRow("Dev Rao", status = "NOT_OUT"),
      TeamBatRow("Carl Dias", 4, 1, status = "NOT_OUT")))
    e.onScore(s2, true)
    val painter = PlayerCardRenderer(ctx)
    assertTrue(cards(4)[3].sameAs(painter.render(PlayerCardData(CardKind.BATSMAN, "Carl Dias", "Rockets",
      listOf("RUNS" to "4*", "BALLS" to "1", "4s" to "1", "6s" to "0"), "This match: 4* (1)", false))))
    // Om Pal's data is unchanged, but gold cards were switched on since he was prepared.
    e.setGoldCards(true)
    e.onScore(s2.copy(balls = 12, bowler = Bowler("Om Pal", 2, 20, 12)), true)
    painter.setGoldCards(true)
    assertTrue(cards(5)[4].sameAs(painter.render(PlayerCardData(CardKind.BOWLER, "Om Pal", "Rangers",
      listOf("OVERS" to "2.0", "WKTS" to "2", "RUNS" to "20", "ECON" to "10.00"),
      "This match: 2.0 overs · 2 wickets · 20 runs", false))))
  }

  @Test fun detectorFiresForStartWicketsOverStartAndBowlerChange() {
    val d = PlayerCardDetector()
    fun ev(s: ScoreState) = d.onScore(s).map { "${it.kind} ${it.playerName} ${it.overIndex}" }
    val a = Batsman("A"); val b = Batsman("B")
    val s = ScoreState("T1", "T2", "T1", loaded = true, batsmen = listOf(a, b), bowler = Bowler("X"))
    assertEquals(listOf("BATSMAN A 0", "BATSMAN B 0", "BOWLER X 0"), ev(s))
    assertEquals(emptyList<String>(), ev(s.copy(balls = 2, bowler = Bowler("x ", balls = 2))))
    assertEquals(listOf("BOWLER Y 0"), ev(s.copy(balls = 3, bowler = Bowler("Y", balls = 1))))
    // Y still shown as the over ends; the next over's bowler is carded when he appears.
    assertEquals(emptyList<String>(), ev(s.copy(balls = 6, bowler = Bowler("Y", balls = 4))))
    assertEquals(listOf("BOWLER Z 1"), ev(s.copy(balls = 7, bowler = Bowler("Z", balls = 1))))
    val z = Bowler("Z", balls = 2)
    // A wicket owes one card, even when the new batter shows up a snapshot later; after the
    // first wicket a batter who arrives without one is not carded.
    assertEquals(listOf("BATSMAN C 1"), ev(s.copy(balls = 8, wickets = 1, batsmen = listOf(Batsman("C"), b), bowler = z)))
    assertEquals(emptyList<String>(), ev(s.copy(balls = 8, wickets = 1, batsmen = listOf(Batsman("C"), Batsman("R")), bowler = z)))
    assertEquals(emptyList<String>(), ev(s.copy(balls = 9, wickets = 2, batsmen = listOf(Batsman("C")), bowler = z)))
    assertEquals(listOf("BATSMAN E 1"), ev(s.copy(balls = 9, wickets = 2, batsmen = listOf(Batsman("C"), Batsman("E")), bowler = z)))
    assertEquals(emptyList<String>(), ev(s.copy(loaded = false, innings = 2)))
    assertEquals(listOf("BATSMAN A 0", "BATSMAN B 0", "BOWLER X 0"), ev(s.copy(innings = 2)))
  }

  @Test fun displayShowsHighestPriorityFirstThenInArrivalOrder() {
    val started = CountDownLatch(1); val release = CountDownLatch(1)
    // Each card's width names its job.
    fun job(id: Int, prio: Int, before: () -> Unit = {}) = CardDisplay.Job(prio, 100L,
      { before(); Bitmap.createBitmap(id, 1, Bitmap.Config.ARGB_8888) }, {})
    display.submit(job(1, 1) { started.countDown(); release.await() })
    assertTrue(started.await(10, TimeUnit.SECONDS))
    display.submit(job(2, 1)); display.submit(job(3, 3)); display.submit(job(4, 2))
    display.submit(job(9, 3) { error("no card") }); display.submit(job(5, 3))
    release.countDown()
    assertEquals(listOf(1, 3, 5, 4, 2), cards(5).map { it.width })
  }
}

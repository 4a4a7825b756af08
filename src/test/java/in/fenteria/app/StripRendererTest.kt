/*
 * The overlay StripRenderer draws (jobs 2, 3, 4): the score strip in each design and state, the
 * presenter studio layers, and event flashes and pack animations, checked by the pixels where
 * each thing must be drawn. Flash and animation timing runs on the wall clock.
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
import java.util.concurrent.atomic.AtomicBoolean

/**
 * JUnit builds a new instance for each test method, so each test gets a fresh StripRenderer and
 * starts from its defaults. Settings a test changes, such as stripDesign, themeId, stripOn or
 * packAnim.style, carry forward only within that test.
 */
@RunWith(RobolectricTestRunner::class)
class StripRendererTest {
  private val r = StripRenderer(RuntimeEnvironment.getApplication())
  /**
   * Only RGB: each comparison ORs in an opaque alpha byte (0xFF shl 24) so it matches the ARGB int
   * that getPixel returns.
   */
  private val navy = Color.rgb(10, 25, 49)
  /**
   * The test comments read this state as 100/3 and 12 runs this over. In thisOver, the "4", "W"
   * and "6" balls give the chips checked at x 888, 930 and 1015; at x 1110 the frame colour shows
   * again.
   */
  private val chase = ScoreState("Rockets", "Rangers", "Rockets", 100, 3, 78, 2, 150, 20, loaded = true,
    batsmen = listOf(Batsman("Arjun Mehta", 42, 30, striker = true), Batsman("Dev Rao", 11, 9)),
    bowler = Bowler("Kiran Shah", 1, 24, 17), thisOver = listOf("4", "W", "1", "6", "WD"))
  /**
   * A new ARGB_8888 bitmap is fully transparent, so sameAs(blank) asserts that the render left the
   * whole 1280x720 canvas empty.
   */
  private val blank = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)

  /**
   * Reads r.bitmap as it is now, so it only reflects a render that has already run.
   */
  private fun px(x: Int, y: Int) = r.bitmap.getPixel(x, y)
  /** Pixels of exactly [color] in the box. */
  private fun count(color: Int, l: Int, t: Int, rt: Int, b: Int) =
    (l until rt).sumOf { x -> (t until b).count { y -> px(x, y) == color } }
  /**
   * The flash band spans the full width, from row 200 up to row 320. Exact colour matches only, so
   * the >1000 thresholds ignore antialiased edges.
   */
  private fun flashInk(color: Int) = count(color, 0, 200, 1280, 320)
  /**
   * Polls on the wall clock, not Robolectric's clock. cond runs before the deadline check, so a
   * condition already true passes at once; otherwise it fails with `what` once ms have passed.
   */
  private fun until(what: String, ms: Long, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) { assertTrue(what, System.currentTimeMillis() < end); Thread.sleep(20) }
  }

  /**
   * The designs and themes are walked in sequence on one renderer: default, GOLD, SIMPLE, CLASSIC,
   * NAVY_GOLD, then strip off.
   */
  @Test fun stripDrawsEachDesignStateAndTheme() {
    r.render(chase)
    assertEquals(navy or (0xFF shl 24), px(640, 710))                 // bar frame
    assertEquals(0, px(640, 300)); assertEquals(0, px(640, 555))
    assertEquals(235, Color.alpha(px(1216, 62)))                      // symbol
    assertTrue(count(StripRenderer.GOLD, 262, 596, 393, 640) > 100)    // 100/3
    assertTrue(count(StripRenderer.GOLD, 1157, 643, 1227, 677) > 20)   // over total 12
    assertEquals(listOf(StripRenderer.CHIP_4, StripRenderer.CHIP_W, StripRenderer.CHIP_6, navy or (0xFF shl 24)),
      listOf(888, 930, 1015, 1110).map { px(it, 660) })
    assertEquals(navy or (0xFF shl 24), px(1234, 544))                // need tab
    // The need tab shows only when needTabOn is set and the state is not innings 1; both switches
    // are tried here.
    r.needTabOn = false; r.render(chase); assertEquals(0, px(1234, 544))
    r.needTabOn = true; r.render(chase.copy(innings = 1)); assertEquals(0, px(1234, 544))

    r.stripDesign = "GOLD"; r.render(chase)
    assertEquals(StripRenderer.GOLD, px(640, 555))
    r.stripDesign = "SIMPLE"; r.render(chase)
    assertEquals(StripRenderer.GOLD, px(640, 577))
    assertTrue(count(StripRenderer.GOLD, 28, 588, 358, 646) > 100)
    assertEquals(StripRenderer.CHIP_4, px(874, 699))
    assertEquals(navy or (0xFF shl 24), px(1234, 544))
    // An error state with default fields replaces the score with white message text, and the over
    // chips disappear.
    r.render(ScoreState(error = "Link expired"))
    assertTrue(count(Color.WHITE, 40, 596, 1240, 656) > 100)
    assertTrue(px(874, 699) != StripRenderer.CHIP_4)

    r.stripDesign = "CLASSIC"
    // Both the empty-state prompt and the error draw white text in the same box; their differing
    // ink counts show the texts differ.
    r.render(ScoreState()); val prompt = count(Color.WHITE, 256, 605, 1024, 662)
    r.render(ScoreState(error = "Link expired")); val error = count(Color.WHITE, 256, 605, 1024, 662)
    assertTrue("$prompt $error", prompt > 100 && error > 100 && prompt != error)
    assertEquals(0, count(StripRenderer.GOLD, 0, 560, 1280, 720))

    r.themeId = "NAVY_GOLD"; r.render(chase)
    assertTrue(px(640, 710) != navy or (0xFF shl 24) && Color.alpha(px(640, 710)) == 255)
    assertTrue(count(Color.WHITE, 216, 613, 296, 673) > 100)           // score field
    assertTrue(count(Color.WHITE, 1031, 643, 1131, 669) > 20)          // need: 50 OFF 42
    assertEquals(0, px(1216, 62))
    r.stripOn = false; r.render(chase)
    // With the strip off and no studio content, nothing at all is drawn.
    assertTrue(r.bitmap.sameAs(blank))
  }

  @Test fun studioImageAndTextBandDrawOverTheHiddenStrip() {
    // With the strip hidden, every drawn pixel comes from the studio layers.
    r.stripOn = false
    r.studioMedia = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
    r.studioMediaPos = "TL"
    r.studioTextPos = "BOTTOM"; r.applyStudioText("Final over coming up")
    r.render(chase)
    assertEquals(Color.RED, px(184, 168))                            // (24, 78)-(344, 258)
    assertEquals(235, Color.alpha(px(20, 533)))                      // band 506..560
    assertTrue(count(StripRenderer.GOLD, 0, 504, 1280, 509) > 1000)  // its top rule
    // Each call copies rows 506..559 into a new array, so snapshots taken at different times can
    // be compared.
    val row = { IntArray(1280 * 54).also { r.bitmap.getPixels(it, 0, 1280, 0, 506, 1280, 54) } }
    val still = row()
    assertTrue(count(StripRenderer.GOLD, 400, 510, 880, 556) > 100)
    // Unscrolled text must render identically 150 ms later.
    Thread.sleep(150); r.render(chase)
    assertTrue(still.contentEquals(row()))
    // The text is applied again after scroll is turned on. Two renders 150 ms apart must then
    // differ, so the ticker moves with wall-clock time.
    r.studioTextScroll = true; r.applyStudioText("Final over coming up"); r.render(chase)
    val first = row()
    Thread.sleep(150); r.render(chase)
    assertTrue("ticker moves", !first.contentEquals(row()))
    // TOP moves the band near row 48. Clearing studioMedia removes the red image, and the bottom
    // band is gone.
    r.studioTextPos = "TOP"; r.studioMedia = null; r.render(chase)
    assertEquals(235, Color.alpha(px(20, 48))); assertEquals(0, px(20, 533)); assertEquals(0, px(184, 168))
    // Whitespace-only text draws no band, and with no media the canvas stays empty.
    r.applyStudioText("  "); r.render(chase)
    assertTrue(r.bitmap.sameAs(blank))
  }

  @Test fun flashesQueueAndPackKindsPlayTheirAnimation() {
    val t0 = System.currentTimeMillis()
    // The second flash is queued behind the first: cyan shows now and red does not.
    r.triggerEvent("MAIDEN", StripRenderer.CYAN)
    r.triggerEvent("OVER UP", Color.RED)
    r.render(chase)
    assertTrue(flashInk(StripRenderer.CYAN) > 1000); assertEquals(0, flashInk(Color.RED))
    // Red may appear only at least 1500 ms after t0, which is how long the first flash must hold.
    until("queued flash", 4000) { r.render(chase); flashInk(Color.RED) > 1000 }
    assertTrue(System.currentTimeMillis() - t0 >= 1500)
    // clearAnimQueues drops the showing flash as well as any queued one.
    r.clearAnimQueues(); r.render(chase)
    assertEquals(0, flashInk(Color.RED))
    // CLASSIC has no no-ball pack, so its text flashes; a four plays its pack over any text.
    r.packAnim.style = "CLASSIC"
    // Under CLASSIC a no-ball gives a text flash and no pack pixel at (640, 450). A four then
    // draws an opaque pack frame there.
    r.triggerEvent("NO BALL!", StripRenderer.GOLD); r.render(chase)
    assertTrue(flashInk(StripRenderer.GOLD) > 1000); assertEquals(0, px(640, 450))
    r.triggerEvent("FOUR!", StripRenderer.GOLD); r.render(chase)
    assertEquals(255, Color.alpha(px(640, 450)))
  }

  @Test fun packPlaysToItsEndAndAgain() {
    r.packAnim.style = "CLASSIC"                                     // 70 frames, 2333 ms
    // An unknown pack kind draws nothing.
    r.triggerPack("BOGUS"); r.render(chase); assertEquals(0, px(640, 450))
    val t0 = System.currentTimeMillis()
    r.triggerPack("FOUR"); r.render(chase)
    // Later frames are checked by reference identity without calling render.
    val frame0 = r.packAnim.currentFrame()!!
    assertEquals(255, Color.alpha(px(640, 450)))
    until("later frames", 2000) { r.packAnim.currentFrame().let { it != null && it !== frame0 } }
    until("end", 4000) { r.render(chase); px(640, 450) == 0 }
    // The pack may not finish before the 2333 ms stated for the CLASSIC style.
    assertTrue(System.currentTimeMillis() - t0 >= 2333)
    // After the pack ends, the same kind can be triggered again.
    r.triggerPack("FOUR"); r.render(chase)
    assertEquals(255, Color.alpha(px(640, 450)))
  }

  @Test fun packKindsWaitForTheReplayAndClearDropsThem() {
    r.packAnim.style = "CLASSIC"; r.stripOn = false
    val replay = AtomicBoolean(true)
    r.replayActive = { replay.get() }
    r.triggerEvent("FOUR!", StripRenderer.GOLD); r.triggerEvent("SIX!", StripRenderer.GOLD)
    r.render(chase)
    // While the replay is active, pack events are held and their text is not flashed either.
    assertTrue(r.bitmap.sameAs(blank))                               // held: no text either
    replay.set(false)
    until("held four", 2000) { r.packAnim.currentKind() == "FOUR" }
    // SIX plays only after FOUR, in trigger order.
    until("held six after it", 5000) { r.render(chase); r.packAnim.currentKind() == "SIX" }
    replay.set(true)
    r.triggerEvent("WICKET!", StripRenderer.GOLD)
    // A WICKET triggered during the replay is dropped by clearAnimQueues. Once the replay ends, no
    // pack starts within 400 ms, so the current kind is "".
    r.clearAnimQueues(); r.render(chase)
    assertTrue(r.bitmap.sameAs(blank))
    replay.set(false); Thread.sleep(400)
    assertEquals("", r.packAnim.currentKind())
  }
}

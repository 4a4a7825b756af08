package `in`.fenteria.app

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun showsPromptStrikerFlashesCardsAndHoldsRegressions() {
        System.setProperty(CricHeroesClient.BASE_URL_PROPERTY, "http://127.0.0.1:9")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val snaps = JSONObject(File("examples/match.json").readText()).getJSONArray("snapshots")
        fun feed(i: Int) = a.onScore("m1", MatchLauncher.scoreStateOf(snaps.getJSONObject(i)))
        fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        // Not loaded: the frame tick draws the prompt on the strip band.
        feed(0); idle()
        assertFalse(a.shown.loaded)
        assertNotEquals(Color.TRANSPARENT, a.strip.bitmap.getPixel(640, 700))

        // 1, 0, then a FOUR by the non-opener: the single crossed them, so he is on strike.
        for (i in 1..4) feed(i)
        assertEquals("Vikram Shah", a.shown.batsmen[0].name)
        assertTrue(a.shown.batsmen[0].striker && !a.shown.batsmen[1].striker)
        assertEquals(5, a.shown.score)
        assertEquals("FOUR", a.strip.packAnim.currentKind())

        // A snapshot two balls behind the displayed one is held.
        for (i in 5..12) feed(i)
        val before = a.shown
        feed(13)
        assertSame(before, a.shown)

        // The openers' and the bowler's cards were queued; the first one shows full size.
        val deadline = System.currentTimeMillis() + 20_000
        while (a.cardView.visibility != View.VISIBLE && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(20) }
        val card = (a.cardView.drawable as BitmapDrawable).bitmap
        assertEquals(PlayerCardMath.CARD_W to PlayerCardMath.CARD_H, card.width to card.height)
    }
}

/*
 * The app's start. It builds the overlay pipeline (strip renderer, card display, records, player
 * and team card engines, score guard, striker tracker), shows the strip overlay in a view that a
 * frame tick re-renders, and shows each card CardDisplay hands over for its duration. The score
 * feed calls onScore with every snapshot; all diagnostics go to CrashLog.
 */
package `in`.fenteria.app

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView

class MainActivity : Activity() {

    lateinit var strip: StripRenderer
        private set
    lateinit var overlayView: ImageView
        private set
    lateinit var cardView: ImageView
        private set
    private lateinit var display: CardDisplay
    private lateinit var cards: CardEngine
    private lateinit var teamCards: TeamCardEngine
    private val records = RecordsEngine()
    private val guard = ScoreGuard()
    private val tracker = StripBatsmenTracker()
    private val handler = Handler(Looper.getMainLooper())

    /** What the strip shows: the last adopted snapshot, striker first. */
    @Volatile var shown: ScoreState = ScoreState()
        private set
    private var prev = EventMath.Prev()

    private val tick = object : Runnable {
        override fun run() {
            strip.render(shown)
            overlayView.invalidate()
            handler.postDelayed(this, FRAME_MS)
        }
    }
    private val hideCard = Runnable { cardView.visibility = View.GONE }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val log: (String) -> Unit = { m -> CrashLog.writeMsg(this, TAG, m) }
        strip = StripRenderer(this)
        display = CardDisplay({ bmp, durationMs, wide -> handler.post { showCard(bmp, durationMs, wide) } }, log)
        records.log = log
        cards = CardEngine(records, display, log).also { it.initRenderers(this) }
        teamCards = TeamCardEngine(display, log).also { it.initRenderers(this) }
        guard.log = log

        overlayView = ImageView(this).apply { setImageBitmap(strip.bitmap); scaleType = ImageView.ScaleType.FIT_CENTER }
        cardView = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER; visibility = View.GONE }
        setContentView(FrameLayout(this).apply {
            addView(overlayView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(cardView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
        })
    }

    override fun onResume() {
        super.onResume()
        handler.post(tick)
    }

    override fun onPause() {
        handler.removeCallbacks(tick)
        super.onPause()
    }

    // Wide cards (team cards) span the overlay; player cards leave a margin around them.
    private fun showCard(bmp: Bitmap, durationMs: Long, wide: Boolean) {
        val pad = if (wide) 0 else overlayView.width / 8
        cardView.setPadding(pad, pad, pad, pad)
        cardView.setImageBitmap(bmp)
        cardView.visibility = View.VISIBLE
        handler.removeCallbacks(hideCard)
        handler.postDelayed(hideCard, durationMs)
    }

    /** Feeds one score snapshot of match [matchId]; a snapshot the guard holds leaves the display as it is. */
    fun onScore(matchId: String, s: ScoreState) {
        val decision = guard.decide(matchId, s.innings, s.balls, s.score, s.wickets, SOURCE)
        if (decision == ScoreGuard.Decision.HOLD) return
        if (decision == ScoreGuard.Decision.ACCEPT_RESET) {
            prev = EventMath.Prev(); cards.reset(); teamCards.reset(); records.reset(); strip.clearAnimQueues()
        }
        val adopted = guard.commit(s, SOURCE)
        val pair = tracker.update(
            adopted.batsmen.filter { !it.isOut }, adopted.batsmen.lastOrNull { it.isOut },
            adopted.score, adopted.wickets, adopted.balls, adopted.innings,
            explicitStriker = adopted.batsmen.firstOrNull { it.striker && !it.isOut }?.name,
        )
        tracker.consumeLog()?.let { CrashLog.writeMsg(this, TAG, it) }
        val view = if (pair.isEmpty()) adopted else adopted.copy(batsmen = pair)
        shown = view

        for (ev in EventMath.ballEvents(prev, adopted)) {
            val (text, color) = FLASHES[ev.kind] ?: continue
            strip.eventBallLabel = "${ev.ballOrdinal / 6}.${ev.ballOrdinal % 6}"
            strip.triggerEvent(text, color)
        }
        prev = EventMath.prevOf(prev, adopted)

        records.onScore(view)
        cards.onScore(view, true)
        teamCards.onScore(view, true)
    }

    companion object {
        const val TAG = "MAIN"
        const val SOURCE = "feed"
        const val FRAME_MS = 33L
        /** Flash text and colour for each ball event; texts PackAnimMath knows play their animation. */
        val FLASHES = mapOf(
            "FOUR" to ("FOUR!" to StripRenderer.CHIP_4),
            "SIX" to ("SIX!" to StripRenderer.CHIP_6),
            "WICKET" to ("WICKET!" to StripRenderer.CHIP_W),
            "RUNOUT" to ("RUN OUT!" to StripRenderer.CHIP_W),
            "NOBALL" to ("NO BALL!" to StripRenderer.CYAN),
            "FREEHIT" to ("FREE HIT!" to StripRenderer.GOLD),
        )
    }
}

/*
 * Composites a 1280x720 transparent overlay into one reused bitmap. The layers are a scoreboard
 * strip along the bottom, then a presenter image and text band, then either a pack animation frame
 * or a full-screen text flash. render() chooses one of four strip paths: hidden, theme, SIMPLE, or
 * the classic bar-frame. Every path ends with drawStudio then drawEvent, so those layers always
 * sit on top. Event triggers write @Volatile fields and a ConcurrentLinkedQueue, which drawEvent
 * drains by elapsed time. One shared Paint and Canvas serve every helper, so each drawing step
 * sets its own style, color, alpha and typeface first.
 */
package `in`.fenteria.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.max

/**
 * Draws the scoreboard strip into [bitmap] over the bar-frame.png asset.
 * Slot coordinates are given in percent of 1280x720.
 */
class StripRenderer(private val ctx: Context) {
    /**
     * W and H set both the bitmap size and the base that slot() scales percentages against.
     */
    companion object {
        const val W = 1280
        const val H = 720

        val WHITE = Color.WHITE
        val GOLD = Color.rgb(245, 197, 66)
        val CYAN = Color.rgb(56, 210, 240)
        val GREY = Color.rgb(168, 180, 192)

        /**
         * Chip fills for the this-over row: red for wickets, sky for fours, gold for sixes, and a
         * dark default. The outline color marks unused slots.
         */
        val CHIP_W = Color.rgb(225, 29, 72)
        val CHIP_4 = Color.rgb(14, 165, 233)
        val CHIP_6 = GOLD
        val CHIP_DEF = Color.rgb(40, 50, 65)
        val CHIP_OUTLINE = Color.rgb(71, 85, 105)
    }

    /**
     * A missing or unreadable asset leaves this null, and the classic path then draws text without
     * a frame instead of failing construction.
     */
    private val barFrame: Bitmap? = try {
        ctx.assets.open("bar-frame.png").use { BitmapFactory.decodeStream(it) }
    } catch (_: Exception) { null }
    /**
     * Falls back to the platform bold default when the font asset cannot be loaded.
     */
    private val typeface: Typeface = try {
        Typeface.createFromAsset(ctx.assets, "Oswald.ttf")
    } catch (_: Exception) { Typeface.DEFAULT_BOLD }
    /** Brand logo from assets/symbol.png, drawn top-right on the strip. */
    private val symbol: Bitmap? = try {
        // Null when the asset fails, and the watermark step is then skipped.
        ctx.assets.open("symbol.png").use { BitmapFactory.decodeStream(it) }
    } catch (_: Exception) { null }

    /** The composited strip, redrawn in place every [render] call. */
    val bitmap: Bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
    /**
     * Every helper draws through this canvas, so all output lands directly in bitmap.
     */
    private val canvas = Canvas(bitmap)
    /**
     * Shared by every helper. Anything left set (alpha, style, shadow, typeface) carries into the
     * next draw, which is why steps reset alpha to 255 and clear the shadow after use.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private data class Box(val x: Float, val y: Float, val w: Float, val h: Float)

    /**
     * Converts percentages of the 1280x720 frame to pixels. Example: slot(20.0, 84.0, 60.0, 8.0)
     * gives x=256, y=604.8, w=768, h=57.6.
     */
    private fun slot(l: Double, t: Double, w: Double, h: Double) = Box(
        (l / 100.0 * W).toFloat(), (t / 100.0 * H).toFloat(),
        (w / 100.0 * W).toFloat(), (h / 100.0 * H).toFloat()
    )

    /** Current full-screen event text plus its color. */
    @Volatile var eventText: String = ""
    @Volatile var eventColor: Int = GOLD
    /**
     * Start time of the text currently flashing; drawEvent measures its age from here. It is reset
     * only when a new text takes the screen.
     */
    @Volatile var eventStartMs = 0L
    /** Epoch-ms when the current event first took the screen. */
    @Volatile private var eventShownAtMs = 0L
    /**
     * Pending texts in FIFO order. Texts are added only while another is on screen, and drawEvent
     * swaps them in.
     */
    private val eventQueue = ConcurrentLinkedQueue<Pair<String, Int>>()
    /** Fullscreen pack overlay animations. */
    val packAnim = PackAnimPlayer(ctx)
    /** Pack-owned effect kinds held while a stream replay is playing. */
    private val animHold = AnimHoldQueue()

    /** When it returns true (a stream replay is playing), a pack-owned animation
     *  is held instead of interrupting the replay. Null means nothing is held. */
    @Volatile var replayActive: (() -> Boolean)? = null
    /** Current ball's highlight label, passed to the player with each animation. */
    @Volatile var eventBallLabel: String = ""

    /** Plays the pack animation for the kind of [text] when possible; otherwise
     *  shows the text flash, or queues it behind the one on screen. */
    fun triggerEvent(text: String, color: Int) {
        // A null kind means no animation applies, so the text flash is used straight away.
        val kind = PackAnimMath.kindForText(text)
        // An animation that played or was held suppresses the text entirely.
        if (kind != null && playEventAnim(kind)) return
        if (kind != null) {
            // A kind existed but the player refused it, so this is logged before falling back to
            // text.
            CrashLog.writeMsg(ctx, "PACKANIM", "PACKANIM-SKIPPED $kind ball=$eventBallLabel reason=pack-unavailable fallback=text")
        }
        // An empty eventText means nothing is flashing, so this text starts now. Otherwise it
        // waits in the queue until drawEvent advances. The lock keeps drawEvent from emptying
        // eventText between this check and the offer.
        synchronized(eventQueue) {
            if (eventText.isEmpty()) {
                eventText = text; eventColor = color; eventStartMs = System.currentTimeMillis()
                eventShownAtMs = eventStartMs
            } else eventQueue.offer(text to color)
        }
    }

    /** Plays the pack animation for [kind], or holds it while a replay is playing
     *  (pack-owned kinds only). Returns false when the player could not play it. */
    private fun playEventAnim(kind: String): Boolean {
        // Holding applies only to OWN_KINDS while the callback returns true. A null callback
        // counts as false, so the kind plays immediately.
        if (kind in PackAnimMath.OWN_KINDS && replayActive?.invoke() == true) {
            // A polling thread is started only when offer returns true. Either way the kind counts
            // as handled below.
            val queued = animHold.offer(kind)
            CrashLog.writeMsg(ctx, "PACKANIM", "PACKANIM-HELD $kind ball=$eventBallLabel reason=replay-playing")
            // Replay is playing and there is no "idle" callback, so a daemon
            // thread polls until it is idle, then plays every held kind in order.
            if (queued) Thread {
                // Polls every 150 ms. An interrupt ends the wait early, and the held kinds are
                // then played anyway.
                while (replayActive?.invoke() == true) {
                    try { Thread.sleep(150) } catch (_: InterruptedException) { break }
                }
                // Drains every held kind in order. Each one gets eventBallLabel as it stands at
                // drain time, not at hold time.
                while (true) { val k = animHold.poll() ?: break; packAnim.play(k, eventBallLabel) }
            }.apply { isDaemon = true; name = "anim-hold"; start() }
            // Returns true although nothing has played yet, so triggerEvent shows no text fallback
            // for a held kind.
            return true
        }
        // Outside a replay, the player's own result decides whether the caller falls back to text.
        return packAnim.play(kind, eventBallLabel)
    }

    /** Plays the pack animation for [kind] directly, with no text fallback.
     *  Unknown kinds are logged and skipped. */
    fun triggerPack(kind: String) {
        // A null directory means the kind is unknown, and nothing is played.
        if (PackAnimMath.dirFor(kind) == null) {
            CrashLog.writeMsg(ctx, "PACKANIM", "PACKANIM-SKIPPED $kind ball=$eventBallLabel reason=unknown-kind")
            return
        }
        // The result is ignored, so a refused kind shows no text here.
        playEventAnim(kind)
    }

    /** Drop all transient overlay state: stop the current pack anim and empty
     *  the hold queue and the text-flash queue. */
    fun clearAnimQueues() {
        // A running anim-hold thread finds an empty hold queue once the replay ends, so cleared
        // kinds do not play.
        packAnim.stop()
        animHold.clear()
        eventQueue.clear()
        // Clearing the queue first means drawEvent finds nothing to promote after eventText is
        // emptied.
        eventText = ""
    }

    /**
     * Steps the size down by 1 px from maxSize until the text width is at most 88% of boxW and the
     * size is at most 95% of boxH. Example: with boxH 30 the limit is 28.5, so sizes 30 and 29
     * fail and 28 is kept. When nothing fits, the loop exits with 9 as the last size applied. The
     * returned object is the shared paint.
     */
    private fun fitPaint(text: String, boxW: Float, boxH: Float, maxSize: Float, bold: Boolean): Paint {
        paint.typeface = if (bold) Typeface.create(typeface, Typeface.BOLD) else typeface
        var size = maxSize
        while (size > 8f) {
            paint.textSize = size
            if (paint.measureText(text) <= boxW * 0.88f && size <= boxH * 0.95f) break
            size -= 1f
        }
        return paint
    }

    /**
     * Draws one fitted label in a box. Empty text draws nothing.
     */
    private fun put(text: String, box: Box, color: Int, align: String = "center", maxSize: Float = 30f, bold: Boolean = false) {
        if (text.isEmpty()) return
        val p = fitPaint(text, box.w, box.h, maxSize, bold)
        p.color = color; p.style = Paint.Style.FILL
        val tw = p.measureText(text)
        val fm = p.fontMetrics
        val th = fm.descent - fm.ascent
        // Left and right alignment keep a 6% inset from the box edge; center ignores the insets.
        val x = when (align) {
            "left" -> box.x + box.w * 0.06f
            "right" -> box.x + box.w * 0.94f - tw
            else -> box.x + (box.w - tw) / 2f
        }
        // Centers the text's ascent-to-descent height in the box. Because ascent is negative,
        // subtracting it turns the top edge into the baseline.
        val y = box.y + (box.h - th) / 2f - fm.ascent
        canvas.drawText(text, x, y, p)
    }

    /**
     * Removes "TEAM", then builds the first letter plus the later consonants plus the later
     * letters, and keeps three. Example: "Team Rockets" becomes ROCKETS, then R+CKTS+OCKETS,
     * giving "RCK". "ACE" gives A+C+CE, which is "ACC". A name with no letters gives "TM".
     */
    private fun teamCode(name: String): String {
        // If nothing is left after removing TEAM, the whole uppercased name is used instead.
        val w = name.uppercase().replace("TEAM", "").trim().ifEmpty { name.uppercase() }
        val letters = w.filter { it.isLetter() }
        if (letters.isEmpty()) return "TM"
        val tail = letters.drop(1)
        val cons = tail.filter { it !in "AEIOU" }
        return (letters[0] + cons + tail).take(3)
    }

    /**
     * False skips the scoreboard strip only; the studio overlays and events still draw.
     */
    @Volatile var stripOn = true
    /** Draw the need-to-win tab during a chase. */
    @Volatile var needTabOn = true
    /** Presenter studio: an optional floating IMAGE over the feed.
     *  Default-OFF — when there's no bitmap, nothing renders. */
    @Volatile var studioMedia: Bitmap? = null
    /**
     * Position code and size percent, both passed to StudioMath.mediaRect with the bitmap's own
     * dimensions.
     */
    @Volatile var studioMediaPos: String = "TR"
    @Volatile var studioMediaSizePct: Int = 25
    /** Presenter studio: an optional TEXT/TICKER band. Default-OFF (empty text). */
    @Volatile var studioText: String = ""
    @Volatile var studioTextPos: String = "TOP"
    @Volatile var studioTextScroll: Boolean = false
    /**
     * The ticker scroll offset is measured from this time, which applyStudioText sets.
     */
    private var studioTextStartMs: Long = 0L
    /** Scorecard strip design: "CLASSIC" | "SIMPLE" | "GOLD", resolved via
     *  TemplateMath. SIMPLE uses [renderSimple]. */
    @Volatile var stripDesign: String = "CLASSIC"
    /** Theme id; when ThemeMath recognises it, [ThemeRenderer] draws the strip. */
    @Volatile var themeId: String = "CLASSIC"
    /**
     * Lazy, so a ThemeRenderer is built only the first time a recognised theme is drawn.
     */
    private val themeRenderer: ThemeRenderer by lazy { ThemeRenderer(ctx) }

    /** Set the presenter text band (empty = hidden). Restarts the scroll clock. */
    fun applyStudioText(text: String) { studioText = text; studioTextStartMs = System.currentTimeMillis() }

    /** Draw the floating image + text band into the strip canvas. Runs AFTER the strip
     *  in render() and is independent of the strip-on/off flag (so it shows over Hidden
     *  too). */
    private fun drawStudio() {
        // mediaRect returns [l, t, r, b], and the whole bitmap is scaled into that rect.
        studioMedia?.let { bmp ->
            val r = StudioMath.mediaRect(studioMediaPos, studioMediaSizePct, bmp.width, bmp.height, W, H)
            canvas.drawBitmap(bmp, null, RectF(r[0], r[1], r[2], r[3]), null)
        }
        // Trimming means whitespace-only text hides the band.
        val txt = studioText.trim()
        if (txt.isNotEmpty()) {
            val r = StudioMath.textBandRect(studioTextPos, W, H)
            val bh = (r[3] - r[1])
            // Fills the band at alpha 235, then restores full alpha for the gold rules.
            paint.style = Paint.Style.FILL; paint.color = Color.rgb(10, 25, 49); paint.alpha = 235
            canvas.drawRect(RectF(r[0], r[1], r[2], r[3]), paint); paint.alpha = 255
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 2.5f; paint.color = GOLD
            canvas.drawLine(r[0], r[1], r[2], r[1], paint)
            canvas.drawLine(r[0], r[3], r[2], r[3], paint)
            paint.style = Paint.Style.FILL
            paint.typeface = Typeface.create(typeface, Typeface.BOLD); paint.textSize = 30f; paint.color = GOLD
            val tw = paint.measureText(txt)
            val fm = paint.fontMetrics
            // Centers the glyphs on the band's midline by offsetting half of ascent plus descent.
            val baseline = (r[1] + r[3]) / 2f - (fm.ascent + fm.descent) / 2f
            if (studioTextScroll) {
                // Endless right-to-left ticker: tile the text enough to cover the canvas.
                val gap = 120f
                // Each tile is the text width plus a 120 px gap. Copies are drawn from W-off
                // leftward until x passes -tile. Example: tw 500 gives a tile of 620; with off
                // 100, copies land at 1180, 560 and -60.
                val tile = tw + gap
                val off = StudioMath.scrollOffsetPx(System.currentTimeMillis() - studioTextStartMs, tile)
                var x = W - off
                while (x > -tile) { canvas.drawText(txt, x, baseline, paint); x -= tile }
            } else {
                // The static text is fitted to the band height and to 88% of 96% of the width,
                // then centered horizontally.
                val p = fitPaint(txt, W * 0.96f, bh, 30f, true)
                p.color = GOLD
                val tw2 = p.measureText(txt); val fm2 = p.fontMetrics
                val b2 = (r[1] + r[3]) / 2f - (fm2.ascent + fm2.descent) / 2f
                canvas.drawText(txt, (W - tw2) / 2f, b2, p)
            }
        }
    }

    /** The "SIMPLE" scorecard strip: brand-navy panel, white names,
     *  gold score, cyan OV, ball chips with red wickets, and the need line.
     *  No-result / idle still read "FENTERIA — Add match link". */
    private fun renderSimple(s: ScoreState) {
        // The panel covers the bottom 144 px, from y=576 to 720, under a 3 px gold rule.
        val top = 576f
        // Brand-navy panel #0A1931 @ ~.95.
        paint.style = Paint.Style.FILL; paint.color = Color.rgb(10, 25, 49)
        paint.alpha = 242
        canvas.drawRect(RectF(0f, top, W.toFloat(), H.toFloat()), paint)
        paint.color = GOLD; paint.alpha = 255
        canvas.drawRect(RectF(0f, top, W.toFloat(), top + 3f), paint)

        // Before the score loads, shows the error if there is one, otherwise the default prompt,
        // and skips every score field.
        if (!s.loaded) {
            put(if (s.error.isEmpty()) "FENTERIA — Add match link" else s.error,
                Box(40f, top + 20f, W - 80f, 60f), WHITE, "center", 30f, true)
            return
        }
        // Batting-team score block (gold) + OV line (cyan).
        val bat = s.battingTeam.ifEmpty { s.team1 }
        put("${teamCode(bat)} ${s.score}/${s.wickets}", Box(28f, top + 12f, 330f, 58f), GOLD, "left", 44f, true)
        put("OV ${s.oversStr()}", Box(28f, top + 76f, 330f, 40f), CYAN, "left", 24f, false)
        // Batsmen stacked: name + runs (balls).
        s.batsmen.take(2).forEachIndexed { i, b ->
            val y = top + 16f + i * 52f
            put(ThemeMath.stripName(b.name, b.striker), Box(380f, y, 300f, 44f), WHITE, "left", 30f, true)
            put("${b.runs} (${b.balls})", Box(690f, y, 150f, 44f), WHITE, "right", 30f, true)
        }
        // Current bowler: white name + grey figures (w-r + ov).
        s.bowler?.takeIf { it.name.isNotEmpty() }?.let { b ->
            put(b.name.uppercase(), Box(870f, top + 16f, 240f, 44f), WHITE, "left", 28f, true)
            // Bowler balls become overs.balls; 23 balls shows "3.5".
            put("${b.wickets}-${b.runs} (${b.balls / 6}.${b.balls % 6})",
                Box(870f, top + 62f, 380f, 44f), GREY, "left", 26f, false)
        }
        // This-over chips.
        val over = s.thisOver
        // At least six slots, more when extras lengthen the over. Example: n=6 on a 330 px row
        // with 4 px gaps gives chips of (330-20)/6 ≈ 51.7 px.
        val n = max(over.size, 6)
        val row = Box(870f, top + 108f, 330f, 30f)
        val gap = 4f
        val cw = (row.w - (n - 1) * gap) / n
        for (i in 0 until n) {
            val box = Box(row.x + i * (cw + gap), row.y, cw, row.h)
            val rect = RectF(box.x, box.y, box.x + box.w, box.y + box.h)
            if (i < over.size) {
                val c = over[i]
                paint.style = Paint.Style.FILL
                paint.color = when {
                    c == "6" -> CHIP_6
                    c == "4" -> CHIP_4
                    c.endsWith("W") || c == "W" -> CHIP_W  // wicket = red
                    else -> CHIP_DEF
                }
                // Any label ending in W, such as "1W", is forced red after the when.
                if (c.endsWith("W") && c != "W") paint.color = CHIP_W
                canvas.drawRoundRect(rect, 6f, 6f, paint)
                // Two-character labels use a smaller font so they fit the chip.
                put(c, box, WHITE, "center", if (c.length >= 2) 13f else 20f, true)
            } else {
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 2.0f; paint.color = CHIP_OUTLINE
                canvas.drawRoundRect(rect, 6f, 6f, paint)
            }
        }
        // Need line — same NeedTab, on navy with a gold outline.
        if (needTabOn && s.innings >= 2 && s.target > 0) {
            val line = s.needLine()
            // This fit is used only to measure the width that sizes the tab. put then refits the
            // line inside the tab.
            val needPaint = fitPaint(line, W * 0.57f, H * 0.045f, 22f, true)
            val tw = needPaint.measureText(line)
            val r = NeedTab.rect(tw, W, H)
            paint.style = Paint.Style.FILL; paint.color = Color.rgb(10, 25, 49); paint.alpha = 255
            canvas.drawRoundRect(RectF(r[0], r[1], r[2], r[3]), 10f, 10f, paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 2.5f; paint.color = GOLD
            canvas.drawRoundRect(RectF(r[0], r[1], r[2], r[3]), 10f, 10f, paint)
            put(line, Box(r[0] + 10f, r[1], r[2] - r[0] - 20f, r[3] - r[1]), CYAN, "center", 22f, true)
        }
    }

    /** Full-screen event text: pops big, holds, fades. After 1.5 s a queued event
     *  takes over; otherwise the text clears at 2.6 s. */
    private fun drawEvent() {
        // A pack animation frame, when present, replaces the text flash.
        packAnim.currentFrame()?.let { canvas.drawBitmap(it, null, Rect(0, 0, W, H), null); return }
        val text = eventText
        if (text.isEmpty()) return
        val age = System.currentTimeMillis() - eventStartMs
        // The flash ends after 2.6 s, or after 1.5 s when another text is waiting. The swap frame
        // draws nothing and returns.
        if (age > 2600 || (age > 1500 && eventQueue.isNotEmpty())) {
            synchronized(eventQueue) {
                val next = eventQueue.poll()
                if (next == null) eventText = ""
                else { eventText = next.first; eventColor = next.second
                       eventStartMs = System.currentTimeMillis(); eventShownAtMs = eventStartMs }
            }
            return
        }
        // Scales from 0.6 to 1.0 over the first 250 ms; at 125 ms the scale is 0.8, which gives a
        // 120 px size.
        val grow = if (age < 250) 0.6f + 0.4f * (age / 250f) else 1f
        // Fades linearly over the last 500 ms; at 2350 ms the alpha is 255*250/500 = 127.
        val alpha = if (age > 2100) (255 * (2600 - age) / 500).toInt().coerceIn(0, 255) else 255
        paint.typeface = Typeface.create(typeface, Typeface.BOLD)
        paint.textSize = 150f * grow
        paint.color = eventColor; paint.alpha = alpha; paint.style = Paint.Style.FILL
        // The shadow alpha follows the text alpha. The shadow is cleared afterwards so it does not
        // leak into later draws through the shared paint.
        paint.setShadowLayer(12f, 0f, 4f, Color.argb(alpha, 0, 0, 0))
        val tw = paint.measureText(text)
        // The baseline sits at 42% of the height, which is 302.4 px.
        val y = H * 0.42f
        canvas.drawText(text, (W - tw) / 2f, y, paint)
        paint.clearShadowLayer(); paint.alpha = 255
    }

    /**
     * Draws the whole overlay for one frame from s.
     */
    fun render(s: ScoreState) {
        // Erases the bitmap to transparent each call, so nothing from the previous frame survives.
        bitmap.eraseColor(Color.TRANSPARENT)
        if (!stripOn) {
            // Strip hidden: ONLY the presenter studio overlay (image / text band) +
            // event toasts draw over the full-bleed feed. No scoreboard strip.
            drawStudio()
            drawEvent()
            return
        }
        // A recognised theme takes precedence over stripDesign.
        if (ThemeMath.isTheme(themeId)) {
            themeRenderer.drawStrip(canvas, themeId, s)
            drawStudio()
            drawEvent()
            return
        }
        // SIMPLE has its own layout. CLASSIC and GOLD share the bar-frame path below.
        if (TemplateMath.resolveStripDesign(stripDesign) == "SIMPLE") {
            renderSimple(s)
            drawStudio()
            drawEvent()
            return
        }
        barFrame?.let { canvas.drawBitmap(it, null, Rect(0, 0, W, H), null) }
        if (!s.loaded) {
            put(if (s.error.isEmpty()) "FENTERIA — Add match link" else s.error,
                slot(20.0, 84.0, 60.0, 8.0), WHITE, "center", 30f, true)
            drawStudio()
            drawEvent()
            return
        }
        val bat = s.battingTeam.ifEmpty { s.team1 }

        // Batting-team badge letter
        val badge = bat.uppercase().take(1).ifEmpty { "T" }
        // The badge is the first letter of the batting team, or "T" if the name is empty.
        put(badge, slot(4.1, 83.0, 5.7, 11.4), GOLD, "center", 40f, true)

        // Batting team + score
        val teamB = slot(13.1, 82.8, 17.6, 6.0)
        // The team box splits 42% for the code and 58% for the score.
        put(teamCode(bat), Box(teamB.x, teamB.y, teamB.w * 0.42f, teamB.h), WHITE, "left", 34f, true)
        put("${s.score}/${s.wickets}", Box(teamB.x + teamB.w * 0.42f, teamB.y, teamB.w * 0.58f, teamB.h), GOLD, "right", 38f, true)

        // OV
        put("OV ${s.oversStr()}", slot(12.6, 89.9, 6.2, 4.2), CYAN, "center", 18f, false)
        // Run rate: RRR while chasing, else CRR
        val left = s.maxOvers * 6 - s.balls
        val rate = if (s.innings >= 2 && left > 0 && s.target > 0) {
            val rr = 6.0 * (s.target - s.score) / left
            "RRR " + String.format("%.2f", rr)
        } else "CRR " + String.format("%.2f", s.crr())
        put(rate, slot(20.3, 89.9, 10.5, 4.2), CYAN, "center", 18f, false)

        // Batsmen rows: name, runs and (balls).
        s.batsmen.take(2).forEachIndexed { i, b ->
            val box = slot(36.6, if (i == 0) 83.0 else 89.2, 26.7, 4.9)
            put(ThemeMath.stripName(b.name, b.striker), Box(box.x, box.y, box.w * 0.62f, box.h), WHITE, "left", 26f, true)
            // Balls faced in grey at the right edge, runs right-aligned before it.
            val rb = Box(box.x + box.w * 0.62f, box.y, box.w * 0.38f, box.h)
            // The balls figure takes the right 42% of the runs area, and the runs are
            // right-aligned in the rest.
            val ballW = rb.w * 0.42f
            put("(${b.balls})", Box(rb.x + rb.w - ballW, rb.y, ballW, rb.h), GREY, "left", 20f, false)
            put("${b.runs}", Box(rb.x, rb.y, rb.w - ballW, rb.h), WHITE, "right", 26f, true)
        }

        // Bowler row — w-r score + (ov.balls) same treatment, bowler name no star.
        s.bowler?.takeIf { it.name.isNotEmpty() }?.let { b ->
            val box = slot(69.6, 83.0, 25.6, 4.9)
            put(b.name.uppercase(), Box(box.x, box.y, box.w * 0.58f, box.h), WHITE, "left", 26f, true)
            val rb = Box(box.x + box.w * 0.58f, box.y, box.w * 0.42f, box.h)
            val ovW = rb.w * 0.40f
            // Overs are shown as whole overs and leftover balls, for example 14 balls gives
            // "(2.2)".
            put("(${b.balls / 6}.${b.balls % 6})", Box(rb.x + rb.w - ovW, rb.y, ovW, rb.h), GREY, "left", 20f, false)
            put("${b.wickets}-${b.runs}", Box(rb.x, rb.y, rb.w - ovW, rb.h), WHITE, "right", 26f, true)
        }

        // This-over chips: at least six slots, unused ones outlined.
        val over = s.thisOver
        val n = max(over.size, 6)
        val row = slot(69.0, 89.35, 19.5, 4.7)
        val gap = 4f
        val cw = (row.w - (n - 1) * gap) / n
        for (i in 0 until n) {
            val box = Box(row.x + i * (cw + gap), row.y, cw, row.h)
            val rect = RectF(box.x, box.y, box.x + box.w, box.y + box.h)
            if (i < over.size) {
                val c = over[i]
                paint.style = Paint.Style.FILL
                paint.color = when {
                    c == "4" -> CHIP_4
                    c == "6" -> CHIP_6
                    // Only an exact "W" maps to red here; the override below also catches labels
                    // such as "5W".
                    c == "W" -> CHIP_W  // recorded wicket = red
                    else -> CHIP_DEF  // dots & ordinary runs monochrome
                }
                if (c.endsWith("W") && c != "W") paint.color = CHIP_W  // "5W" etc.
                canvas.drawRoundRect(rect, 8f, 8f, paint)
                put(c, box, WHITE, "center", if (c.length >= 2) 15f else 22f, true)
            } else {
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f; paint.color = CHIP_OUTLINE
                canvas.drawRoundRect(rect, 8f, 8f, paint)
            }
        }

        // This-over runs bubble (wides and no-balls count one).
        val total = over.sumOf { it.toIntOrNull() ?: if (it == "WD" || it == "NB") 1 else 0 }
        put(total.toString(), slot(90.4, 89.35, 5.5, 4.7), GOLD, "center", 24f, true)

        // Need line (chase only): navy tab with a gold outline and cyan text,
        // just above the strip.
        if (needTabOn && s.innings >= 2 && s.target > 0) {
            val line = s.needLine()
            val needPaint = fitPaint(line, W * 0.57f, H * 0.045f, 22f, true)
            val tw = needPaint.measureText(line)
            val r = NeedTab.rect(tw, W, H)
            paint.style = Paint.Style.FILL; paint.color = Color.rgb(10, 25, 49); paint.alpha = 255
            canvas.drawRoundRect(RectF(r[0], r[1], r[2], r[3]), 10f, 10f, paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 2.5f; paint.color = GOLD
            canvas.drawRoundRect(RectF(r[0], r[1], r[2], r[3]), 10f, 10f, paint)
            put(line, Box(r[0] + 10f, r[1], r[2] - r[0] - 20f, r[3] - r[1]), CYAN, "center", 22f, true)
        }

        // Brand logo watermark, top-right, slightly transparent.
        symbol?.let {
            val sz = 92
            // A 92 px square inset 18 px from the right and 16 px from the top: (1170, 16, 1262,
            // 108).
            val dst = Rect(W - sz - 18, 16, W - 18, sz + 16)
            // drawBitmap takes its alpha from the paint, which is restored to full right after.
            paint.alpha = 235
            canvas.drawBitmap(it, null, dst, paint)
            paint.alpha = 255
        }
        // GOLD design: a double gold rule framing the strip.
        if (TemplateMath.resolveStripDesign(stripDesign) == "GOLD") {
            // Drawn after the logo, so it sits above the strip content but below the studio and
            // event layers.
            drawGoldFrame()
        }
        drawStudio()
        drawEvent()
    }

    /** Double gold rule around the strip — outer 5px, inner 2px at inset-8,
     *  a 6px slab ribbon along the top edge, and 26x8 corner ticks. */
    private fun drawGoldFrame() {
        // The outer rule starts at y=558, and the filled ribbon covers y=552 to 558 above it.
        val top = 558f
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 5f; paint.color = GOLD; paint.alpha = 255
        canvas.drawRect(RectF(4f, top, W - 4f, H - 4f), paint)
        paint.strokeWidth = 2f
        canvas.drawRect(RectF(12f, top + 8f, W - 12f, H - 12f), paint)
        paint.style = Paint.Style.FILL
        canvas.drawRect(RectF(4f, top - 6f, W - 4f, top), paint)   // top ribbon
        // Corner ticks.
        val c = 26f
        canvas.drawRect(RectF(4f, top, 4f + c, top + 8f), paint)
        canvas.drawRect(RectF(W - 4f - c, top, W - 4f, top + 8f), paint)
        canvas.drawRect(RectF(4f, H - 12f, 4f + c, H - 4f), paint)
        canvas.drawRect(RectF(W - 4f - c, H - 12f, W - 4f, H - 4f), paint)
    }

    /**
     * The need-to-win tab: anchored at the right, sitting just above the strip's
     * top edge.
     */
    object NeedTab {
        /**
         * The tab height is 4.5% of the canvas: 32.4 px at 720, so the tab spans y=527.6 to 560.
         */
        const val STRIP_TOP = 0.7777778f   // = 560/720, the strip's top edge
        const val TAB_H = 0.045f

        /** Tight rect [l, t, r, b] sized to the measured text width (+padding),
         *  hugging the fixed right anchor. */
        fun rect(textW: Float, canvasW: Int, canvasH: Int): FloatArray {
            val b = canvasH * STRIP_TOP
            val t = b - canvasH * TAB_H
            val r = canvasW * 0.97f
            // Adds 36 px of padding to the text width, but the left edge never goes left of 40% of
            // the width. Example: at 1280 wide, r=1241.6, and a 300 px text gives l=905.6; the
            // floor is 512.
            val l = (r - textW - 36f).coerceAtLeast(canvasW * 0.40f)
            return floatArrayOf(l, t, r, b)
        }
    }
}

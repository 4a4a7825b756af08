/*
 * Paints cricket score data onto theme artwork: a lower-third strip onto a caller's 1280x720
 * canvas, and player and team cards onto mutable copies of full-size theme bitmaps. Each public
 * entry point looks up a layout spec and a cached theme bitmap, returns early if either is
 * missing, derives scale factors from the spec's reference size, and sends each text value through
 * a small keyed helper to put. put fits, optionally abbreviates, aligns and clips the text within
 * its box. One Paint and one bitmap cache are shared by every call, so each draw resets the paint
 * state it relies on.
 */
package `in`.fenteria.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import java.util.Locale

/**
 * Draws the themed lower-third and cards from the theme bitmaps. All field coordinates
 * are the spec's reference pixels from [GuideSpecs], scaled to the output size.
 */
class ThemeRenderer(private val ctx: Context) {

    /**
     * If the font asset cannot be loaded, the platform's default bold face is used, so drawing
     * continues with a different font.
     */
    private val bold: Typeface =
        try { Typeface.createFromAsset(ctx.assets, "NotoSansCondensed-Bold.ttf") }
        catch (e: Exception) { Typeface.DEFAULT_BOLD }
    private val semibold: Typeface =
        try { Typeface.createFromAsset(ctx.assets, "NotoSansCondensed-SemiBold.ttf") }
        catch (e: Exception) { Typeface.DEFAULT_BOLD }
    /**
     * One Paint is reused and mutated by fitSize and put, so each of them sets the typeface,
     * scale, style, colour and size before measuring or drawing.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Caches decoded assets by file name, including null results, so an asset that is missing or
     * fails to decode is not opened again.
     */
    private val bitmaps = mutableMapOf<String, Bitmap?>()

    private fun asset(name: String): Bitmap? = bitmaps.getOrPut(name) {
        try { ctx.assets.open(name).use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null }
    }

    /**
     * Any weight of 700 or more uses the bold face, and everything lighter falls back to semibold.
     */
    private fun typefaceFor(weight: Int): Typeface =
        if (weight >= 700) bold else semibold

    /** Largest size (<= maxPx, stepped by 0.5) that fits the box. */
    private fun fitSize(f: GField, text: String): Float {
        // Measurement happens in reference pixels, with no fontScale applied, so the result can be
        // compared directly with the box edges in the spec.
        paint.typeface = typefaceFor(f.weight)
        paint.textScaleX = 1f
        var s = f.maxPx
        val bounds = Rect()
        while (s > 4f) {
            paint.textSize = s
            paint.getTextBounds(text, 0, text.length, bounds)
            // The larger of the ink width and the advance width is used, so glyph overhang and
            // trailing spacing both count against the box.
            val w = maxOf(bounds.width().toFloat(), paint.measureText(text))
            // Leaves a 4-pixel margin on each axis. For example, with maxPx 30 and a box 100 wide,
            // 30 and 29.5 are tried in turn until the width is at most 96.
            if (w <= f.r - f.l - 4f && bounds.height() <= f.b - f.t - 4f) return s
            s -= 0.5f
        }
        // If nothing fits above 4, the loop ends and returns 4 or a little less, so very long text
        // is drawn small and is then cut off by the clip in put.
        return s
    }

    /** Draw text inside a box: abbreviate-if-needed (names), shared/forced size, align, no scale-x. */
    private fun put(canvas: Canvas, f: GField, rawText: String, ox: Float, oy: Float,
                    kx: Float, ky: Float, fontScale: Float,
                    isName: Boolean = false, forcedSize: Float = 0f) {
        var text = rawText.trim()
        if (text.isEmpty()) return
        var size = if (forcedSize > 0f) forcedSize else fitSize(f, text)
        // Abbreviation is tried only for unforced names that shrank below 60% of the maximum. For
        // example, with maxPx 30, a fit of 15 is below 18, so the short form is tried. It is kept
        // only if it fits at a larger size.
        if (isName && forcedSize == 0f && size < f.maxPx * 0.6f) {
            val abbr = ThemeMath.abbreviate(text)
            if (abbr != text) {
                val s2 = fitSize(f, abbr)
                if (s2 > size) { text = abbr; size = s2 }
            }
        }
        paint.typeface = typefaceFor(f.weight)
        paint.textScaleX = 1f
        paint.style = Paint.Style.FILL
        paint.color = f.color
        // The size so far is in reference pixels, and fontScale converts it to output pixels.
        paint.textSize = size * fontScale
        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)

        // The box is mapped from reference coordinates to output pixels with the offset and scale,
        // and the padding is 2 reference pixels scaled horizontally.
        val l = ox + f.l * kx; val r = ox + f.r * kx
        val t = oy + f.t * ky; val b = oy + f.b * ky
        val pad = kx * 2f
        // Subtracting the bounds' left or right aligns the visible ink, not the pen origin, with
        // the padded edge.
        val x = when (f.align) {
            'L' -> l + pad - bounds.left
            'R' -> r - pad - bounds.right
            else -> (l + r) / 2f - (bounds.left + bounds.right) / 2f
        }
        // bounds.top is negative above the baseline, so this places the ink's vertical midpoint at
        // the centre of the box.
        val y = (t + b) / 2f - (bounds.top + bounds.bottom) / 2f

        // save and restore keep the clip from spreading to later draws on the same canvas.
        canvas.save()
        canvas.clipRect(l, t, r, b)
        canvas.drawText(text, x, y, paint)
        canvas.restore()
    }

    /** Canonical group size = smallest natural fit among the group's fields. */
    private fun groupSize(items: List<Pair<GField, String>>): Float =
        items.filter { it.second.isNotBlank() }.minOfOrNull { fitSize(it.first, it.second.trim()) } ?: 0f

    private fun teamCode(name: String): String {
        // Removes the word TEAM. For example, "Team Lions" gives "LIONS". A name that is only
        // "Team" keeps its full uppercase form.
        val flat = name.uppercase().replace("TEAM", "").trim().ifEmpty { name.uppercase() }
        val letters = flat.filter { it.isLetter() }
        if (letters.isEmpty()) return "TM"
        val cons = letters.drop(1).filter { it !in "AEIOU" }
        // First letter, then the later consonants, then the later letters as filler, cut to three
        // characters. For example, LIONS gives L + NS, which is "LNS".
        return (letters[0] + cons + letters.drop(1)).take(3)
    }

    // ---------- LOWER-THIRD ----------
    /** Draws the lower-third strip and its data onto a 1280x720 canvas. */
    fun drawStrip(canvas: Canvas, themeId: String, s: ScoreState) {
        val theme = ThemeMath.byId(themeId)
        val spec = GuideSpecs.strip(themeId) ?: return
        val bmp = asset("theme-${theme.assetKey}-strip.png") ?: return
        // One scale factor maps the spec's reference width onto 1280 and is used for both axes and
        // for the font.
        val k = 1280f / spec.refW
        val dstW = 1280f
        val dstH = bmp.height * (dstW / bmp.width)
        // Puts the spec's content bottom on the canvas's bottom edge. For example, refW 1920 gives
        // k ≈ 0.667, and contentBottomRef 300 then gives dstTop 520. The bitmap keeps its aspect
        // ratio at full width.
        val dstTop = 720f - spec.contentBottomRef * k
        canvas.drawBitmap(bmp, null, RectF(0f, dstTop, dstW, dstTop + dstH), null)

        // Until the score has loaded, only a prompt or the uppercased error goes into the bat1
        // box, and no other fields are drawn.
        if (!s.loaded) {
            putStrip(spec, canvas, dstTop, k, "bat1",
                if (s.error.isEmpty()) "FENTERIA — ADD MATCH LINK" else s.error.uppercase(), isName = true)
            return
        }
        val batting = s.battingTeam.ifEmpty { s.team1 }
        putStrip(spec, canvas, dstTop, k, "team", teamCode(batting))
        putStrip(spec, canvas, dstTop, k, "score", "${s.score}/${s.wickets}")
        putStrip(spec, canvas, dstTop, k, "overs", "OV ${s.oversStr()}")
        // Sorting by descending striker puts the striker in the first batting slot.
        val bats = s.batsmen.sortedByDescending { it.striker }
        bats.getOrNull(0)?.let {
            putStrip(spec, canvas, dstTop, k, "bat1", ThemeMath.stripName(it.name, it.striker), isName = true)
            putStrip(spec, canvas, dstTop, k, "runs1", "${it.runs} (${it.balls})")
        }
        bats.getOrNull(1)?.let {
            putStrip(spec, canvas, dstTop, k, "bat2", ThemeMath.stripName(it.name, it.striker), isName = true)
            putStrip(spec, canvas, dstTop, k, "runs2", "${it.runs} (${it.balls})")
        }
        s.bowler?.let {
            putStrip(spec, canvas, dstTop, k, "bowler", it.name.uppercase(), isName = true)
            // Balls are shown as overs.balls. For example, 23 balls gives "3.5".
            putStrip(spec, canvas, dstTop, k, "figures", "${it.wickets}-${it.runs} (${it.balls / 6}.${it.balls % 6})")
        }
        putStrip(spec, canvas, dstTop, k, "crr", "%.2f".format(s.crr()))
        // The remaining balls are the match maximum minus the balls bowled so far.
        putStrip(spec, canvas, dstTop, k, "need", ThemeMath.needText(s.target, s.score, s.maxOvers * 6 - s.balls))
        putStrip(spec, canvas, dstTop, k, "extras", "${s.extras}")
        putStrip(spec, canvas, dstTop, k, "total", "${s.score}/${s.wickets} (${s.oversStr()})")
        // This-over chips: the latest balls, one per slot, from the left.
        val chips = s.thisOver.takeLast(spec.balls.size)
        // Slot i receives the i-th of the most recent balls. When fewer balls have been bowled
        // than there are slots, the slots on the right stay empty.
        chips.forEachIndexed { i, c -> put(canvas, spec.balls[i], c.uppercase(), 0f, dstTop, k, k, k) }
    }

    private fun putStrip(spec: GSpec, canvas: Canvas, dstTop: Float, k: Float, key: String, text: String, isName: Boolean = false) {
        // A key that the theme's spec does not define is skipped without drawing anything.
        val f = spec.fields[key] ?: return
        put(canvas, f, text, 0f, dstTop, k, k, k, isName)
    }

    // ---------- PLAYER CARD ----------
    /** Composes the full-size card with its data. */
    fun renderPlayerCard(themeId: String, data: PlayerCardData): Bitmap? {
        val theme = ThemeMath.byId(themeId)
        val bowl = data.kind == CardKind.BOWLER
        val spec = GuideSpecs.card(themeId, bowl) ?: return null
        val bmp = asset("theme-${theme.assetKey}-${if (bowl) "bowler" else "batsman"}.png") ?: return null
        // The asset is copied to a mutable ARGB_8888 bitmap, so the cached asset is never drawn
        // on, and the caller receives a new bitmap.
        val out = bmp.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(out)
        // Scale factors are separate for each axis, and text is scaled by ky.
        val kx = out.width / spec.refW
        val ky = out.height / spec.refH

        putPlayer(spec, canvas, kx, ky, "name", data.name.uppercase(), isName = true)
        putPlayer(spec, canvas, kx, ky, "team", data.team.uppercase(), isName = true)

        val labels = if (bowl) ThemeMath.BOWL_STAT_LABELS else ThemeMath.BAT_STAT_LABELS
        val v = ThemeMath.statValues(data.boxes, labels)
        // This requires stat0 to stat3 in the spec, because !! throws if one is missing. Missing
        // values become empty strings, which put skips.
        val stats = (0..3).map { i -> spec.fields["stat$i"]!! to (v.getOrElse(i) { "" }) }
        // All four stats share the smallest fitted size, so they look uniform.
        val gs = groupSize(stats)
        stats.forEach { (f, txt) -> put(canvas, f, txt, 0f, 0f, kx, ky, ky, forcedSize = gs) }
        return out
    }

    private fun putPlayer(spec: GSpec, canvas: Canvas, kx: Float, ky: Float, key: String, text: String, isName: Boolean) {
        val f = spec.fields[key] ?: return
        put(canvas, f, text, 0f, 0f, kx, ky, ky, isName)
    }

    // ---------- TEAM SCORECARD ----------
    fun renderTeamCard(themeId: String, data: TeamScorecardData): Bitmap? {
        val theme = ThemeMath.byId(themeId)
        val spec = GuideSpecs.team(themeId) ?: return null
        val bmp = asset("theme-${theme.assetKey}-team.png") ?: return null
        val out = bmp.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(out)
        val kx = out.width / spec.refW
        val ky = out.height / spec.refH

        putTeam(spec, canvas, kx, ky, "team", data.teamName.uppercase(), isName = true)
        putTeam(spec, canvas, kx, ky, "score", data.scoreText)
        // The overs box gets the overs text without parentheses, while total joins the raw score
        // and overs texts.
        putTeam(spec, canvas, kx, ky, "overs", data.oversText.replace("(", "").replace(")", "").trim())
        putTeam(spec, canvas, kx, ky, "extras", data.extrasText)
        putTeam(spec, canvas, kx, ky, "total", (data.scoreText + " " + data.oversText).trim())

        data class Row(val name: String, val mid: String, val v1: String, val v2: String)
        val dnb = data.dnbNames.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        // For each batting slot, the row uses the next batter or, after the batters run out, the
        // next did-not-bat name. For example, with 7 batters, slot 7 takes dnb[0]. Empty rows only
        // come at the end, so row i still matches spec row i.
        val batRows = spec.batRows.mapIndexedNotNull { i, _ ->
            val b = data.batting.getOrNull(i)
            if (b != null) Row(b.name.uppercase(), b.dismissal, b.runs.toString(), b.balls.toString())
            else dnb.getOrNull(i - data.batting.size)?.let { Row(it.uppercase(), "yet to bat", "-", "-") }
        }
        val batNameGs = groupSize(batRows.mapIndexed { i, r -> spec.batRows[i][0] to r.name })
        val batMidGs = groupSize(batRows.mapIndexed { i, r -> spec.batRows[i][1] to r.mid })
        batRows.forEachIndexed { i, r ->
            val fs = spec.batRows[i]
            // Passing a forced size means put does not abbreviate, unless the group size is 0.
            put(canvas, fs[0], r.name, 0f, 0f, kx, ky, ky, true, batNameGs)
            put(canvas, fs[1], r.mid, 0f, 0f, kx, ky, ky, forcedSize = batMidGs)
            // Runs and balls are fitted one by one, with no shared size.
            put(canvas, fs[2], r.v1, 0f, 0f, kx, ky, ky)
            put(canvas, fs[3], r.v2, 0f, 0f, kx, ky, ky)
        }

        // Rows come only from actual bowlers. The mid column holds the overs text, which is fitted
        // per row, unlike the batting rows.
        val bowlRows = spec.bowlRows.mapIndexedNotNull { i, _ ->
            data.bowling.getOrNull(i)?.let { Row(it.name.uppercase(), it.overs, it.runs.toString(), it.wickets.toString()) }
        }
        val bowlNameGs = groupSize(bowlRows.mapIndexed { i, r -> spec.bowlRows[i][0] to r.name })
        bowlRows.forEachIndexed { i, r ->
            val fs = spec.bowlRows[i]
            put(canvas, fs[0], r.name, 0f, 0f, kx, ky, ky, true, bowlNameGs)
            put(canvas, fs[1], r.mid, 0f, 0f, kx, ky, ky)
            put(canvas, fs[2], r.v1, 0f, 0f, kx, ky, ky)
            put(canvas, fs[3], r.v2, 0f, 0f, kx, ky, ky)
        }
        // The bitmap is returned even when no batting or bowling rows were drawn.
        return out
    }

    private fun putTeam(spec: GSpec, canvas: Canvas, kx: Float, ky: Float, key: String, text: String, isName: Boolean = false) {
        val f = spec.fields[key] ?: return
        // This helper matches putPlayer, with isName defaulting to false.
        put(canvas, f, text, 0f, 0f, kx, ky, ky, isName)
    }
}

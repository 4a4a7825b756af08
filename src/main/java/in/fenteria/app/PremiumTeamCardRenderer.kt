/*
 * Builds a team scorecard image by copying a PNG frame from assets into a new bitmap of the same
 * size, then painting text, a shield badge, header bars and two stat tables on top of it. Every
 * position is a TeamCardLayout fraction multiplied by the frame's width or height, so the drawing
 * scales with the frame. render is the only entry point, and it draws in a fixed order: the header
 * strip, badge, team name, innings tag, score, extras and fall of wickets, the column bars, and
 * then the batting and bowling tables through drawTable. All helpers share one inherited paint, so
 * each helper sets the shader, style, alpha and shadow it needs and clears the ones that would
 * leak into later text.
 */
package `in`.fenteria.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

/**
 * "Premium Team Scorecard": the teamcard-frame.png template with data
 * typed into it, drawn with the shared CardPainter primitives.
 *
 * Two bodies: batting (plus an optional DNB line) and bowling
 * (O/M/R/W/ECON). Rows spread across printed-color compartment bands.
 */
class PremiumTeamCardRenderer(ctx: Context) : CardPainter(ctx) {

    /**
     * Decoded once when the renderer is built. Any exception while opening or decoding leaves this
     * null, and then render returns null instead of throwing.
     */
    private val frame: Bitmap? =
        try { ctx.assets.open("teamcard-frame.png").use { BitmapFactory.decodeStream(it) } }
        catch (e: Exception) { null }

    /**
     * Lets callers check whether render can produce anything before they build the data for it.
     */
    val frameReady get() = frame != null

    // ── Flat metallic panels (printed boxes) — simple top->bottom gradient ──
    private fun panel(c: Canvas, z: FloatArray, w: Int, h: Int, top: Int, bottom: Int, alpha: Int = 255) {
        // z holds left, top, right and bottom as fractions of the canvas, so z = [0.1, 0.2, 0.5,
        // 0.3] on a 1000x800 canvas gives the rect 100,160 to 500,240.
        val r = RectF(z[0] * w, z[1] * h, z[2] * w, z[3] * h)
        paint.style = Paint.Style.FILL
        paint.alpha = alpha
        paint.shader = LinearGradient(r.left, r.top, r.left, r.bottom, top, bottom, Shader.TileMode.CLAMP)
        c.drawRect(r, paint)
        // The gradient and alpha stay on the shared paint, so they are reset here; otherwise the
        // next text draw would pick them up.
        paint.shader = null; paint.alpha = 255
    }

    /** Width-fitted text centered on cx, vertically centered in a box of boxW x boxH starting at y. */
    fun centered(c: Canvas, text: String, cx: Float, y: Float, boxW: Float, boxH: Float,
                 color: Int, maxSize: Float, bold: Boolean) {
        // Returns before touching the paint, so an empty cell leaves the typeface and size from
        // the previous draw in place.
        if (text.isEmpty()) return
        paint.typeface = if (bold) Typeface.create(typeface, Typeface.BOLD) else typeface
        // fitTextSize receives a measuring lambda that writes the size into the shared paint. That
        // is why the final size is set again on the next line before drawing.
        val size = PlayerCardMath.fitTextSize(text, boxW, maxSize) { t, s ->
            paint.textSize = s; paint.measureText(t)
        }
        paint.textSize = size; paint.color = color
        paint.style = Paint.Style.FILL; paint.alpha = 255
        val tw = paint.measureText(text)
        val fm = paint.fontMetrics
        val th = fm.descent - fm.ascent
        // The baseline is placed so that the ascent-to-descent block sits in the middle of boxH.
        // Because ascent is negative, subtracting it moves the baseline down. For example, boxH
        // 40, ascent -28 and descent 8 give a 36 px block and a baseline at y + 2 + 28 = y + 30.
        c.drawText(text, cx - tw / 2f, y + (boxH - th) / 2f - fm.ascent, paint)
    }

    /** Centered glyphs positioned by CAP-HEIGHT (pill letters, badge initials, ribbon text). */
    private fun capCentered(c: Canvas, text: String, cx: Float, cy: Float, size: Float, color: Int) {
        paint.typeface = Typeface.create(typeface, Typeface.BOLD)
        paint.textSize = size; paint.style = Paint.Style.FILL; paint.alpha = 255; paint.color = color
        paint.shader = null
        // The height of "H" gives the cap height. Centering on it ignores descenders, so letters
        // look centered inside pills and badges even when the font has a deep descent.
        val b = Rect(); paint.getTextBounds("H", 0, 1, b)
        val capH = b.height().toFloat()
        // The baseline sits half a cap height below cy, which puts the capitals' vertical middle
        // exactly on cy. This leaves the paint bold, so callers that need the regular face must
        // set it again.
        c.drawText(text, cx - paint.measureText(text) / 2f, cy + capH / 2f, paint)
    }

    // ── Column headers riding on each gold bar ──
    private fun drawBarHeaders(c: Canvas, w: Int, h: Int) {
        val L = TeamCardLayout

        // Draws one header bar: the gold strap first, then the labels, then the pills, so the
        // labels and pills always sit on top of the strap.
        fun bar(barY: FloatArray, leftLabel: String, midLabel: String?, pills: List<String>) {
            val y0 = barY[0] * h
            val y1 = barY[1] * h
            val barH = y1 - y0
            val cy = (y0 + y1) / 2f

            // Full-width gold strap.
            val br = L.barRect(barY)
            // The bottom edge is pulled up by 2 px, so the strap stops just above the bar's lower
            // boundary.
            val barRect = RectF(br[0] * w, br[1] * h, br[2] * w, br[3] * h - 2f)
            val stops = L.BAR_GOLD_STOPS
            paint.style = Paint.Style.FILL; paint.alpha = 255
            // Each of the first four BAR_GOLD_STOPS entries must be an RGB triple. They become a
            // four-stop vertical gradient at 0, 35, 70 and 100 percent of the strap height.
            paint.shader = LinearGradient(barRect.left, barRect.top, barRect.left, barRect.bottom,
                intArrayOf(Color.rgb(stops[0][0], stops[0][1], stops[0][2]),
                    Color.rgb(stops[1][0], stops[1][1], stops[1][2]),
                    Color.rgb(stops[2][0], stops[2][1], stops[2][2]),
                    Color.rgb(stops[3][0], stops[3][1], stops[3][2])),
                floatArrayOf(0f, 0.35f, 0.7f, 1f), Shader.TileMode.CLAMP)
            // The corner radius is 28 percent of the bar height, so the rounding keeps its shape
            // at any frame size.
            c.drawRoundRect(barRect, barH * 0.28f, barH * 0.28f, paint)
            paint.shader = null

            // 66%-cap labels in the left label area (AFTER the bar).
            val hSize = barH * 0.66f
            paint.typeface = Typeface.create(typeface, Typeface.BOLD)
            paint.textSize = hSize
            // Cap-height centering, done inline, using the same method as capCentered.
            val hb = Rect(); paint.getTextBounds("H", 0, 1, hb)
            paint.style = Paint.Style.FILL; paint.alpha = 255; paint.shader = null
            paint.color = Color.rgb(16, 32, 58)
            // The label x offsets of 3.8 and 29.4 percent of the width plus 4 px sit just inside
            // the name and dismissal columns that the batting rows use in render.
            c.drawText(leftLabel, w * L.NAME_X + 4f, cy + hb.height() / 2f, paint)
            if (midLabel != null) {
                c.drawText(midLabel, w * L.DISMISSAL_X + 4f, cy + hb.height() / 2f, paint)
            }

            // Glossy navy pills carrying white column letters.
            for (i in pills.indices) {
                // Pill i is centered on PILL_CENTERS[i], which must have at least as many entries
                // as the bar has pills (five here). render places the stat values on the same
                // centers, so each value lines up under its pill.
                val r = L.pillRect(L.PILL_CENTERS[i], barY)
                val pr = RectF(r[0] * w, r[1] * h, r[2] * w, r[3] * h)
                // A radius of half the height turns the rectangle into a full capsule.
                val rad = pr.height() / 2f
                paint.style = Paint.Style.FILL
                paint.shader = LinearGradient(pr.left, pr.top, pr.left, pr.bottom,
                    Color.rgb(38, 78, 128), Color.rgb(9, 24, 48), Shader.TileMode.CLAMP)
                c.drawRoundRect(pr, rad, rad, paint)
                paint.shader = null
                // The gold outline is stroked after the fill with the same radius, so it traces
                // the capsule edge.
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f; paint.color = Color.rgb(212, 175, 55)
                c.drawRoundRect(pr, rad, rad, paint)
                paint.style = Paint.Style.FILL
                // The letters are 64 percent of the pill height, cap-centered in the pill.
                capCentered(c, pills[i], pr.centerX(), pr.centerY(), pr.height() * 0.64f, WHITE)
            }
        }

        // The batting bar carries a second label at the dismissal column; the bowling bar passes
        // null and has only the bowler label.
        bar(L.BAT_BAR, "BATSMAN", "DISMISSAL", listOf("R", "B", "4s", "6s", "SR"))
        bar(L.BOWL_BAR, "BOWLER", null, listOf("O", "M", "R", "W", "ECON"))
    }

    /** "LABEL: VALUE" with label gold-bold, value white-bold, auto-shrunk to fit. */
    fun labelValue(c: Canvas, label: String, value: String, x: Float, y: Float,
                   boxW: Float, boxH: Float, maxSize: Float, minSize: Float) {
        // Starts at maxSize and drops 1 px at a time until label plus value fit within 98 percent
        // of boxW. The loop also stops at minSize, and in that case the text is drawn at minSize
        // whatever its width. With 26 and 16, at most ten sizes are tried.
        paint.typeface = Typeface.create(typeface, Typeface.BOLD)
        var size = maxSize
        while (size > minSize) {
            paint.textSize = size
            if (paint.measureText(label) + paint.measureText(value) <= boxW * 0.98f) break
            size -= 1f
        }
        paint.textSize = size
        val fm = paint.fontMetrics
        val th = fm.descent - fm.ascent
        // Uses the same font-metric vertical centering as centered, so label-value lines share a
        // baseline with the table text at the same size.
        val ty = y + (boxH - th) / 2f - fm.ascent
        paint.style = Paint.Style.FILL; paint.alpha = 255
        paint.color = GOLD_TEXT
        c.drawText(label, x, ty, paint)
        val lw = paint.measureText(label)
        paint.color = WHITE
        // The value starts exactly where the measured label ends. Callers put a trailing space
        // inside the label, as in "EXTRAS: ", to separate the two.
        c.drawText(value, x + lw, ty, paint)
    }

    // ── Gold-rimmed shield club badge ──
    private fun shieldPath(cx: Float, top: Float, bw: Float, bh: Float): Path {
        // Builds the outline within the width bw and height bh. Both sides are straight down to 52
        // percent of the height, then curve inward to a point at top + bh.
        val l = cx - bw / 2f; val r = cx + bw / 2f
        return Path().apply {
            moveTo(l, top + bh * 0.06f)
            // The control point is slightly above top, so the top edge bows upward toward the
            // center between the two corners.
            quadTo(cx, top - bh * 0.03f, r, top + bh * 0.06f)   // slight top dip
            lineTo(r, top + bh * 0.52f)
            quadTo(r, top + bh * 0.84f, cx, top + bh)           // round to point
            quadTo(l, top + bh * 0.84f, l, top + bh * 0.52f)
            close()
        }
    }

    /**
     * The badge fills LOGO_SLOT, shrunk to 98 percent of its width and 99 percent of its height,
     * and starts 1 px below the slot's top.
     */
    private fun badge(c: Canvas, initials: String, w: Int, h: Int) {
        val z = TeamCardLayout.LOGO_SLOT
        val cx = (z[0] + z[2]) / 2f * w
        val top = z[1] * h + 1f
        val bw = (z[2] - z[0]) * w * 0.98f
        val bh = (z[3] - z[1]) * h * 0.99f
        val l = cx - bw / 2f; val r = cx + bw / 2f

        // The shield uses only the lower 80 percent of the slot, which leaves the top 20 percent
        // free for the crown.
        val top2 = top + bh * 0.20f; val bh2 = bh * 0.80f

        // drop shadow
        paint.style = Paint.Style.FILL; paint.color = Color.argb(120, 0, 0, 0); paint.shader = null
        // The same path is drawn 3 px right and 4 px down in translucent black. save and restore
        // keep that offset away from everything drawn afterward.
        c.save(); c.translate(3f, 4f); c.drawPath(shieldPath(cx, top2, bw, bh2), paint); c.restore()

        // metallic
        val shield = shieldPath(cx, top2, bw, bh2)
        // The gradient runs from the shield's top to the slot's bottom in two blues.
        paint.shader = LinearGradient(l, top2, l, top + bh, Color.rgb(36, 80, 132), Color.rgb(6, 17, 36), Shader.TileMode.CLAMP)
        paint.alpha = 255; c.drawPath(shield, paint); paint.shader = null
        // rim
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 6f; paint.color = Color.rgb(212, 175, 55)
        c.drawPath(shield, paint)
        paint.strokeWidth = 2.5f; paint.color = Color.rgb(250, 225, 150)
        // Two smaller shield outlines, inset step by step, are stroked inside the thick gold rim
        // to give a layered bevel. They step down in stroke width and brightness.
        c.drawPath(shieldPath(cx, top2 + bh2 * 0.045f, bw * 0.885f, bh2 * 0.91f), paint)
        paint.strokeWidth = 1.5f; paint.color = Color.argb(150, 120, 88, 34)
        c.drawPath(shieldPath(cx, top2 + bh2 * 0.085f, bw * 0.8f, bh2 * 0.83f), paint)

        paint.style = Paint.Style.FILL

        // crown on top, raised off the shield's top curve
        val cw = bw * 0.74f
        // The crown's base line sits just below the shield's top, so the crown overlaps the top
        // curve instead of floating above it.
        val fy = top2 + bh * 0.02f
        val crown = Path().apply {
            // The crown's points are measured from the slot top rather than from the shield, so
            // they rise into the 20 percent band that was left free above the shield.
            moveTo(cx - cw / 2f, fy); lineTo(cx - cw / 2f, top + bh * 0.075f)
            lineTo(cx - cw * 0.28f, top + bh * 0.13f)
            lineTo(cx - cw * 0.14f, top + bh * 0.045f)
            lineTo(cx, top + bh * 0.115f)
            lineTo(cx + cw * 0.14f, top + bh * 0.045f)
            lineTo(cx + cw * 0.28f, top + bh * 0.13f)
            lineTo(cx + cw / 2f, top + bh * 0.075f); lineTo(cx + cw / 2f, fy); close()
        }
        paint.shader = LinearGradient(cx, top, cx, fy, Color.rgb(252, 230, 160), Color.rgb(185, 140, 58), Shader.TileMode.CLAMP)
        c.drawPath(crown, paint); paint.shader = null
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.5f; paint.color = Color.rgb(120, 88, 34)
        c.drawPath(crown, paint)
        // knobs
        paint.style = Paint.Style.FILL; paint.color = Color.rgb(252, 230, 160)
        // Knob radius is 4.2 percent of the badge width. The two inner knobs are 10 percent larger
        // and sit higher, on the tallest crown points.
        val kr = bw * 0.042f
        c.drawCircle(cx - cw / 2f, top + bh * 0.062f, kr, paint)
        c.drawCircle(cx - cw * 0.14f, top + bh * 0.032f, kr * 1.1f, paint)
        c.drawCircle(cx + cw * 0.14f, top + bh * 0.032f, kr * 1.1f, paint)
        c.drawCircle(cx + cw / 2f, top + bh * 0.062f, kr, paint)
        // brow band
        paint.shader = LinearGradient(cx, fy - bh * 0.035f, cx, fy, Color.rgb(240, 210, 120), Color.rgb(170, 128, 54), Shader.TileMode.CLAMP)
        c.drawRect(cx - cw / 2f, fy - bh * 0.035f, cx + cw / 2f, fy, paint); paint.shader = null
        // visor bars
        paint.color = Color.rgb(90, 64, 20)
        // Five dots, for k = -2 through 2, sit across the brow band, spaced 16 percent of the
        // crown width apart and centered halfway down the band.
        for (k in -2..2) c.drawCircle(cx + k * cw * 0.16f, fy - bh * 0.0175f, bw * 0.016f, paint)

        // initials + banner inside the shield — proportional to the shield
        val ty = top2 + bh2 * 0.27f
        // The shadow is set only around the initials and cleared right after, because the paint
        // would otherwise keep it for the ribbon and diamond.
        paint.setShadowLayer(3f, 1f, 2f, Color.argb(170, 0, 0, 0))
        // The size is the smaller of 30 percent of the width and 26 percent of the shield height,
        // so a narrow or a short slot both keep the initials inside the shield.
        capCentered(c, initials, cx, ty, minOf(bw * 0.30f, bh2 * 0.26f), WHITE)
        paint.clearShadowLayer()

        // folded ribbon banner with CRICKET
        val ry = top2 + bh2 * 0.46f; val rh = bh2 * 0.21f
        // The ribbon is 2 percent wider than the shield, so its ends stick out past the rim.
        val rw = bw * 1.02f; val fold = rw * 0.075f
        paint.color = Color.rgb(140, 104, 40)
        // The two darker folded tails are drawn before the main band. The band, inset by 0.55 of a
        // fold on each side, then covers the tails' inner edges and only the folds show.
        c.drawPath(Path().apply { moveTo(cx - rw / 2f, ry + rh * 0.18f); lineTo(cx - rw / 2f + fold, ry + rh * 0.18f); lineTo(cx - rw / 2f + fold, ry + rh); lineTo(cx - rw / 2f + fold * 0.4f, ry + rh * 0.62f); close() }, paint)
        c.drawPath(Path().apply { moveTo(cx + rw / 2f, ry + rh * 0.18f); lineTo(cx + rw / 2f - fold, ry + rh * 0.18f); lineTo(cx + rw / 2f - fold, ry + rh); lineTo(cx + rw / 2f - fold * 0.4f, ry + rh * 0.62f); close() }, paint)
        val ribbon = Path().apply { moveTo(cx - rw / 2f + fold * 0.55f, ry); lineTo(cx + rw / 2f - fold * 0.55f, ry); lineTo(cx + rw / 2f - fold * 0.55f, ry + rh); lineTo(cx - rw / 2f + fold * 0.55f, ry + rh); close() }
        paint.shader = LinearGradient(cx, ry, cx, ry + rh, Color.rgb(250, 224, 145), Color.rgb(182, 138, 60), Shader.TileMode.CLAMP)
        c.drawPath(ribbon, paint); paint.shader = null
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f; paint.color = Color.rgb(120, 88, 34)
        c.drawPath(ribbon, paint)
        paint.style = Paint.Style.FILL
        // The word is set at 58 percent of the ribbon height, cap-centered on the ribbon's middle.
        capCentered(c, "CRICKET", cx, ry + rh / 2f, rh * 0.58f, NAVY_TEXT)

        // bottom diamond
        val dy = top2 + bh2 * 0.80f; val ds = bw * 0.075f
        paint.color = GOLD_TEXT
        c.drawPath(Path().apply { moveTo(cx, dy - ds); lineTo(cx + ds * 0.7f, dy); lineTo(cx, dy + ds); lineTo(cx - ds * 0.7f, dy); close() }, paint)
        paint.color = Color.rgb(250, 225, 150)
        c.drawCircle(cx - bw * 0.2f, dy, bw * 0.022f, paint)
        c.drawCircle(cx + bw * 0.2f, dy, bw * 0.022f, paint)
    }

    // ── Flag capsule — "16TH GROUP A", number big, suffix raised ──
    private fun inningsTag(c: Canvas, tag: String, w: Int, h: Int) {
        val z = TeamCardLayout.TAG_ZONE
        val top = z[1] * h
        val th = (z[3] - z[1]) * h
        val cx = (z[0] + z[2]) / 2f * w
        val maxW = (z[2] - z[0]) * w * 0.86f

        // The regex is case-sensitive and splits a tag such as "16TH GROUP A" into "16", "TH" and
        // " GROUP A". If the tag has no leading digits and uppercase ordinal, num and sup are
        // empty and the whole tag goes into rest.
        val m = Regex("^(\\d+)(ST|ND|RD|TH)(.*)$").find(tag)
        val num = m?.groupValues?.get(1) ?: ""
        val sup = m?.groupValues?.get(2) ?: ""
        val rest = m?.groupValues?.get(3) ?: tag

        paint.typeface = Typeface.create(typeface, Typeface.BOLD)
        paint.style = Paint.Style.FILL; paint.alpha = 255; paint.color = NAVY_TEXT

        // width-fit, then anchor by CAP-HEIGHT (not descent) so the glyphs
        // center in the flag compartment.
        fun fits(size: Float): Float {
            paint.textSize = size
            val wNum = if (num.isEmpty()) 0f else paint.measureText(num)
            paint.textSize = size * 0.55f
            // The suffix is measured at 55 percent of the main size, the same scale it is drawn
            // at.
            val wSup = if (sup.isEmpty()) 0f else paint.measureText(sup)
            paint.textSize = size
            val wRest = paint.measureText(rest)
            return wNum + wSup + wRest
        }
        var size = 30f
        // Shrinks from 30 px by 1 px until the line fits 86 percent of the zone width, stopping at
        // 14 px even if the line is still too wide.
        while (fits(size) > maxW && size > 14f) size -= 1f

        fun capH(s: Float): Float { paint.textSize = s; val b = Rect(); paint.getTextBounds("H", 0, 1, b); return b.height().toFloat() }
        val capNum = capH(size); val capSup = capH(size * 0.55f)
        val total = fits(size)
        // The baseline is half a cap height below the zone's middle, so the number's capitals are
        // vertically centered in the flag.
        val baseY = top + th / 2f + capNum / 2f        // cap tops aligned
        var x = cx - total / 2f
        if (num.isNotEmpty()) {
            paint.textSize = size; c.drawText(num, x, baseY, paint); x += paint.measureText(num)
            paint.textSize = size * 0.55f
            // The suffix baseline is raised by the difference in cap heights, so its cap top lines
            // up with the number's. For example, caps of 21 px and 12 px raise the suffix by 9 px.
            c.drawText(sup, x, baseY - (capNum - capSup), paint); x += paint.measureText(sup)
        }
        paint.textSize = size; c.drawText(rest, x, baseY, paint)
    }

    // ── Render ────────────────────────────────────────────────────────────────

    fun render(data: TeamScorecardData): Bitmap? {
        // With no frame there is nothing to draw on and no size to use, so render returns null.
        val frame = frame ?: return null
        val w = frame.width
        val h = frame.height
        // The output always has exactly the frame's pixel size. Every zone fraction below is
        // scaled against these w and h values.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawBitmap(frame, 0f, 0f, null)
        val L = TeamCardLayout

        // ── Header: three compartments on the metallic gold strip (title in gold) ──
        paint.setShadowLayer(2f, 1f, 1f, Color.argb(140, 0, 0, 0))
        // The shadow layer set just above applies to all three header texts and is cleared once
        // after the third.
        drawFit(
            c, data.tournamentLine,
            L.TOP_LEFT[0] * w, L.TOP_LEFT[1] * h,
            (L.TOP_LEFT[2] - L.TOP_LEFT[0]) * w, (L.TOP_LEFT[3] - L.TOP_LEFT[1]) * h,
            WHITE, 27f, true
        )
        // The title box is 12 px narrower than TOP_CENTER, which keeps some space between the
        // title and the neighbouring compartments.
        centered(
            c, data.inningsTitle,
            w * ((L.TOP_CENTER[0] + L.TOP_CENTER[2]) / 2f), h * L.TOP_CENTER[1],
            (L.TOP_CENTER[2] - L.TOP_CENTER[0]) * w - 12f, (L.TOP_CENTER[3] - L.TOP_CENTER[1]) * h,
            GOLD_TEXT, 30f, true
        )
        drawRight(
            c, data.statusLine,
            L.TOP_RIGHT[2] * w, L.TOP_RIGHT[1] * h,
            (L.TOP_RIGHT[2] - L.TOP_RIGHT[0]) * w, (L.TOP_RIGHT[3] - L.TOP_RIGHT[1]) * h,
            WHITE, 27f, true
        )
        paint.clearShadowLayer()

        // ── Identity: gold badge + big name + innings pill ──
        badge(c, data.badgeInitials, w, h)

        // The team name is measured at 62 px and the innings tag at fixed sizes. tagLayout turns
        // both widths into scale factors, and the name is drawn at 62 times the first factor.
        run {
            val nx = L.NAME_ZONE[0] * w
            val ny = L.NAME_ZONE[1] * h
            val nh = (L.NAME_ZONE[3] - L.NAME_ZONE[1]) * h
            paint.typeface = Typeface.create(typeface, Typeface.BOLD)
            paint.textSize = 62f
            val fullName = data.teamName
            val nameW = paint.measureText(fullName)
            val am = Regex("^(\\d+)(ST|ND|RD|TH)(.*)$").find(data.inningsTag)
            val tagW = if (am != null) {
                val wNum = paint.measureText(am.groupValues[1])
                // When the tag matches, the number is measured at the current 62 px size, the
                // suffix at 18.6 px and the rest at 30 px, and the three widths are added up.
                paint.textSize = 18.599998f; val wSup = paint.measureText(am.groupValues[2])
                paint.textSize = 30f;        val wRest = paint.measureText(am.groupValues[3])
                wNum + wSup + wRest
            } else { paint.textSize = 30f; paint.measureText(data.inningsTag) }
            val sizes = L.tagLayout(nameW, tagW, w.toFloat())
            val nameSize = 62f * sizes[0]
            paint.setShadowLayer(3f, 1f, 2f, Color.argb(150, 0, 0, 0))
            paint.textSize = nameSize; paint.color = WHITE
            paint.style = Paint.Style.FILL; paint.alpha = 255
            val nfm = paint.fontMetrics
            // The name is drawn at NAME_ZONE's left edge, with the same vertical centering as
            // centered, using the scaled size.
            c.drawText(fullName, nx, ny + (nh - (nfm.descent - nfm.ascent)) / 2f - nfm.ascent, paint)
            paint.clearShadowLayer()
        }

        // Flag capsule "16TH GROUP A" — number with suffix raised to cap-height.
        inningsTag(c, data.inningsTag, w, h)

        // ── Score block: gold score, white overs text beneath it ──
        val scoreRight = w * L.SCORE_RIGHT
        paint.typeface = Typeface.create(typeface, Typeface.BOLD)
        // The score is fitted to 13 percent of the width, at most 76 px, and right-aligned so its
        // end lands at 95.6 percent of the width.
        val size = PlayerCardMath.fitTextSize(data.scoreText, w * 0.13f, 76f) { t, s ->
            paint.textSize = s; paint.measureText(t)
        }
        paint.textSize = size
        paint.style = Paint.Style.FILL; paint.alpha = 255
        // A gold vertical gradient covers a band 7.2 percent of the height tall, starting at
        // SCORE_ZONE's top. The score text is centered inside that same band.
        paint.shader = LinearGradient(0f, L.SCORE_ZONE[1] * h, 0f, L.SCORE_ZONE[1] * h + h * 0.072f,
            Color.rgb(255, 233, 168), Color.rgb(205, 158, 66), Shader.TileMode.CLAMP)
        paint.setShadowLayer(3f, 1f, 2f, Color.argb(150, 0, 0, 0))
        val sfm = paint.fontMetrics
        c.drawText(data.scoreText, scoreRight - paint.measureText(data.scoreText),
            L.SCORE_ZONE[1] * h + (h * 0.072f - (sfm.descent - sfm.ascent)) / 2f - sfm.ascent, paint)
        // The shader has to be cleared before drawRight, or the overs line would also be painted
        // with the gradient.
        paint.shader = null; paint.clearShadowLayer()
        // overs line, right-aligned under the score
        drawRight(c, data.oversText,
            scoreRight, L.SCORE_ZONE[1] * h + h * 0.076f,
            w * 0.13f, h * 0.038f, WHITE, 30f, true)

        // ── Extras / Fall-of-wickets: "LABEL: value" auto-shrunk to fit ──
        // The 6 px left inset and 10 px narrower width keep the text off the compartment edges.
        labelValue(c, "EXTRAS: ", data.extrasText, L.EXTRAS_ZONE[0] * w + 6f,
            L.EXTRAS_ZONE[1] * h, (L.EXTRAS_ZONE[2] - L.EXTRAS_ZONE[0]) * w - 10f,
            (L.EXTRAS_ZONE[3] - L.EXTRAS_ZONE[1]) * h, 26f, 16f)
        // With no entries, the whole fall-of-wickets line is skipped, label included.
        if (data.fowEntries.isNotEmpty()) {
            val fowW = (L.FOW_ZONE[2] - L.FOW_ZONE[0]) * w - 10f
            // show names whenever they fit the box, else numbers-only in
            // the same box
            val fullFow = fowText(data.fowEntries, true)
            paint.typeface = Typeface.create(typeface, Typeface.BOLD)
            paint.textSize = 24f
            // The test uses 24 px, the largest size labelValue will try below, so the version with
            // names is chosen only if it fits without any shrinking.
            val fitsFull = paint.measureText("FALL OF WICKETS: ") + paint.measureText(fullFow) <= fowW * 0.98f
            val fow = if (fitsFull) fullFow else fowText(data.fowEntries, false)
            labelValue(c, "FALL OF WICKETS: ", fow, L.FOW_ZONE[0] * w + 6f,
                L.FOW_ZONE[1] * h, fowW, (L.FOW_ZONE[3] - L.FOW_ZONE[1]) * h, 24f, 13f)
        }

        // ── Batting body + its DNB compartment (one slot) ──
        drawBarHeaders(c, w, h)

        // The slot count depends on both the number of batters and whether a DNB line needs its
        // own slot.
        val batSlots = L.battingSlots(data.batting.size, data.dnbNames.isNotEmpty())
        // drawTable lays out the grid first and then calls this block with the area top and the
        // row height it chose, so the text rows sit between the drawn lines.
        drawTable(c, w, h, L.BAT_AREA, batSlots, h * L.PNG_BAT_ROW_H) { top, rowH ->
            var y = top
            data.batting.forEachIndexed { i, row ->
                val nameText = "${i + 1}. ${row.name}"
                // The name is numbered from 1 and fitted to a 24.3 percent wide column, with a
                // maximum size of 72 percent of the row height.
                drawFit(c, nameText, w * L.NAME_X, y, w * L.NAME_W, rowH, WHITE, rowH * 0.72f, true)
                // A not-out batter's dismissal text is drawn in gold; every other dismissal is
                // drawn in white.
                drawFit(c, row.dismissal, w * L.DISMISSAL_X, y, w * L.DISMISSAL_W, rowH,
                    if (row.notOut) GOLD_TEXT else WHITE, rowH * 0.68f, false)
                // The five values line up with the R, B, 4s, 6s and SR pills through the same
                // PILL_CENTERS indices.
                listOf(row.runs.toString(), row.balls.toString(), row.fours.toString(),
                    row.sixes.toString(), row.sr).forEachIndexed { k, txt ->
                    centered(c, txt, L.PILL_CENTERS[k] * w, y, w * 0.068f, rowH,
                        WHITE, rowH * 0.72f, k == 0)  // runs bold
                }
                y += rowH
            }
            if (data.dnbNames.isNotEmpty()) {
                // After the loop, y has moved past every batting row, so the DNB line fills the
                // next slot. Its width runs from the name column to BAT_AREA's right edge minus
                // 1.2 percent.
                labelValue(c, "${data.dnbLabel} ", data.dnbNames, w * L.NAME_X, y,
                    (L.BAT_AREA[2] - L.NAME_X - 0.012f) * w, rowH, rowH * 0.68f, 13f)
            }
        }

        // ── Bowling body ──
        drawTable(c, w, h, L.BOWL_AREA, data.bowling.size.coerceIn(0, 11), h * L.PNG_ROW_H) { top, rowH ->
            var y = top
            data.bowling.forEachIndexed { i, b ->
                drawFit(c, "${i + 1}. ${b.name}", w * L.NAME_X, y, w * L.BOWL_NAME_W, rowH,
                    WHITE, rowH * 0.72f, true)
                // The order here matches the bowling bar's O, M, R, W and ECON pills. Overs and
                // economy are passed through as preformatted strings.
                listOf(b.overs, b.maidens.toString(), b.runs.toString(),
                    b.wickets.toString(), b.econ).forEachIndexed { k, txt ->
                    centered(c, txt, L.PILL_CENTERS[k] * w, y, w * 0.068f, rowH,
                        WHITE, rowH * 0.72f, k == 3)  // wickets bold
                }
                y += rowH
            }
        }

        return bmp
    }

    // ── Shared table chrome ──
    private fun drawTable(c: Canvas, w: Int, h: Int, area: FloatArray,
                          slots: Int, pngRowH: Float, drawRows: (Float, Float) -> Unit) {
        // area holds left, top, right and bottom fractions. The row height comes from rowHeight,
        // which receives the area height, slot count and pngRowH.
        val x0 = area[0] * w
        val y0 = area[1] * h
        val x1 = area[2] * w
        val areaH = h * (area[3] - area[1])
        val y1 = y0 + areaH
        val rowH = TeamCardLayout.rowHeight(areaH, slots, pngRowH)
        paint.style = Paint.Style.FILL; paint.color = LINE_COLOR; paint.alpha = 255
        // Each column divider is a 2 px wide vertical rect running the full height of the area.
        for (dx in TeamCardLayout.COL_DIVIDERS) {
            c.drawRect(dx * w, y0, dx * w + 2f, y1, paint)
        }
        // Even with zero slots, the loop treats the grid as one row.
        val rows = maxOf(slots, 1)
        var y = y0 + rowH
        // Only separators between rows are drawn: none at the top and none after the last row. For
        // example, with 3 slots, a 40 px row height and y0 = 100, lines go at 140 and 180, and the
        // loop stops at 220 because it is past 100 + 120 - 2.
        while (y < y0 + rows * rowH - 2f && y < y1 - 2f) {
            c.drawRect(x0, y, x1, y + 2f, paint)
            y += rowH
        }
        // The rows are drawn after the grid lines, so text sits on top of them.
        drawRows(y0, rowH)
    }

    companion object {
        // Gold text, matching the metallic accents on the frame.
        val GOLD_TEXT = Color.rgb(232, 195, 125)
        val NAVY_TEXT = NAVY
        /**
         * An alpha of 85 out of 255 keeps the grid lines faint over the frame.
         */
        val LINE_COLOR = Color.argb(85, 130, 165, 205)
    }
}

/*
 * Builds a 1280×720 innings-break poster bitmap from a ScoreState. lines() turns the score into a
 * heading plus up to two status strings, and render() calls it, draws those strings centred at
 * fixed baselines, adds the tournament name, a panel of up to eight batting-card rows, and finally
 * the logo or a text fallback at the bottom. A single Paint is reused throughout, and its colour,
 * size, typeface and alignment are changed before each draw, so the order of steps decides how
 * each item looks.
 */
package `in`.fenteria.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

/**
 * Innings-break poster rendered with Android Canvas.
 * "Team  runs/wkts  (ov)" · "X need Y more" / "X won" / "X to bat" ·
 * batting-card rows of those who have batted.
 */
object BreakPoster {
    private const val W = 1280
    private const val H = 720
    private val NAVY = Color.rgb(10, 25, 49)
    private val NAVY2 = Color.rgb(16, 36, 68)
    private val GOLD = Color.rgb(245, 197, 66)
    private val WHITE = Color.WHITE
    private val GREY = Color.rgb(168, 180, 192)

    /**
     * The first entry is always the heading. The batting side falls back to team1 when empty, and
     * the other side is whichever team it is not.
     */
    fun lines(s: ScoreState): List<String> {
        val out = ArrayList<String>()
        out.add("INNINGS BREAK")
        val bat = s.battingTeam.ifEmpty { s.team1 }
        val other = if (bat == s.team1) s.team2 else s.team1
        if (bat.isNotEmpty()) {
            out.add("$bat  ${s.score}/${s.wickets}  (${s.oversStr()} ov)")
        }
        // In the second innings with a target, need is target minus score. For example, a target
        // of 151 against a score of 140 gives "<bat> need 11 more", and any score of 151 or more
        // gives "<bat> won".
        if (s.innings >= 2 && s.target > 0) {
            val need = s.target - s.score
            out.add(if (need > 0) "$bat need $need more" else "$bat won")
        } else {
            if (other.isNotEmpty()) out.add("$other to bat")
        }
        return out
    }

    /**
     * Each call allocates a fresh ARGB_8888 bitmap that the caller receives.
     */
    fun render(s: ScoreState, logo: Bitmap?): Bitmap {
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)

        c.drawColor(NAVY)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 6f
        p.color = GOLD
        // The border is inset 14 px on every side. Style is set back to FILL afterwards because
        // the text and the panel are filled.
        c.drawRect(RectF(14f, 14f, W - 14f, H - 14f), p)
        p.style = Paint.Style.FILL

        val lines = lines(s)
        p.textAlign = Paint.Align.CENTER
        p.typeface = Typeface.DEFAULT_BOLD
        p.color = GOLD
        p.textSize = 84f
        // lines[0] always exists because lines() always adds the heading. Later lines are drawn
        // only if present.
        c.drawText(lines[0], W / 2f, 130f, p)
        p.color = WHITE
        p.textSize = 44f
        if (lines.size > 1) c.drawText(lines[1], W / 2f, 200f, p)
        p.color = GREY
        p.textSize = 34f
        if (lines.size > 2) c.drawText(lines[2], W / 2f, 252f, p)

        if (s.tournament.isNotEmpty()) {
            p.textSize = 26f
            // Drawn in GREY because the colour is still the one set for the third line.
            c.drawText(s.tournament, W / 2f, 292f, p)
        }

        // batting card rows, skipping those yet to bat, from the top
        val rows = s.teamRows.filter { it.status != "YET" }.take(8)
        if (rows.isNotEmpty()) {
            val x0 = 240f
            val x1 = W - 240f
            var y = 340f
            p.color = NAVY2
            // The panel spans from 34 px above the first baseline to 8 px below the last row's
            // slot. For 3 rows that is 306 to 462.
            c.drawRoundRect(RectF(x0, y - 34f, x1, y + rows.size * 38f + 8f), 14f, 14f, p)
            p.textSize = 27f
            for (r in rows) {
                p.textAlign = Paint.Align.LEFT
                p.color = WHITE
                p.typeface = Typeface.DEFAULT_BOLD
                c.drawText(r.name.uppercase().take(22), x0 + 24f, y, p)
                p.typeface = Typeface.DEFAULT
                p.color = GREY
                // The dismissal uses a smaller size, and the size is restored to 27 for the runs
                // and the next row's name.
                p.textSize = 23f
                c.drawText(r.dismissal.take(26), x0 + 360f, y, p)
                p.textAlign = Paint.Align.RIGHT
                p.color = GOLD
                p.typeface = Typeface.DEFAULT_BOLD
                p.textSize = 27f
                c.drawText("${r.runs} (${r.balls})", x1 - 24f, y, p)
                y += 38f
            }
        }

        // Alignment is reset here because the row loop leaves it RIGHT.
        p.textAlign = Paint.Align.CENTER
        if (logo != null) {
            val lh = 64f
            // Height is fixed at 64 and width keeps the aspect ratio, so a 200×100 logo becomes
            // 128 wide. coerceAtLeast(1) avoids dividing by a zero height.
            val lw = lh * logo.width / logo.height.coerceAtLeast(1)
            c.drawBitmap(logo, null, RectF(W / 2f - lw / 2f, H - lh - 26f, W / 2f + lw / 2f, H - 26f), p)
        } else {
            p.color = GOLD
            p.textSize = 40f
            p.typeface = Typeface.DEFAULT_BOLD
            c.drawText("FenteRia", W / 2f, H - 38f, p)
        }
        return bmp
    }
}

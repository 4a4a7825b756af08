/*
 * Draws a player card: name and team at the top, up to four stat boxes in a row, and the match
 * line at the bottom right, all from PlayerCardData. The classic look puts white and gold text
 * on the navy base; the gold look fills the header band and the stat boxes with gold and writes
 * on them in navy. A green or red marker beside the name tells a batsman's card from a bowler's.
 */
package `in`.fenteria.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

class PlayerCardRenderer(ctx: Context) : CardPainter(ctx) {

  @Volatile private var gold = false

  fun setGoldCards(on: Boolean) { gold = on }

  /** Synchronized: CardEngine renders ahead on the score thread while the display renders too, and
   *  the painter's paint is shared. */
  @Synchronized
  fun render(data: PlayerCardData): Bitmap? {
    val w = PlayerCardMath.CARD_W
    val h = PlayerCardMath.CARD_H
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val gold = gold
    cardBase(c, w, h)

    // Header: in the gold look a gold band with navy writing, else white on navy.
    if (gold) fill(c, RectF(6f, 6f, w - 6f, 188f), GOLD, 24f)
    fill(c, RectF(40f, 40f, 52f, 170f), if (data.kind == CardKind.BATSMAN) GREEN else RED, 4f)
    drawFit(c, data.name, 70f, 36f, w - 110f, 86f, if (gold) NAVY else WHITE, 64f, true)
    drawFit(c, data.team, 70f, 124f, w - 110f, 48f, if (gold) NAVY else GREY, 34f, false)
    goldLine(c, 40f, w - 40f, 200f)

    // Stat boxes share the width equally: four boxes of 220 px, or fewer wider ones.
    val boxes = data.boxes.take(4)
    if (boxes.isNotEmpty()) {
      val colW = (w - 80f) / boxes.size
      boxes.forEachIndexed { i, (label, value) ->
        val x = 40f + i * colW
        if (gold) fill(c, RectF(x + 8f, 222f, x + colW - 8f, 400f), GOLD, 18f)
        drawFit(c, value, x + 12f, 228f, colW - 24f, 104f, if (gold) NAVY else WHITE, 72f, true, alignLeft = false)
        drawFit(c, label, x + 12f, 338f, colW - 24f, 48f, if (gold) NAVY else GOLD, 28f, false, alignLeft = false)
      }
    }
    drawRight(c, data.matchLine, w - 40f, 420f, w - 80f, 60f, WHITE, 32f, false)
    return bmp
  }

  private fun fill(c: Canvas, r: RectF, color: Int, radius: Float) {
    paint.style = Paint.Style.FILL
    paint.color = color
    paint.alpha = 255
    c.drawRoundRect(r, radius, radius, paint)
  }
}

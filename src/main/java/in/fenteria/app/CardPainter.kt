/*
 * Provides a base for card painters: a shared typeface and one Paint that all the drawing helpers
 * reuse. Because the paint is shared, each helper sets every property it relies on before drawing.
 * drawFit and drawRight shrink text to the box width through PlayerCardMath.fitTextSize and then
 * centre it vertically.
 */
package `in`.fenteria.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

abstract class CardPainter(ctx: Context) {

  /**
   * Falls back to the default bold face if the font asset cannot be loaded.
   */
  protected val typeface: Typeface = try {
    Typeface.createFromAsset(ctx.assets, "Oswald.ttf")
  } catch (e: Exception) {
    Typeface.DEFAULT_BOLD
  }


  protected val paint = Paint(Paint.ANTI_ALIAS_FLAG)

  protected fun drawFit(c: Canvas, text: String, x: Float, y: Float, w: Float, h: Float,
                        color: Int, maxSize: Float, bold: Boolean, alignLeft: Boolean = true) {
    if (text.isEmpty()) return
    paint.typeface = if (bold) Typeface.create(typeface, Typeface.BOLD) else typeface
    // The measuring lambda changes the shared paint's size, so the chosen size is applied again
    // afterwards.
    val size = PlayerCardMath.fitTextSize(text, w, maxSize) { t, s -> paint.textSize = s; paint.measureText(t) }
    paint.textSize = size
    paint.color = color
    paint.style = Paint.Style.FILL
    paint.alpha = 255
    val tw = paint.measureText(text)
    val fm = paint.fontMetrics
    val th = fm.descent - fm.ascent
    // Left alignment insets by 2% of the width, e.g. x=0, w=200 gives tx=4; otherwise the text is
    // centred.
    val tx = if (alignLeft) x + w * 0.02f else x + (w - tw) / 2f
    // Ascent is negative, so subtracting it turns the centred box top into the baseline.
    val ty = y + (h - th) / 2f - fm.ascent
    c.drawText(text, tx, ty, paint)
  }

  protected fun drawRight(c: Canvas, text: String, rightX: Float, y: Float, w: Float, h: Float,
                          color: Int, maxSize: Float, bold: Boolean) {
    if (text.isEmpty()) return
    paint.typeface = if (bold) Typeface.create(typeface, Typeface.BOLD) else typeface
    val size = PlayerCardMath.fitTextSize(text, w, maxSize) { t, s -> paint.textSize = s; paint.measureText(t) }
    paint.textSize = size
    paint.color = color
    paint.style = Paint.Style.FILL
    paint.alpha = 255
    val tw = paint.measureText(text)
    val fm = paint.fontMetrics
    val th = fm.descent - fm.ascent
    // Places the text so it ends exactly at rightX.
    c.drawText(text, rightX - tw, y + (h - th) / 2f - fm.ascent, paint)
  }

  protected fun cardBase(c: Canvas, w: Int, h: Int) {
    paint.style = Paint.Style.FILL
    paint.color = NAVY
    paint.alpha = 245
    // The fill is inset 4px and the outline 6px, so the stroke sits just inside the fill edge.
    c.drawRoundRect(RectF(4f, 4f, w - 4f, h - 4f), 26f, 26f, paint)

    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 5f
    paint.color = GOLD
    paint.alpha = 255
    c.drawRoundRect(RectF(6f, 6f, w - 6f, h - 6f), 24f, 24f, paint)
  }

  protected fun goldLine(c: Canvas, x0: Float, x1: Float, y: Float) {
    paint.style = Paint.Style.FILL
    paint.color = GOLD
    paint.alpha = 255
    c.drawRect(x0, y, x1, y + 3f, paint)
  }

  companion object {
    val NAVY  = Color.rgb(10, 25, 49)
    val GOLD  = Color.rgb(245, 197, 66)
    val WHITE = Color.WHITE
    val GREY  = Color.rgb(168, 180, 192)
    val RED   = Color.rgb(248, 113, 113)
    val GREEN = Color.rgb(74, 222, 128)
  }
}

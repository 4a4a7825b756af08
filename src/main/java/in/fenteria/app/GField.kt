package `in`.fenteria.app

/** One layout box in reference pixels, with text size limit, weight, alignment and color. */
data class GField(
  val l: Float,
  val t: Float,
  val r: Float,
  val b: Float,
  val maxPx: Float,
  val weight: Int,
  val align: Char,
  val color: Int,
)

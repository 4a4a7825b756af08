/*
 * Fits a fixed-size animation frame on the output surface, keeping its aspect ratio.
 */
package `in`.fenteria.app

object IntroMath {
    /**
     * The largest frame-shaped rect centred on the surface, in GL NDC, as [left, bottom, right,
     * top] like SponsorPlaceMath.rectNdc. A 960x540 frame on a 1080x1080 surface fills the width
     * and spans y from -0.5625 to 0.5625; a degenerate size fills the whole surface.
     */
    fun fitRectNdc(surfaceW: Int, surfaceH: Int, frameW: Int, frameH: Int): FloatArray {
        if (surfaceW <= 0 || surfaceH <= 0 || frameW <= 0 || frameH <= 0) return floatArrayOf(-1f, -1f, 1f, 1f)
        val surfaceAspect = surfaceW.toFloat() / surfaceH
        val frameAspect = frameW.toFloat() / frameH
        // A wider frame fills the width and shrinks in height; a taller one the reverse.
        val sx = if (frameAspect >= surfaceAspect) 1f else frameAspect / surfaceAspect
        val sy = if (frameAspect >= surfaceAspect) surfaceAspect / frameAspect else 1f
        return floatArrayOf(-sx, -sy, sx, sy)
    }
}

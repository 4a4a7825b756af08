/*
 * Holds the outro pack's timing, frame size and edge color, and fits its frames to a surface
 * through IntroMath using the 960x540 size.
 */
package `in`.fenteria.app

/**
 * The outro animation pack: a 3566ms, 107-frame sequence at 30fps with 960x540 frames.
 * Fitted to the surface with the same aspect-preserving fit rect as [IntroMath].
 */
object OutroMath {
    const val FRAMES = 107
    const val FPS = 30
    /**
     * 107 frames at 30fps last 3566.7ms, truncated here.
     */
    const val DURATION_MS = 3566L

    const val FRAME_W = 960
    const val FRAME_H = 540

    val BG_EDGE = intArrayOf(25, 27, 18)
    /** [BG_EDGE] packed as 0xRRGGBB. */
    const val BG_COLOR = 0x191B12

    fun fitRectNdc(surfaceW: Int, surfaceH: Int): FloatArray =
        IntroMath.fitRectNdc(surfaceW, surfaceH, FRAME_W, FRAME_H)
}

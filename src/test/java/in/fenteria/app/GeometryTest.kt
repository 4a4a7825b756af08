/*
 * Job 19: renderer geometry. CameraMath matrices, rotation hysteresis, degenerate fallback, zoom
 * crop, ticker, watermark and outro timeline; the outro frame fit (OutroMath through IntroMath);
 * PlayerCardMath.cardRectFor; SponsorPlaceMath; CameraFilterMath; ReplayMath. Expected numbers are
 * the worked examples in the doc comments.
 */
package `in`.fenteria.app

import `in`.fenteria.app.CameraMath as C
import `in`.fenteria.app.SponsorPlaceMath as S
import org.junit.Assert.*
import org.junit.Test

class GeometryTest {
    /**
     * Elements are compared with an absolute tolerance of 0.001, so expected values written to
     * four decimals, such as 0.3164, still pass.
     */
    private fun near(exp: FloatArray, act: FloatArray) = assertArrayEquals(exp, act, 1e-3f)
    /**
     * The 4x4 identity laid out column-major: the ones sit at indices 0, 5, 10 and 15.
     */
    private val id = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
    /**
     * Builds a column-major 4x4 whose upper-left 2x2 holds the first column (m00, m10) at indices
     * 0 and 1 and the second (m01, m11) at 4 and 5, with z and w left as identity, so each camera
     * case shows only its scale, mirror and rotation terms.
     */
    private fun mat(m00: Float, m10: Float, m01: Float, m11: Float) =
        floatArrayOf(m00, m10, 0f, 0f, m01, m11, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)

    /**
     * A 1920x1080 frame on a square surface keeps the full width, and its half-height in NDC is
     * 1080/1920 = 0.5625.
     */
    @Test fun outroFrameFitsSquareSurfaceJob19() {
        near(floatArrayOf(-1f, -0.5625f, 1f, 0.5625f), OutroMath.fitRectNdc(1080, 1080))
    }

    /**
     * On 1080x1920 the width is full and the height is 0.5625 × 1080/1920 = 0.3164. On 2560x1080
     * the height is full and the width is (1920/1080)/(2560/1080) = 0.75. A zero width yields the
     * full rect rather than a division by zero. IntroMath takes the frame size explicitly:
     * 500x1000 on 1000x1000 gives half the width.
     */
    @Test fun fitRectKeepsFrameAspectOnAnySurface() {
        near(floatArrayOf(-1f, -1f, 1f, 1f), OutroMath.fitRectNdc(1920, 1080))
        near(floatArrayOf(-1f, -0.3164f, 1f, 0.3164f), OutroMath.fitRectNdc(1080, 1920))
        near(floatArrayOf(-0.75f, -1f, 0.75f, 1f), OutroMath.fitRectNdc(2560, 1080))
        near(floatArrayOf(-1f, -1f, 1f, 1f), OutroMath.fitRectNdc(0, 1080))
        near(floatArrayOf(-0.5f, -1f, 0.5f, 1f), IntroMath.fitRectNdc(1000, 1000, 500, 1000))
    }

    /**
     * Runs the same 1920x1080 camera on a 1080x1920 surface throughout, so each case changes one
     * argument from the plain fit.
     */
    @Test fun cameraMvpFitsFillsRotatesAndMirrors() {
        // A y-flipping texture transform in column-major form: -1 at index 5 and a translation of
        // 1 at index 13.
        val flipY = floatArrayOf(1f, 0f, 0f, 0f, 0f, -1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 1f)
        assertArrayEquals(doubleArrayOf(960.0, 0.0, 0.0, -540.0, 960.0, 540.0), C.texelTransform(flipY, 1920, 1080), 1e-9)
        // Landscape camera on a portrait surface at beta 0: fit pins the width, fill equals cover.
        near(mat(1f, 0f, 0f, 0.3164f), C.cameraMvp(id, 1920, 1080, 1080, 1920, 0, 0, false, false))
        // The mirror flag negates only the x scale.
        near(mat(-1f, 0f, 0f, 0.3164f), C.cameraMvp(id, 1920, 1080, 1080, 1920, 0, 0, false, true))
        // Passing the flipping texture transform negates only the y scale.
        near(mat(1f, 0f, 0f, -0.3164f), C.cameraMvp(flipY, 1920, 1080, 1080, 1920, 0, 0, false, false))
        // With the fill flag set, the result equals coverMvp for the same sizes.
        near(C.coverMvp(1920, 1080, 1080, 1920), C.cameraMvp(id, 1920, 1080, 1080, 1920, 0, 0, true, false))
        // Cover scales x by 1/0.3164 = 3.1605, so the height fills the surface and the width
        // overflows.
        near(mat(3.1605f, 0f, 0f, 1f), C.coverMvp(1920, 1080, 1080, 1920))
        // Sensor 90 upright on a portrait surface: beta 270 turns the landscape frame to fill it exactly.
        near(mat(0f, -1f, 1f, 0f), C.cameraMvp(id, 1920, 1080, 1080, 1920, 90, 0, false, false))
        // The flip180 argument negates every term of the quarter turn.
        near(mat(0f, 1f, -1f, 0f), C.cameraMvp(id, 1920, 1080, 1080, 1920, 90, 0, false, false, flip180 = true))
    }

    @Test fun degenerateCameraMatrixFallsBackToIdentityAndClampedSizes() {
        val good = C.cameraMvp(id, 1920, 1080, 1080, 1920, 0, 0, false, false)
        // An all-zero texture matrix gives the same result as the identity.
        near(good, C.cameraMvp(FloatArray(16), 1920, 1080, 1080, 1920, 0, 0, false, false))
        // A zero surface width gives the same matrix as a width of 1.
        near(C.cameraMvp(id, 1920, 1080, 1, 1920, 0, 0, true, false),
            C.cameraMvp(id, 1920, 1080, 0, 1920, 0, 0, true, false))
        // A NaN term counts as degenerate.
        assertTrue(C.isDegenerateMvp(Double.NaN, 0.0, 0.0, 1.0))
        // The determinant is 1·1 − 2·0.5 = 0, so this counts as degenerate.
        assertTrue(C.isDegenerateMvp(1.0, 2.0, 0.5, 1.0))
        // The determinant is 0·0 − (−1)(1) = 1, so a quarter turn is not degenerate.
        assertFalse(C.isDegenerateMvp(0.0, -1.0, 1.0, 0.0))
    }

    @Test fun overlayAndTopBandPinTheirEdgesAndStripBarHeightFollows() {
        val o = C.overlayMvp(1280, 720, 1080, 1920)
        // The y translation −0.6836 equals the scale 0.3164 minus 1, so the overlay's bottom edge
        // lands exactly at −1.
        assertEquals(0.3164f, o[5], 1e-4f); assertEquals(-0.6836f, o[13], 1e-4f)
        val t = C.topBandMvp(1280, 160, 1280, 720)
        // Scale plus translation equals 1, so the band's top edge is at +1; the scale is 160/720 =
        // 0.2222.
        assertEquals(1f, t[5] + t[13], 1e-6f); assertEquals(0.2222f, t[5], 1e-4f)
        assertEquals(187.2, C.stripBarHeightPx(1280, 720), 1e-3)
        assertEquals(158.0, C.stripBarHeightPx(1080, 1920), 0.5)
        // A zero width yields a bar height of 0.
        assertEquals(0.0, C.stripBarHeightPx(0, 720), 0.0)
    }

    @Test fun rotationSnapsInvertsAndHoldsInsideTheHysteresisBand() {
        // With the flag set, effectiveBetaDeg returns 90, the opposite of the upright 270.
        assertEquals(270, C.uprightBetaDeg(90, 0))
        assertEquals(90, C.effectiveBetaDeg(90, 0, true))
        // Orientation 100 maps to display 270 and 270 maps to 90, and 45 already counts as 270.
        assertEquals(270, C.displayDegFromOrientation(100))
        assertEquals(270, C.displayDegFromOrientation(45))
        assertEquals(0, C.displayDegFromOrientation(350))
        assertEquals(90, C.displayDegFromOrientation(270))
        // Starting from 0, a reading of 60 switches to 270 but 50 stays at 0; on the other side,
        // 310 stays at 0 while 300 switches to 90. This shows a band around each boundary where
        // the current value is held.
        assertEquals(270, C.nextDisplayDeg(0, 60))
        assertEquals(0, C.nextDisplayDeg(0, 50))
        assertEquals(0, C.nextDisplayDeg(0, 310))
        assertEquals(90, C.nextDisplayDeg(0, 300))
        assertEquals(0, C.nextDisplayDeg(90, 350))
        // When the second argument is −1, the third argument (180) is returned.
        assertEquals(90, C.resolveDisplayDeg(90, 0, 0))
        assertEquals(270, C.resolveDisplayDeg(270, 90, 0))
        assertEquals(270, C.resolveDisplayDeg(0, 60, 0))
        assertEquals(180, C.resolveDisplayDeg(0, -1, 180))
    }

    @Test fun zoomCropIsCenteredFittedAndBounded() {
        // Results read as left, top, width, height. A 16:9 crop of 4000x3000 is 4000x2250, and
        // zoom 2 halves it to 2000x1125, placed at ((4000−2000)/2, (3000−1125)/2 rounded down) =
        // (1000, 937).
        assertArrayEquals(intArrayOf(1000, 937, 2000, 1125), C.zoomCropRect(4000, 3000, 16, 9, 2.0))
        // Zoom 0.5 gives the same crop as zoom 1: the full-width 4000x2250 crop at top 375.
        assertArrayEquals(intArrayOf(0, 375, 4000, 2250), C.zoomCropRect(4000, 3000, 16, 9, 0.5))
        // A 9:16 crop is 1687 wide, centred at left 1156.
        assertArrayEquals(intArrayOf(1156, 0, 1687, 2999), C.zoomCropRect(4000, 3000, 9, 16, 1.0))
        // Even a 1x1 sensor yields a crop of at least 1x1.
        assertArrayEquals(intArrayOf(0, 0, 1, 1), C.zoomCropRect(1, 1, 16, 9, 1.0))
        // The zoom is kept between 1 and the cap, and a cap below 1 yields 1.
        assertEquals(1f, C.clampZoom(0.5f, 8f)); assertEquals(8f, C.clampZoom(12f, 8f))
        assertEquals(1f, C.clampZoom(3f, 0.5f))
        // In these cases the cap never goes below 1 or above 100, and a second argument of 0 gives
        // 100.
        assertEquals(8f, C.effectiveCropCap(8f, 0.5f)); assertEquals(5f, C.effectiveCropCap(50f, 2f))
        assertEquals(100f, C.effectiveCropCap(500f, 0f)); assertEquals(1f, C.effectiveCropCap(0.5f, 0.5f))
    }

    @Test fun tickerTileCoversScreenAndScrollWraps() {
        // The width grows with the screen width but stops at 4096, and a zero screen width gives
        // 1280.
        assertEquals(1500, C.tickerTileWidth(500))
        assertEquals(4000, C.tickerTileWidth(2000))
        assertEquals(4096, C.tickerTileWidth(3000))
        assertEquals(1280, C.tickerTileWidth(0))
        assertEquals(0.9333f, C.tickerUvOffset(10_000, 1500), 1e-4f)
        // A zero tile width or a negative time gives an offset of 0.
        assertEquals(0f, C.tickerUvOffset(10_000, 0)); assertEquals(0f, C.tickerUvOffset(-5, 1500))
        assertEquals(50f, C.tickerOffsetPx(2_500, 300f), 1e-4f)
    }

    @Test fun watermarkAndSponsorLogoPlacement() {
        // The logo is 0.4 NDC wide (256 px) and 0.1778 NDC tall (64 px), keeping its 4:1 shape,
        // with the right edge at 0.96 and the bottom at −0.45.
        near(floatArrayOf(0.56f, -0.45f, 0.96f, -0.2722f), C.watermarkRect(1280, 720, 400, 100))
        // Pixel coordinates inside the 1280x200 band: a 500x100 logo becomes 250x50. Setting the
        // flag moves it down by 58 px, and a tall 100x400 logo keeps its 1:4 shape at 45x180.
        near(floatArrayOf(14f, 12f, 264f, 62f), C.sponsorLogoRect(1280, 200, 500, 100, false))
        near(floatArrayOf(14f, 70f, 264f, 120f), C.sponsorLogoRect(1280, 200, 500, 100, true))
        near(floatArrayOf(14f, 12f, 59f, 192f), C.sponsorLogoRect(1280, 200, 100, 400, false))
    }

    @Test fun outroPhasesEasingAndTimeline() {
        // The phase boundaries are exact: INTRO through 2299, HOLD from 2300, DONE at 3000.
        assertEquals(C.OutroPhase.INTRO, C.outroPhase(2_299))
        assertEquals(C.OutroPhase.HOLD, C.outroPhase(2_300))
        assertEquals(C.OutroPhase.DONE, C.outroPhase(3_000))
        near(floatArrayOf(0.92f, 0f), C.outroScaleAlpha(0))
        // At 300 of 600 the scale sits midway between 0.92 and 1 and the alpha is 0.5.
        near(floatArrayOf(0.96f, 0.5f), C.outroScaleAlpha(300))
        near(floatArrayOf(1f, 1f), C.outroScaleAlpha(600))
        // A negative time gives the start values of all seven channels.
        near(floatArrayOf(0.7f, 0f, 0.94f, 0f, 0f, 0f, 0f), C.outroTimeline(-50))
        // Channel 1 reaches 1 by 700 and is back at 0 by 1400.
        assertEquals(1f, C.outroTimeline(700)[1], 0f)
        val mid = C.outroTimeline(1_250)
        // At 1250, channel 3 is half done and channel 2 is halfway from 0.94 to 1.
        assertEquals(0.5f, mid[3], 1e-4f); assertEquals(0.97f, mid[2], 1e-4f)
        assertEquals(0f, C.outroTimeline(1_400)[1], 1e-6f)
        assertEquals(0.5f, C.outroTimeline(2_800)[6], 1e-4f)
        near(floatArrayOf(1f, 0f, 1f, 1f, 1f, 1f, 1f), C.outroTimeline(3_000))
    }

    @Test fun playerCardSlidesInHoldsAndFadesOut() {
        val w = PlayerCardMath.CARD_W; val h = PlayerCardMath.CARD_H
        // The five values are x left, y bottom, x right, y top and alpha. At 0 the card is 0.88
        // wide and wholly left of the screen with alpha 0; by 320 it has slid 0.93 to the right at
        // full alpha.
        near(floatArrayOf(-1.88f, -0.456f, -1f, 0.3751f, 0f), PlayerCardMath.cardRectFor(1280, 720, 0, w, h))
        near(floatArrayOf(-0.95f, -0.456f, -0.07f, 0.3751f, 1f), PlayerCardMath.cardRectFor(1280, 720, 320, w, h))
        // At 7790 the alpha is halfway through the fade; from 8000, and at any negative time, all
        // five values are 0.
        assertEquals(0.5f, PlayerCardMath.cardRectFor(1280, 720, 7_790, w, h)[4], 1e-4f)
        near(FloatArray(5), PlayerCardMath.cardRectFor(1280, 720, 8_000, w, h))
        near(FloatArray(5), PlayerCardMath.cardRectFor(1280, 720, -1, w, h))
    }

    @Test fun wideCardIsCenteredShrunkToFitAndRises() {
        // The wide 960x963 card is centred and scaled to about 508x510 px, keeping its shape, with
        // its top at 0.96.
        near(floatArrayOf(-0.397f, -0.456f, 0.397f, 0.96f, 1f),
            PlayerCardMath.cardRectFor(1280, 720, 1_000, 960, 963, 15_000, wide = true))
        val rising = PlayerCardMath.cardRectFor(1280, 720, 140, 960, 963, 15_000, wide = true)
        assertEquals(0.5f, rising[4], 1e-4f)
        // Halfway through the rise the bottom sits at 190.44 px, converted as px·2/720 − 1.
        assertEquals(190.44f * 2 / 720 - 1, rising[1], 1e-4f)
        // 105 ms before the end of the 15000 span, the alpha is 0.25.
        assertEquals(0.25f, PlayerCardMath.cardRectFor(1280, 720, 14_895, 960, 963, 15_000, wide = true)[4], 1e-4f)
    }

    @Test fun sponsorBoxStaysOnCanvasForDrawHitDragAndPinch() {
        assertEquals(0.10667f, S.heightFrac(0.12f, 2f), 1e-4f)
        // A NaN aspect gives the same result as an aspect of 1.
        assertEquals(S.heightFrac(0.12f, 1f), S.heightFrac(0.12f, Float.NaN), 0f)
        // The left edge is 0.02·2 − 1 = −0.96 and the width is 0.24 NDC, that is 12% of the
        // canvas. The top is 1 − 0.04 = 0.96 and the height is 2 × 0.10667.
        near(floatArrayOf(-0.96f, 0.74667f, -0.72f, 0.96f), S.rectNdc(0.02f, 0.02f, 12, 2f))
        // Out-of-range positions are clamped so the box touches the right and top edges.
        near(floatArrayOf(0.76f, 0.78667f, 1f, 1f), S.rectNdc(5f, -1f, 12, 2f))
        // The hit test uses the clamped box: x 0.88 is inside and 0.5 is not.
        assertTrue(S.contains(5f, -1f, 12, 2f, 0.88f, 0.05f))
        assertFalse(S.contains(5f, -1f, 12, 2f, 0.5f, 0.05f))
        // Dragging is clamped to x 1 − 0.12 = 0.88 and y 0.
        near(floatArrayOf(0.88f, 0f), S.dragTo(0.5f, 0.5f, 12, 2f, 1f, -1f))
        // With aspect 1 the height is 0.21333, so y is clamped to 1 − 0.21333 = 0.78667.
        near(floatArrayOf(0.88f, 0.78667f), S.reclamp(0.9f, 0.95f, 12, 1f))
        // 12 × 1.1 = 13.2 rounds down to 13; 12 × 0.3 = 3.6 is raised to the minimum of 5; 40 × 2
        // = 80 is cut to the maximum of 50; NaN keeps 12.
        assertEquals(13, S.pinch(12, 1.1f)); assertEquals(5, S.pinch(12, 0.3f))
        assertEquals(12, S.pinch(12, Float.NaN)); assertEquals(50, S.pinch(40, 2f))
        assertEquals(0.02f, S.resolveX(Float.NaN, 0.12f), 0f)
        // 640/1280 = 0.5; a zero width gives 0; 800/720 is clamped to 1.
        assertEquals(0.5f, S.normX(640f, 1280), 0f); assertEquals(0f, S.normX(10f, 0))
        assertEquals(1f, S.normY(800f, 720), 0f)
    }

    @Test fun colorFilterAppliesGainSaturationContrastThenClamps() {
        // Both null and an unknown id resolve to NONE, which returns its input unchanged.
        assertEquals("NONE", CameraFilterMath.resolve(null).id)
        assertEquals("NONE", CameraFilterMath.resolve("SEPIA").id)
        val none = CameraFilterMath.resolve("NONE")
        near(floatArrayOf(0.2f, 0.5f, 0.8f), CameraFilterMath.apply(none, 0.2f, 0.5f, 0.8f))
        // SHARP lifts a 0.8 grey to 0.846 on all three channels.
        near(FloatArray(3) { 0.846f }, CameraFilterMath.apply(CameraFilterMath.resolve("SHARP"), 0.8f, 0.8f, 0.8f))
        near(floatArrayOf(0.19165f, 0.52619f, 0.74999f), CameraFilterMath.apply(CameraFilterMath.resolve("WARM"), 0.2f, 0.5f, 0.8f))
        // Pure red under VIVID stays (1, 0, 0) after clamping.
        near(floatArrayOf(1f, 0f, 0f), CameraFilterMath.apply(CameraFilterMath.resolve("VIVID"), 1f, 0f, 0f))
    }

    @Test fun replayWindowSkipsAnimationSpanAndMapsPlaybackTime() {
        val times = listOf(9_999L, 10_000L, 12_000L, 15_000L, 16_000L, 20_000L, 20_001L)
        // Only times from 10000 to 20000 inclusive are kept, so the first and last entries are
        // dropped.
        assertEquals(listOf(1, 2, 3, 4, 5), ReplayMath.window(times, 20_000))
        // The skipped span removes 12000 and 15000 but keeps 16000, so its start is inclusive and
        // its end exclusive.
        assertEquals(listOf(1, 4, 5), ReplayMath.window(times, 20_000, 12_000, 16_000))
        // 500 ms at 30 gives frame 15.
        assertEquals(15, ReplayMath.replayFrameIndex(500, 30))
    }
}

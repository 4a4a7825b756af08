/*
 * Computes, with no GL or Android calls, the numbers the camera renderer and streaming screens
 * need: column-major 4x4 matrices for the camera, overlay, top band and watermark,
 * display-rotation decisions, ticker scrolling, outro animation curves, zoom crops and bitrate and
 * keyframe choices. The camera path runs texelTransform, then the effectiveBetaDeg rotation, then
 * pixel-to-clip scaling, then framingScale. cameraMvp and framingScale each rebuild that same
 * rotated matrix, so the two must stay in step. A degenerate camera matrix falls through
 * fallbackCameraMvp and then coverMvp. Every function is stateless; the only shared data are the
 * constants and option lists.
 */
package `in`.fenteria.app

/**
 * Pure, side-effect-free camera logic. No Android framework; fully JVM-testable.
 */
object CameraMath {

    /** Texture units used by the camera and overlay programs. */
    const val CAMERA_TEX_UNIT = 0
    const val OVERLAY_TEX_UNIT = 0

    /** Length (ms) of the outro scale/alpha ease-in. */
    const val OUTRO_INTRO_MS = 600L
    /** Total outro length in ms. */
    const val OUTRO_TOTAL_MS = 3000L

    /** Format a ticker message into a repeat-ready segment (★ separators, padded ends). */
    fun tickerSegment(text: String): String = "   ★   ${text.trim()}   "

    /** Painted tile width: how many [segWidthPx] segments it takes to cover 1280 px
     *  (at least two), capped at 4096 px. */
    fun tickerTileWidth(segWidthPx: Int): Int {
        // Clamping to 1 keeps the ceiling division below from dividing by zero for an empty or
        // negative segment width.
        val seg = segWidthPx.coerceAtLeast(1)
        // Ceiling division by the segment width: seg 500 gives (500 + 1279) / 500 = 3 repeats, so
        // a 1500 px tile; seg 2000 gives 1, which is raised to 2.
        val reps = ((seg + 1280 - 1) / seg).coerceAtLeast(2)
        // The cap applies after repetition, so seg 3000 gives 6000 and is cut to 4096.
        return (seg * reps).coerceAtMost(4096)
    }

    /** Ticker horizontal scroll offset in UV units [0,1) at [elapsedMs] for a [tileWidthPx]-wide
     *  texture (static at 0). */
    fun tickerUvOffset(elapsedMs: Long, tileWidthPx: Int): Float {
        // A non-positive width or time returns 0, so the ticker starts unscrolled and a zero width
        // never reaches the division.
        if (tileWidthPx <= 0 || elapsedMs <= 0L) return 0f
        // tickerOffsetPx already wraps at the tile width, so the quotient stays in [0, 1); for
        // example 10 s at 140 px/s is 1400 px, and on a 1500 px tile that gives about 0.933.
        val offsetPx = tickerOffsetPx(elapsedMs, tileWidthPx.toFloat())
        return offsetPx / tileWidthPx
    }

    /**
     * Returns 1 only when the allocated width is positive and both allocated dimensions match the
     * bitmap exactly; any size change, or a zero width, returns 0.
     */
    fun texUploadMode(allocW: Int, allocH: Int, bmpW: Int, bmpH: Int): Int =
        if (allocW > 0 && allocW == bmpW && allocH == bmpH) 1 else 0

    /**
     * Each channel must be at most 8, so near-black noise counts as black, but (8, 8, 9) does not.
     */
    fun isBlackPixel(r: Int, g: Int, b: Int): Boolean = r <= 8 && g <= 8 && b <= 8

    /**
     * A non-black center pixel wins whatever the timestamps do; only a black center goes on to the
     * timestamp check, which separates black sampling from stopped frame delivery.
     */
    fun probeVerdict(centerBlack: Boolean, tsAdvancing: Boolean): String = when {
        !centerBlack -> "camera draw OK (picture present in pixels)"
        tsAdvancing -> "SAMPLING BLACK: frames arriving but camera draw is black"
        else -> "NO FRAMES: timestamp stuck, camera delivery stopped"
    }

    /**
     * Symbolic names for GL state changes, so the reset order can be checked as data; the caller
     * maps each value to its GL call.
     */
    enum class GlResetOp {
        BIND_FBO_0, DISABLE_DEPTH_TEST, DISABLE_STENCIL_TEST, DISABLE_SCISSOR_TEST,
        DISABLE_CULL_FACE, DISABLE_BLEND, DEPTH_MASK_TRUE, COLOR_MASK_ALL_TRUE,
        BLEND_EQUATION_ADD, SCISSOR_FULL, VIEWPORT_FULL, CLEAR_COLOR_BLACK, CLEAR_COLOR_DEPTH,
        USE_CAMERA_PROGRAM, ACTIVE_UNIT_CAMERA, BIND_2D_NONE_ON_CAMERA_UNIT,
        BIND_OES_CAMERA, SAMPLER_CAMERA_UNIT,
    }

    /** The ordered GL state resets the camera draw performs. Pure data (no GL) so it is
     *  directly testable; the GL caller issues these ops in this exact order. */
    fun cameraDrawResetOps(): List<GlResetOp> = listOf(
        GlResetOp.BIND_FBO_0,
        GlResetOp.DISABLE_DEPTH_TEST,
        GlResetOp.DISABLE_STENCIL_TEST,
        GlResetOp.DISABLE_SCISSOR_TEST,
        GlResetOp.DISABLE_CULL_FACE,
        GlResetOp.DISABLE_BLEND,
        GlResetOp.DEPTH_MASK_TRUE,
        GlResetOp.COLOR_MASK_ALL_TRUE,
        GlResetOp.BLEND_EQUATION_ADD,
        GlResetOp.SCISSOR_FULL,
        GlResetOp.VIEWPORT_FULL,
        GlResetOp.CLEAR_COLOR_BLACK,
        GlResetOp.CLEAR_COLOR_DEPTH,
        GlResetOp.USE_CAMERA_PROGRAM,
        GlResetOp.ACTIVE_UNIT_CAMERA,
        GlResetOp.BIND_2D_NONE_ON_CAMERA_UNIT, // unbind 2D on the camera unit first
        GlResetOp.BIND_OES_CAMERA,        // then bind OES on the camera unit
        GlResetOp.SAMPLER_CAMERA_UNIT,
    )

    /** Pixel rect of the sponsor logo on the band.
     *  Returns [left, top, right, bottom] in band-image pixels, scaled to fit at most
     *  250 px wide and the band's remaining height (no crop/distortion). */
    fun sponsorLogoRect(bandW: Int, bandH: Int, logoW: Int, logoH: Int,
                        tickerOn: Boolean): FloatArray {
        // Fixed left inset in band pixels.
        val left = 14f
        // The logo starts 70 px down when the ticker is on and 12 px down otherwise, which also
        // shrinks the height available in maxH.
        val top = if (tickerOn) 70f else 12f
        val maxW = 250f
        // The remaining height keeps an 8 px bottom margin and is at least 1, so a very short band
        // still gives a positive scale.
        val maxH = (bandH - top - 8f).coerceAtLeast(1f)
        // One uniform scale, the tighter of the two limits, keeps the logo's aspect; a small logo
        // can be enlarged. Band 1280x200 with the ticker off and logo 500x100 gives maxH 180 and s
        // = min(0.5, 1.8) = 0.5, so the rect is [14, 12, 264, 62].
        val s = minOf(maxW / logoW.coerceAtLeast(1), maxH / logoH.coerceAtLeast(1))
        val w = logoW * s
        val h = logoH * s
        return floatArrayOf(left, top, left + w, top + h)
    }

    /**
     * Takes the 2x2 linear part (indices 0, 1, 4, 5) and the translation (12, 13) of the
     * column-major matrix st and returns [t00, t01, t10, t11, cx, cy] in camera pixels. The t
     * values are half extents per unit of the -1..1 quad, and cx, cy is the mapped center.
     */
    fun texelTransform(st: FloatArray, camW: Int, camH: Int): DoubleArray {
        // Quad x runs -1..1 while texture x runs 0..1, so each matrix term is halved before
        // scaling by the camera size; with an identity st and a 1920x1080 camera, t is [960, 0, 0,
        // 540].
        val t00 = st[0].toDouble() * camW / 2.0
        val t01 = st[4].toDouble() * camW / 2.0
        val t10 = st[1].toDouble() * camH / 2.0
        val t11 = st[5].toDouble() * camH / 2.0
        // The center is the matrix applied to texture point (0.5, 0.5), scaled to pixels; with
        // identity and 1920x1080 it is (960, 540).
        val cx = camW * (st[0] / 2.0 + st[4] / 2.0 + st[12])
        val cy = camH * (st[1] / 2.0 + st[5] / 2.0 + st[13])
        return doubleArrayOf(t00, t01, t10, t11, cx, cy)
    }

    /** Sensor-upright rotation for the current display rotation:
     *  upright = (displayDeg - sensorDeg) normalized to [0, 360). */
    fun uprightBetaDeg(sensorDeg: Int, displayDeg: Int): Int {
        // Adding 360 before the second modulo keeps negative differences in range: sensor 90 with
        // display 0 gives (-90 + 360) % 360 = 270.
        return ((displayDeg - sensorDeg) % 360 + 360) % 360
    }

    /** Final texture rotation: upright rotation plus an optional 180 degree correction. */
    fun effectiveBetaDeg(sensorDeg: Int, displayDeg: Int, flip180: Boolean): Int {
        // The upright value is already in [0, 360), so adding 180 can reach 450; the final modulo
        // folds it back, for example 270 + 180 becomes 90.
        return (uprightBetaDeg(sensorDeg, displayDeg) + if (flip180) 180 else 0) % 360
    }

    /** Display rotation (0/90/180/270) for an orientation reading: the orientation is
     *  snapped to the nearest right angle and inverted. */
    fun displayDegFromOrientation(orientationDeg: Int): Int {
        // Adding 45 and then floor-dividing by 90 rounds to the nearest right angle, with a tie
        // going upward. For example 100 becomes 145 / 90 * 90 = 90, 45 becomes 90, and 350 becomes
        // 360 % 360 = 0.
        val snapped = (orientationDeg + 45) / 90 * 90 % 360
        // Inverts the snapped value, so orientation 90 gives display 270, orientation 270 gives
        // 90, and 0 stays 0.
        return (360 - snapped) % 360
    }

    /** Resolve the render display rotation. [windowManagerDeg] is the WM rotation
     *  (0/90/180/270); [orientationDeg] is the raw sensor orientation (0-359, or -1 if
     *  unknown); [currentDeg] is the current display rotation.
     *  wm 90 -> 90; wm 270 -> 270; otherwise a valid sensor reading updates the rotation
     *  through [nextDisplayDeg], and an unknown one keeps [currentDeg]. */
    fun resolveDisplayDeg(
        windowManagerDeg: Int, orientationDeg: Int, currentDeg: Int,
    ): Int = when (windowManagerDeg) {
        // A window-manager value of 90 or 270 wins outright; the orientation reading and the
        // current value are ignored.
        90 -> 90
        270 -> 270
        else -> if (orientationDeg >= 0) nextDisplayDeg(currentDeg, orientationDeg)
                else currentDeg
    }

    /** Hysteretic display-deg update: switch to the snapped candidate only when the
     *  orientation lies within 35° of that candidate's own center; otherwise keep
     *  the current value. */
    fun nextDisplayDeg(currentDisplayDeg: Int, orientationDeg: Int): Int {
        if (orientationDeg < 0) return currentDisplayDeg          // no valid sensor
        val candidate = displayDegFromOrientation(orientationDeg)
        // When the snap already equals the current value it is returned without the distance test.
        if (candidate == currentDisplayDeg) return currentDisplayDeg
        // Orientation angle at the center of the candidate's bucket.
        val center = (360 - candidate) % 360
        // Circular distance: the absolute difference taken mod 360 and folded above 180, so 350
        // against 0 counts as 10. Current 0 with orientation 60 gives candidate 270, center 90 and
        // d 30, so the rotation switches. Orientation 50 gives d 40, so it stays at 0. Each
        // boundary therefore has a 10-degree band in which the old rotation holds.
        var d = kotlin.math.abs(orientationDeg - center) % 360
        if (d > 180) d = 360 - d
        return if (d <= 35) candidate else currentDisplayDeg
    }

    /**
     * Framing scale (>0) that fits ([fill] false) or fills ([fill] true) an [outW]x[outH]
     * surface with the camera rect rotated by the effective beta: the inverse of the
     * rotated rect's half extents in clip space.
     */
    fun framingScale(
        st: FloatArray, camW: Int, camH: Int, outW: Int, outH: Int, sensorDeg: Int, displayDeg: Int,
        fill: Boolean, flip180: Boolean = false,
    ): Double {
        // Must build exactly the rotated matrix cameraMvp builds, or the returned factor would
        // size a different rect than the one drawn.
        val t = texelTransform(st, camW, camH)
        val beta = Math.toRadians(effectiveBetaDeg(sensorDeg, displayDeg, flip180).toDouble())
        val c = kotlin.math.cos(beta); val s = kotlin.math.sin(beta)
        // Rotates the texel transform by beta: r = R(beta) applied to the 2x2 t.
        val r00 = c * t[0] - s * t[2]; val r01 = c * t[1] - s * t[3]
        val r10 = s * t[0] + c * t[2]; val r11 = s * t[1] + c * t[3]
        // Pixel-to-clip factors. An output size of 0 makes these infinite, and the resulting
        // non-finite matrix is caught by cameraMvp's isDegenerateMvp check.
        val sx = 2.0 / outW; val sy = 2.0 / outH
        val a = sx * r00; val b = sx * r01; val cc = sy * r10; val d = sy * r11
        var hw = 0.0
        var hh = 0.0
        // Evaluating the unit quad's four corners (±1, ±1) gives the rotated rect's largest
        // absolute clip x (hw) and clip y (hh).
        for (dx in doubleArrayOf(-1.0, 1.0)) for (dy in doubleArrayOf(-1.0, 1.0)) {
            hw = maxOf(hw, kotlin.math.abs(a * dx + b * dy))
            hh = maxOf(hh, kotlin.math.abs(cc * dx + d * dy))
        }
        // A zero extent is replaced by 1 so the reciprocals below stay finite.
        if (hw <= 0.0) hw = 1.0
        if (hh <= 0.0) hh = 1.0
        val fw = 1.0 / hw; val fh = 1.0 / hh
        // Identity st, camera 1920x1080, output 1080x1920 and beta 0 give hw 1.778 and hh 0.5625.
        // Fit returns 0.5625 so the width just fits; fill returns 1.778 so the height fills. At
        // beta 90 both extents are 1, so both modes return 1.
        return if (fill) maxOf(fw, fh) else minOf(fw, fh)
    }

    /**
     * Column-major camera MVP: the texel transform rotated by the effective beta,
     * mapped to clip space for the output size and scaled by [framingScale].
     * `mirrorX` negates column 0. A degenerate result falls back to [fallbackCameraMvp].
     */
    fun cameraMvp(
        st: FloatArray, camW: Int, camH: Int, outW: Int, outH: Int,
        sensorDeg: Int, displayDeg: Int, fill: Boolean, mirrorX: Boolean,
        flip180: Boolean = false,
    ): FloatArray {
        // Same rotation and scaling steps as framingScale.
        val t = texelTransform(st, camW, camH)
        val uA = t[0]; val uB = t[1]; val vA = t[2]; val vB = t[3]
        val beta = Math.toRadians(effectiveBetaDeg(sensorDeg, displayDeg, flip180).toDouble())
        val c = kotlin.math.cos(beta); val s = kotlin.math.sin(beta)
        val r00 = c * uA - s * vA; val r01 = c * uB - s * vB
        val r10 = s * uA + c * vA; val r11 = s * uB + c * vB
        val sx = 2.0 / outW; val sy = 2.0 / outH
        var m00 = sx * r00; var m01 = sx * r01
        var m10 = sy * r10; var m11 = sy * r11
        // Applying this factor makes the larger extent (fill) or the smaller extent (fit) exactly
        // 1 in clip space.
        val f = framingScale(st, camW, camH, outW, outH, sensorDeg, displayDeg, fill, flip180)
        m00 *= f; m01 *= f; m10 *= f; m11 *= f
        // The translation stays zero, so the camera quad is always centered on the surface.
        var m03 = 0.0; val m13 = 0.0
        // m00 and m01 form the row that produces output x, so negating them flips the picture
        // horizontally.
        if (mirrorX) { m00 = -m00; m01 = -m01; m03 = -m03 }
        // This catches zero output sizes, an all-zero st, or NaN values, and rebuilds the matrix
        // from clamped sizes and an identity transform.
        if (isDegenerateMvp(m00, m01, m10, m11)) {
            return fallbackCameraMvp(camW, camH, outW, outH, sensorDeg, displayDeg, fill, mirrorX, flip180)
        }
        // In column-major order the first four entries are column 0 (m00, m10), so m01 lands at
        // index 4 and m11 at index 5.
        return floatArrayOf(
            m00.toFloat(), m10.toFloat(), 0f, 0f,
            m01.toFloat(), m11.toFloat(), 0f, 0f,
            0f, 0f, 1f, 0f,
            m03.toFloat(), m13.toFloat(), 0f, 1f
        )
    }

    /** True when a 2x2 MVP would be non-finite or non-invertible (zero/NaN/Inf dims). */
    fun isDegenerateMvp(m00: Double, m01: Double, m10: Double, m11: Double): Boolean {
        // The NaN and infinity tests must come first, because a NaN determinant compares false
        // against 1e-9 and would otherwise pass as valid.
        if (m00.isInfinite() || m00.isNaN() || m01.isInfinite() || m01.isNaN()
            || m10.isInfinite() || m10.isNaN() || m11.isInfinite() || m11.isNaN()) return true
        // A determinant near zero means the quad collapses to a line or a point.
        return kotlin.math.abs(m00 * m11 - m01 * m10) < 1e-9
    }

    /**
     * Fallback when the sensor geometry is degenerate: the same rotation and framing
     * computed from an identity texture transform and dimensions clamped to at least 1,
     * and a plain [coverMvp] if that is still degenerate.
     */
    fun fallbackCameraMvp(
        camW: Int, camH: Int, outW: Int, outH: Int, sensorDeg: Int, displayDeg: Int,
        fill: Boolean, mirrorX: Boolean, flip180: Boolean = false,
    ): FloatArray {
        // Clamping every size to at least 1 removes the zero dimensions that can make the primary
        // path degenerate.
        val cw = camW.coerceAtLeast(1); val ch = camH.coerceAtLeast(1)
        val ow = outW.coerceAtLeast(1); val oh = outH.coerceAtLeast(1)
        // identity texture transform
        val idT = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
        // With the identity transform, t becomes [cw/2, 0, 0, ch/2, cw/2, ch/2].
        val t = texelTransform(idT, cw, ch)
        val beta = Math.toRadians(effectiveBetaDeg(sensorDeg, displayDeg, flip180).toDouble())
        val c = kotlin.math.cos(beta); val s = kotlin.math.sin(beta)
        val r00 = c * t[0] - s * t[2]; val r01 = c * t[1] - s * t[3]
        val r10 = s * t[0] + c * t[2]; val r11 = s * t[1] + c * t[3]
        val sx = 2.0 / ow; val sy = 2.0 / oh
        var m00 = sx * r00; var m01 = sx * r01
        var m10 = sy * r10; var m11 = sy * r11
        val f = framingScale(idT, cw, ch, ow, oh, sensorDeg, displayDeg, fill, flip180)
        m00 *= f; m01 *= f; m10 *= f; m11 *= f
        // Same horizontal flip as in cameraMvp.
        if (mirrorX) { m00 = -m00; m01 = -m01 }
        // still degenerate: plain cover scale
        if (isDegenerateMvp(m00, m01, m10, m11)) return coverMvp(cw, ch, ow, oh)
        // Same column-major layout as cameraMvp, with zero translation.
        return floatArrayOf(
            m00.toFloat(), m10.toFloat(), 0f, 0f,
            m01.toFloat(), m11.toFloat(), 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )
    }

    /**
     * Camera-session rebuild decision: rebuild when the camera is not open, no session
     * texture id is known, or the session's texture id differs from the current one.
     */
    fun needsSessionRebuild(sessionStId: Int, currentStId: Int, cameraOpen: Boolean): Boolean =
        !cameraOpen || sessionStId == 0 || sessionStId != currentStId

    /** Recording countdown number (3,2,1 then 0=done) for elapsed ms —
     *  one beat per [stepMs]. < 0 (not started) -> [steps]. */
    fun countdownNumber(elapsedMs: Long, stepMs: Long = 1000L, steps: Int = 3): Int {
        // Any negative time, meaning not started, shows the full count, for example 3.
        if (elapsedMs < 0) return steps
        // Clamping stepMs to 1 avoids division by zero; 2500 ms gives beat 2, so the display shows
        // 1, and 3000 ms gives 0.
        val beat = (elapsedMs / stepMs.coerceAtLeast(1L)).toInt()
        // Beats past the end clamp to 0 instead of going negative.
        return (steps - beat).coerceAtLeast(0)
    }

    /** True once the 3-beat countdown has fully elapsed (0) — encoder may start. */
    fun countdownFinished(elapsedMs: Long): Boolean = countdownNumber(elapsedMs) == 0

    /** The encoder may only start once the countdown is done, in live mode, when it
     *  has not started yet and the session has not ended. */
    fun shouldStartEncoder(
        countdownDone: Boolean, liveMode: Boolean,
        encoderStarted: Boolean, sessionEnded: Boolean,
    ): Boolean = countdownDone && liveMode && !encoderStarted && !sessionEnded

    /** The outro plays in live mode with a live engine, unless it is already playing. */
    fun outroShouldPlay(liveMode: Boolean, engineLive: Boolean, outroInProgress: Boolean): Boolean =
        liveMode && engineLive && !outroInProgress

    /** Encoder target bitrate (bps) for an output long side + fps. */
    fun bitRateFor(w: Int, h: Int, fps: Int): Int {
        // Tiers use the long side, so portrait and landscape outputs of the same size get the same
        // rate.
        val longSide = maxOf(w, h)
        val base = when {
            longSide >= 3840 -> 32_000_000  // 4K ~32 Mbps
            longSide >= 1920 -> 16_000_000  // 1080p ~16 Mbps
            longSide >= 1280 -> 8_000_000   // 720p ~8 Mbps
            else             -> 2_500_000   // 480p ~2.5 Mbps
        }
        // Multiplying before dividing keeps the integer result exact: 1920x1080 at 60 fps gives
        // 24,000,000, and the largest value, 48,000,000, fits in an Int.
        return if (fps >= 60) base * 3 / 2 else base   // 60 fps x1.5
    }

    /** Manual bitrate tiers: the option ladder shown in the picker, and a default
     *  that is always one of the options. */
    object BitrateMath {
        /** Options (kbps) for an output [longSide] + [fps], ascending. */
        fun optionsKbps(longSide: Int, fps: Int): List<Int> {
            // Uses the same long-side thresholds as bitRateFor, but returns kbps option ladders.
            val base = when {
                longSide >= 3840 -> listOf(12_000, 20_000, 32_000)
                longSide >= 1920 -> listOf(4_000, 6_000, 8_000, 12_000)
                longSide >= 1280 -> listOf(1_500, 2_500, 4_000, 6_000)
                else             -> listOf(800, 1_500, 2_500)
            }
            // At 60 fps every option is scaled by 1.5, so the 1080 tier becomes 6000, 9000, 12000
            // and 18000, and 800 becomes 1200.
            return if (fps >= 60) base.map { it * 3 / 2 } else base
        }

        /** Default (kbps) for the same tier — always in [optionsKbps]. */
        fun defaultKbps(longSide: Int, fps: Int): Int {
            // Each base is the top entry of its tier's ladder and gets the same 1.5 factor, so the
            // default stays in optionsKbps: 12000 at 60 fps is 18000, which is the top 60 fps
            // option.
            val base = when {
                longSide >= 3840 -> 32_000
                longSide >= 1920 -> 12_000
                longSide >= 1280 -> 6_000
                else             -> 2_500
            }
            return if (fps >= 60) base * 3 / 2 else base
        }

        /** Per-tier preference key (long side + fps), so 60 fps tiers persist too. */
        fun prefKey(longSide: Int, fps: Int): String = "bitrate_${longSide}_${fps}"

        /** Resolve the effective bitrate (kbps) for a tier: a saved value passes through
         *  only if it is in this tier's options; anything else resolves to the tier's
         *  default. */
        fun resolveKbps(longSide: Int, fps: Int, savedKbps: Int): Int =
            if (savedKbps in optionsKbps(longSide, fps)) savedKbps
            else defaultKbps(longSide, fps)
    }

    /** First preferred mode present in [available], else null. */
    fun pickPreferredMode(available: IntArray?, preferred: IntArray): Int? {
        // A null or empty available list returns null whatever the preferred list holds.
        if (available.isNullOrEmpty()) return null
        // The order of preferred decides the result, not the order of available.
        for (p in preferred) if (p in available) return p
        return null
    }

    /** The watermark shows for free users and is hidden for premium. */
    fun watermarkVisible(premium: Boolean): Boolean = !premium

    /** Watermark quad NDC rect [x0, y0, x1, y1] anchored bottom-right, kept above the
     *  strip bar. The bitmap's aspect (bmpW x bmpH) sets the height. */
    fun watermarkRect(surfW: Int, surfH: Int, bmpW: Int, bmpH: Int): FloatArray {
        // Clamping to 1 keeps every division below finite.
        val sw = surfW.coerceAtLeast(1); val sh = surfH.coerceAtLeast(1)
        val bw = bmpW.coerceAtLeast(1); val bh = bmpH.coerceAtLeast(1)
        // The watermark is 20% of the surface width, and its height follows the bitmap's aspect.
        val wPx = sw * 0.20
        val hPx = wPx * bh / bw
        // A 2% margin, applied only at the right edge.
        val marginPx = sw * 0.02
        // lift above the strip bar plus a small gap
        val lift = stripBarHeightPx(sw, sh) + sh * 0.015
        // Pixels become NDC by 2 * px / size, measured from the -1..1 edges.
        val x1 = 1.0 - (2.0 * marginPx / sw)          // keep a right-edge margin
        val x0 = x1 - (2.0 * wPx / sw)
        val y0 = -1.0 + (2.0 * lift / sh)
        val y1 = y0 + (2.0 * hPx / sh)
        // Surface 1280x720 with a 400x100 bitmap gives a lift of 187.2 + 10.8 = 198 px, so y0 =
        // -0.45 and y1 ≈ -0.272, and x runs from 0.56 to 0.96.
        return floatArrayOf(x0.toFloat(), y0.toFloat(), x1.toFloat(), y1.toFloat())
    }

    // ---- Stream end-screen outro ----

    enum class OutroPhase { INTRO, HOLD, DONE }

    /** Outro phase from elapsed ms: < 2300 INTRO, < 3000 HOLD, else DONE. */
    fun outroPhase(elapsedMs: Long): OutroPhase = when {
        // HOLD covers 2300 to 3000 ms; DONE begins exactly at OUTRO_TOTAL_MS.
        elapsedMs < 2_300L -> OutroPhase.INTRO
        elapsedMs < OUTRO_TOTAL_MS -> OutroPhase.HOLD
        else -> OutroPhase.DONE
    }

    /** Outro [scale, alpha] easing in over [OUTRO_INTRO_MS]: scale 0.92 -> 1, alpha 0 -> 1. */
    fun outroScaleAlpha(elapsedMs: Long): FloatArray {
        // Before the start the content is at 92% scale and fully transparent.
        if (elapsedMs <= 0L) return floatArrayOf(0.92f, 0f)
        if (elapsedMs >= OUTRO_INTRO_MS) return floatArrayOf(1f, 1f)
        // Smoothstep over the 600 ms window; at 300 ms t is 0.5 and smooth is 0.5, so the scale is
        // 0.96.
        val t = elapsedMs.toDouble() / OUTRO_INTRO_MS
        val smooth = t * t * (3.0 - 2.0 * t)
        val scale = 0.92 + 0.08 * smooth
        return floatArrayOf(scale.toFloat(), smooth.toFloat())
    }

    /** Smoothstep of [t] clamped to [0, 1]. */
    private fun smooth01(t: Double): Double {
        // The clamp makes each track below hold at 0 before its window and at 1 after it, so a
        // single clock can drive every track.
        val x = t.coerceIn(0.0, 1.0)
        return x * x * (3.0 - 2.0 * x)
    }

    /** Continuous outro timeline driven by one elapsed-ms clock. Returns
     *  [symbolScale, symbolAlpha, logoScale, logoAlpha, underline, tagline, fadeOut]. */
    fun outroTimeline(elapsedMs: Long): FloatArray {
        // A negative time is treated as 0, so every track starts at its initial value.
        val t = elapsedMs.coerceAtLeast(0L).toDouble()
        // symbol: 0-500 fade in + zoom, 500-900 hold, 900-1400 fade out
        val symScale = 0.7 + 0.3 * smooth01(t / 900.0)
        val symAlpha = when {
            t < 500.0 -> smooth01(t / 500.0)
            t < 900.0 -> 1.0
            t < 1400.0 -> 1.0 - smooth01((t - 900.0) / 500.0)
            else -> 0.0
        }
        // wordmark: 900-1600 fade in + zoom toward 100%
        val logoAlpha = smooth01((t - 900.0) / 700.0)
        // Uses the same curve as logoAlpha so zoom and fade move together; at 1250 ms both are
        // 0.5, giving a scale of 0.97.
        val logoScale = 0.94 + 0.06 * smooth01((t - 900.0) / 700.0)
        // underline: 1600-2100 expand
        val underline = smooth01((t - 1600.0) / 500.0)
        // tagline: 1800-2300 fade in
        val tagline = smooth01((t - 1800.0) / 500.0)
        // 2600-3000 everything eases out together
        val fadeOut = smooth01((t - 2600.0) / 400.0)
        // fadeOut rises from 0 to 1 rather than falling, reaching 0.5 at 2800 ms and 1 exactly at
        // OUTRO_TOTAL_MS.
        return floatArrayOf(
            symScale.toFloat(), symAlpha.toFloat(), logoScale.toFloat(), logoAlpha.toFloat(),
            underline.toFloat(), tagline.toFloat(), fadeOut.toFloat()
        )
    }

    /** Cover MVP (column-major): scales the full-surface quad so the source covers
     *  the surface. */
    fun coverMvp(srcW: Int, srcH: Int, surfW: Int, surfH: Int): FloatArray {
        // The larger ratio wins, so one axis matches the surface and the other overflows. Source
        // 1920x1080 on a 1080x1920 surface gives cover 1.778, m00 3.16 and m11 1.
        // fallbackCameraMvp passes sizes already clamped to at least 1.
        val cover = maxOf(surfW.toDouble() / srcW, surfH.toDouble() / srcH)
        val m00 = (srcW * cover / surfW).toFloat()
        val m11 = (srcH * cover / surfH).toFloat()
        return floatArrayOf(
            m00, 0f, 0f, 0f,
            0f, m11, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )
    }

    /** Overlay MVP (column-major): full width, height scaled to keep the design aspect
     *  at the surface's aspect, anchored to the bottom edge. */
    fun overlayMvp(designW: Int, designH: Int, surfW: Int, surfH: Int): FloatArray {
        // Height in clip units relative to full width: design 1280x720 on a 1080x1920 surface
        // gives m11 = 1080 * 720 / 1280 / 1920 ≈ 0.316.
        val m11 = (surfW.toDouble() * designH / designW / surfH).toFloat()
        // Translating by m11 - 1 maps quad y = -1 to clip -1, so the bottom is pinned and the top
        // sits at 2 * m11 - 1.
        val m13 = m11 - 1f
        return floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, m11, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, m13, 0f, 1f
        )
    }

    /** Strip bar height in surface px, measured through [overlayMvp] for a 1280x720
     *  design: the bar's top edge at [barTopFrac] of the overlay, as distance from the
     *  surface bottom in pixels, clamped to [0, surfH]. */
    fun stripBarHeightPx(surfW: Int, surfH: Int, barTopFrac: Double = 0.74): Double {
        // Surface 1080x1920 gives m11 0.316, m13 -0.684 and clip y ≈ -0.836, so about 158 px from
        // the bottom; on 1280x720 the result is 187.2 px.
        if (surfW <= 0 || surfH <= 0) return 0.0
        // The design size is fixed at 1280x720 whatever the real overlay bitmap is.
        val m = overlayMvp(1280, 720, surfW, surfH)
        // Indices 5 and 13 of the column-major matrix are the y scale and the y translation.
        val m11 = m[5].toDouble()
        val m13 = m[13].toDouble()
        // overlay y -> clip y
        val clipY = m11 * (1.0 - barTopFrac * 2.0) + m13
        // clip y -> surface px from the bottom
        return ((1.0 + clipY) / 2.0 * surfH).coerceIn(0.0, surfH.toDouble())
    }

    /** Top band MVP (column-major): full width, height scaled to keep the band's
     *  aspect at the surface's aspect, anchored flush to the top edge. */
    fun topBandMvp(bandW: Int, bandH: Int, surfW: Int, surfH: Int): FloatArray {
        // Same aspect-keeping y scale as overlayMvp, but anchored at the top.
        val m11 = (surfW.toDouble() * bandH / bandW / surfH).toFloat()
        // Translating by 1 - m11 maps quad y = 1 to clip 1, pinning the top edge.
        val m13 = 1f - m11
        return floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, m11, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, m13, 0f, 1f
        )
    }

    /** Clamp a digital zoom request into [1, cropCap]. */
    fun clampZoom(zoom: Float, cropCap: Float): Float = zoom.coerceIn(1f, cropCap.coerceAtLeast(1f))

    /** Effective zoom cap: min(hardware max, 10 / baseRatio), at least 1.
     *  The base ratio is clamped to 0.1 so a zero base degrades safely. */
    fun effectiveCropCap(maxDigitalZoom: Float, baseRatio: Float): Float {
        // Clamping the base ratio to 0.1 caps this term at 100; base 0.5 gives 20 and base 2 gives
        // 5.
        val equivCrop = 10f / baseRatio.coerceAtLeast(0.1f)
        // The hardware limit wins when it is smaller, and the result is never below 1, even when
        // both limits are.
        return minOf(maxDigitalZoom, equivCrop).coerceAtLeast(1f)
    }

    /** Horizontal field of view (degrees) from sensor width + focal length, the
     *  standard rectilinear lens formula. */
    fun horizontalFovDeg(sensorWidthMm: Double, focalMm: Double): Double {
        // A non-positive width or focal length returns 0 instead of a meaningless angle.
        if (sensorWidthMm <= 0 || focalMm <= 0) return 0.0
        // A 36 mm width with a 24 mm focal length gives 2 * atan(0.75) ≈ 73.7 degrees.
        return Math.toDegrees(2.0 * kotlin.math.atan(sensorWidthMm / (2.0 * focalMm)))
    }

    /** 35mm-equivalent focal length: focal * 36/sensorW.
     *  Returns the focal unchanged when sensorW is unknown (<= 0). */
    fun equivFocalMm(sensorWidthMm: Double, focalMm: Double): Double =
        if (sensorWidthMm <= 0) focalMm else focalMm * 36.0 / sensorWidthMm

    /** Relative zoom readout (x) of a camera vs the main: [cropZoom] scaled by the
     *  equivalent-focal ratio. */
    fun relativeZoom(currentEquivFocalMm: Double, mainEquivFocalMm: Double, cropZoom: Double): Double =
        if (mainEquivFocalMm <= 0 || currentEquivFocalMm <= 0) cropZoom
        else (currentEquivFocalMm / mainEquivFocalMm) * cropZoom

    /** Horizontal-ticker scroll offset in px (140 px/s) at elapsed ms for a painted tile width. */
    fun tickerOffsetPx(elapsedMs: Long, unitWidthPx: Float): Float {
        // A non-positive width or time gives 0, which also prevents a modulo by zero.
        if (unitWidthPx <= 0f || elapsedMs <= 0) return 0f
        // 140 px per second, computed in Double; for example 2500 ms is 350 px.
        val off = (elapsedMs * 140.0 / 1000.0)
        // The floating modulo wraps the offset into [0, unitWidthPx), so a 300 px tile at 350 px
        // gives 50.
        return (off % unitWidthPx).toFloat()
    }

    /** Centered zoom crop [x, y, w, h] for a source of [activeW]x[activeH]: the largest
     *  rect of the target aspect that fits the source, divided by the zoom (at least 1).
     *  Width and height are at least 2 and never exceed the source. */
    fun zoomCropRect(activeW: Int, activeH: Int, aspectW: Int, aspectH: Int, zoom: Double): IntArray {
        // A zoom below 1 is treated as 1, so the crop never exceeds the fitted rect.
        val z = zoom.coerceAtLeast(1.0)
        val targetAspect = aspectW.toDouble() / aspectH
        var fW = activeW.toDouble()
        var fH = fW / targetAspect
        // A 4000x3000 source at 16:9 keeps width 4000 and height 2250, because 2250 already fits.
        // Zoom 2 then gives a crop of 2000x1125 at (1000, 937).
        if (fH > activeH) { fH = activeH.toDouble(); fW = fH * targetAspect }   // fit inside
        var cropW = (fW / z).toInt().coerceAtLeast(2)
        // The height comes from the truncated width, so the aspect can differ by a pixel, and both
        // sides are at least 2.
        var cropH = (cropW / targetAspect).toInt().coerceAtLeast(2)
        // These guards apply after rounding or the minimum-of-2 bump, keeping the crop inside a
        // very small source.
        if (cropH > activeH) { cropH = activeH; cropW = (cropH * targetAspect).toInt().coerceAtLeast(2) }
        if (cropW > activeW) cropW = activeW
        // Integer centering drops the odd pixel, shifting the crop up or left by at most half a
        // pixel.
        val x = (activeW - cropW) / 2
        val y = (activeH - cropH) / 2
        return intArrayOf(x, y, cropW, cropH)
    }

    /** Keyframe interval and bitrate-mode settings. */
    object StreamSettingsMath {
        /**
         * The fallback whenever a saved or current interval is not in KEYFRAME_OPTIONS.
         */
        const val DEFAULT_KEYFRAME_SEC = 2

        /** Selectable keyframe intervals in seconds. */
        val KEYFRAME_OPTIONS: List<Int> = listOf(1, 2, 4)

        /** A saved interval passes through only if it is an option, else the default. */
        fun resolveKeyframe(saved: Int): Int =
            if (saved in KEYFRAME_OPTIONS) saved else DEFAULT_KEYFRAME_SEC

        /** Next option after [current], wrapping around. */
        fun nextKeyframe(current: Int): Int {
            // An unknown current value resolves to 2 first, so the next is 4; 4 wraps around to 1.
            val i = KEYFRAME_OPTIONS.indexOf(resolveKeyframe(current))
            return KEYFRAME_OPTIONS[(i + 1) % KEYFRAME_OPTIONS.size]
        }

        /**
         * Maps the adaptive flag to a display name.
         */
        fun bitrateModeName(adaptive: Boolean): String = if (adaptive) "VBR" else "CBR"

        /**
         * The same flag mapped to a user-facing label.
         */
        fun videoQualityLabel(adaptive: Boolean): String = if (adaptive) "Adaptive" else "Fixed"

        /**
         * Goes through resolveKeyframe, so an invalid value becomes 2 seconds.
         */
        fun iFrameIntervalSec(keyframeSec: Int): Int = resolveKeyframe(keyframeSec)

        /**
         * In adaptive mode the kbps figure is labelled as a maximum; in fixed mode it is shown as
         * the rate.
         */
        fun qualityLine(resName: String, adaptive: Boolean, kbps: Int): String =
            if (adaptive) "$resName · Adaptive · Max $kbps kbps"
            else "$resName · Fixed · $kbps kbps"
    }
}

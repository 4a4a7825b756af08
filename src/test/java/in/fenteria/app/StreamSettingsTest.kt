/*
 * Job 18: keyframe and bitrate settings, the encoder bitrate tiers, and the countdown, encoder and
 * outro gates in CameraMath.
 */
package `in`.fenteria.app

import `in`.fenteria.app.CameraMath.BitrateMath
import `in`.fenteria.app.CameraMath.StreamSettingsMath
import org.junit.Assert.*
import org.junit.Test

class StreamSettingsTest {
    @Test fun savedSettingsResolveFor1080p60Job18() {
        // 4000 kbps is not on the 1920 at 60 ladder, so it resolves to 18000, the ladder's top
        // option.
        val kbps = BitrateMath.resolveKbps(1920, 60, 4_000)   // a 30 fps value: not a 60 fps option
        assertEquals(18_000, kbps)
        assertEquals("1080p · Adaptive · Max 18000 kbps", StreamSettingsMath.qualityLine("1080p", true, kbps))
        assertEquals("1080p · Fixed · 18000 kbps", StreamSettingsMath.qualityLine("1080p", false, kbps))
        // Keyframe choice 3 resolves to a 2-second I-frame interval.
        assertEquals(2, StreamSettingsMath.iFrameIntervalSec(StreamSettingsMath.resolveKeyframe(3)))
        // 24 Mbps is the 16 Mbps 1080 tier raised by half for 60 fps.
        assertEquals(24_000_000, CameraMath.bitRateFor(1920, 1080, 60))
    }

    @Test fun keyframeCycleWrapsAndUnknownResolvesToDefault() {
        assertEquals(4, StreamSettingsMath.resolveKeyframe(4))
        assertEquals(2, StreamSettingsMath.nextKeyframe(1))
        assertEquals(1, StreamSettingsMath.nextKeyframe(4))
        // 7 lies outside the cycle, yet stepping on from it gives 4.
        assertEquals(4, StreamSettingsMath.nextKeyframe(7))
    }

    @Test fun encoderBitrateTiersUseLongSideAndBoostAt60() {
        // Portrait 1080x1920 takes its tier from the long side, 1920.
        assertEquals(16_000_000, CameraMath.bitRateFor(1080, 1920, 30))
        assertEquals(48_000_000, CameraMath.bitRateFor(3840, 2160, 60))
        // 59 fps gets no 60 fps boost.
        assertEquals(8_000_000, CameraMath.bitRateFor(720, 1280, 59))
        assertEquals(2_500_000, CameraMath.bitRateFor(854, 480, 30))
    }

    @Test fun bitrateLaddersAndDefaultsStayInStep() {
        assertEquals(listOf(6_000, 9_000, 12_000, 18_000), BitrateMath.optionsKbps(1920, 60))
        // 1279 is just under 1280 and takes the lower ladder.
        assertEquals(listOf(800, 1_500, 2_500), BitrateMath.optionsKbps(1279, 30))
        assertEquals(1_200, BitrateMath.optionsKbps(640, 60)[0])
        for (side in listOf(640, 1280, 1920, 3840)) for (fps in listOf(30, 60)) {
            val opts = BitrateMath.optionsKbps(side, fps)
            assertTrue("$side@$fps", BitrateMath.defaultKbps(side, fps) in opts)
            // The lowest option resolves to itself, so a saved option is kept as is.
            assertEquals(opts[0], BitrateMath.resolveKbps(side, fps, opts[0]))
        }
        assertEquals(32_000, BitrateMath.resolveKbps(3840, 30, 6_000))
        // 30 and 60 fps save under separate keys.
        assertNotEquals(BitrateMath.prefKey(1920, 30), BitrateMath.prefKey(1920, 60))
    }

    @Test fun countdownBeatsDownToZero() {
        assertEquals(3, CameraMath.countdownNumber(-1))
        assertEquals(3, CameraMath.countdownNumber(999))
        // 2500 ms is two full steps of 1000 ms, so 3 counts down to 1; past 3000 ms it stays at 0.
        assertEquals(1, CameraMath.countdownNumber(2_500))
        assertEquals(0, CameraMath.countdownNumber(9_000))
        // A zero step gives 0 at once.
        assertEquals(0, CameraMath.countdownNumber(5, stepMs = 0))
        assertFalse(CameraMath.countdownFinished(2_999))
        assertTrue(CameraMath.countdownFinished(3_000))
    }

    @Test fun encoderAndOutroGatesNeedEveryCondition() {
        // The encoder starts only when the first two flags are true and the last two false; the
        // outro gate works the same way with three flags.
        assertTrue(CameraMath.shouldStartEncoder(true, true, false, false))
        assertFalse(CameraMath.shouldStartEncoder(false, true, false, false))
        assertFalse(CameraMath.shouldStartEncoder(true, false, false, false))
        assertFalse(CameraMath.shouldStartEncoder(true, true, true, false))
        assertFalse(CameraMath.shouldStartEncoder(true, true, false, true))
        assertTrue(CameraMath.outroShouldPlay(true, true, false))
        assertFalse(CameraMath.outroShouldPlay(false, true, false))
        assertFalse(CameraMath.outroShouldPlay(true, false, false))
        assertFalse(CameraMath.outroShouldPlay(true, true, true))
    }
}

/*
 * Job 13: GeminiCameraController on Robolectric's Camera2 shadows. Cameras are registered through
 * ShadowCameraManager; a session shadow records the last repeating request so its keys can be read.
 */
package `in`.fenteria.app

import android.content.Context
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics as CC
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest as CR
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.util.Size
import android.util.SizeF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeminiCameraControllerTest.RecordingSession::class])
class GeminiCameraControllerTest {
    /**
     * This shadows the hidden session class and keeps only the last request and its session. Both
     * live in companion statics, so values persist between tests and each test reads them after
     * its own open.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    class RecordingSession : ShadowCameraCaptureSessionImpl() {
        @RealObject private lateinit var self: CameraCaptureSession

        @Implementation
        override fun setRepeatingRequest(r: CR, cb: CameraCaptureSession.CaptureCallback?, h: Handler?): Int {
            last = r
            session = self
            return 1
        }

        companion object {
            var last: CR? = null
            var session: CameraCaptureSession? = null
        }
    }

    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * This collects every CameraInfoState the controller reports, in order, so states.last() is
     * the newest one.
     */
    private val states = mutableListOf<CameraInfoState>()
    private val fps30 = arrayOf(Range(15, 30), Range(30, 30), Range(7, 60))

    /**
     * This registers a camera with a 6.4 x 4.8 mm sensor, a 4000x3000 active array and a digital
     * zoom cap of 8. Edge, noise and white-balance mode lists are set only when passed. The width
     * and focal length give the angle: 2·atan(6.4/(2·4.7)) is about 68 degrees.
     */
    private fun addCam(
        id: String, facing: Int, focal: Float, sizes: List<Size>, fps: Array<Range<Int>> = fps30,
        edge: IntArray? = null, nr: IntArray? = null, awb: IntArray? = null
    ) {
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        val s = shadowOf(c)
        s.set(CC.LENS_FACING, facing)
        s.set(CC.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CC.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        s.set(CC.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(focal))
        s.set(CC.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
        s.set(CC.SENSOR_ORIENTATION, if (facing == CC.LENS_FACING_FRONT) 270 else 90)
        s.set(CC.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        s.set(CC.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f)
        val map = StreamConfigurationMapBuilder.newBuilder()
        sizes.forEach { map.addOutputSize(it) }
        s.set(CC.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        s.set(CC.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fps)
        s.set(CC.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
        s.set(CC.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, intArrayOf(0, 1))
        edge?.let { s.set(CC.EDGE_AVAILABLE_EDGE_MODES, it) }
        nr?.let { s.set(CC.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES, it) }
        awb?.let { s.set(CC.CONTROL_AWB_AVAILABLE_MODES, it) }
        shadowOf(ctx.getSystemService(CameraManager::class.java)).addCamera(id, c)
    }

    /**
     * Controller work is posted to the main looper, so the assertions run only after this drains
     * it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun controller() = GeminiCameraController(ctx, Handler(Looper.getMainLooper())) { states.add(it) }

    private fun openBack(fps: Int = 30): GeminiCameraController =
        controller().also { it.openDefaultBackCamera(SurfaceTexture(0), fps); idle() }

    private val sizes = listOf(Size(1920, 1080), Size(1440, 1080), Size(4000, 3000), Size(640, 480))

    @Test
    fun opensUltraWideSwitchesZoomsRefreshesAndReleases() {
        addCam("0", CC.LENS_FACING_BACK, 4.7f, sizes) // about 68 degrees
        addCam("1", CC.LENS_FACING_FRONT, 3f, sizes)
        addCam("2", CC.LENS_FACING_BACK, 2.2f, sizes) // about 111 degrees
        val cam = openBack()
        // The 111-degree camera "2" beats the 68-degree main back camera as the default. Its state
        // carries the 4000x3000 array, the 90-degree orientation and zoom labels of 0.5.
        assertEquals(CameraInfoState("2", false, 90, 4000, 3000, true, 0.5f, 0.5f), states.last())
        val req = RecordingSession.last!!
        // A 30 fps request takes the exact [30, 30] range over [15, 30] and [7, 60].
        assertEquals(Range(30, 30), req.get(CR.CONTROL_AE_TARGET_FPS_RANGE))
        assertEquals(1f, req.get(CR.CONTROL_ZOOM_RATIO))

        // A pinch scale of 100 gives a label of 10. That label over the 0.5 base asks for a ratio
        // of 20, and the request is held to 8.
        assertEquals(10f, cam.applyPinchZoomScale(100f))
        idle()
        assertEquals(8f, RecordingSession.last!!.get(CR.CONTROL_ZOOM_RATIO)) // 10 / 0.5, capped by the HAL
        cam.setZoomRatio(0.1f)
        // Asking for 0.1 stops at the ultra-wide's own 0.5 label.
        assertEquals(0.5f, states.last().currentZoomLabel)

        cam.torchOn = true
        cam.manualFocus = true
        // With a minimum focus distance of 10 diopters, 25 percent gives (1 − 0.25)·10 = 7.5.
        // Turning stabilization off clears both the video and the optical mode.
        cam.focusPct = 25
        cam.stabilizationOn = false
        cam.refreshCameraControls()
        idle()
        val r = RecordingSession.last!!
        assertEquals(CR.FLASH_MODE_TORCH, r.get(CR.FLASH_MODE))
        assertEquals(CR.CONTROL_AF_MODE_OFF, r.get(CR.CONTROL_AF_MODE))
        assertEquals(7.5f, r.get(CR.LENS_FOCUS_DISTANCE))
        assertEquals(CR.CONTROL_VIDEO_STABILIZATION_MODE_OFF, r.get(CR.CONTROL_VIDEO_STABILIZATION_MODE))
        assertEquals(CR.LENS_OPTICAL_STABILIZATION_MODE_OFF, r.get(CR.LENS_OPTICAL_STABILIZATION_MODE))

        // The switch moves to front camera "1": orientation 270, zoom labels back to 1, and the
        // wide flag false.
        cam.switchCamera()
        idle()
        assertEquals(CameraInfoState("1", true, 270, 4000, 3000, false, 1f, 1f), states.last())
        val front: CameraDevice = RecordingSession.session!!.device
        assertEquals("1", front.id)
        cam.release()
        idle()
        // A device that refuses to build a request after release has been closed.
        assertTrue(runCatching { front.createCaptureRequest(CameraDevice.TEMPLATE_RECORD) }.isFailure)
    }

    @Test
    fun aSwitchOrReleaseBeforeTheOpenLandsClosesThatDevice() {
        addCam("0", CC.LENS_FACING_BACK, 4.7f, sizes)
        addCam("1", CC.LENS_FACING_FRONT, 3f, sizes)
        // createdCameras is private static state in the shadow, read by reflection. openIds keeps
        // only those devices that still accept a request, that is, devices still open.
        val made = ReflectionHelpers.getStaticField<Set<CameraDevice>>(ShadowCameraManager::class.java, "createdCameras")
        fun openIds() = made.filter { runCatching { it.createCaptureRequest(CameraDevice.TEMPLATE_RECORD) }.isSuccess }
            .map { it.id }
        val cam = controller()
        // switchCamera runs before idle(), so the back camera's open lands after the switch and
        // must be closed, leaving only "1" open.
        cam.openDefaultBackCamera(SurfaceTexture(0), 30)
        cam.switchCamera()
        idle()
        assertEquals(listOf("1"), openIds())
        cam.release()
        // A controller that is opened and then released before its open lands must also close that
        // device, so nothing is left open.
        controller().apply { openDefaultBackCamera(SurfaceTexture(0), 30); release() }
        idle()
        assertEquals(emptyList<String>(), openIds())
    }

    @Test
    fun defaultCameraPreviewSizeFpsRangeAndQualityModes() {
        // A back camera under 5 degrees wider than the main one is not the default; the size
        // matching the 4:3 array wins over a wider 16:9 one; the narrowest range reaching 60 wins;
        // modes follow the preference order, and a key with no wanted mode stays unset.
        addCam("0", CC.LENS_FACING_BACK, 4.7f, listOf(Size(3840, 2160), Size(2560, 1920), Size(1920, 1080)),
            arrayOf(Range(7, 60), Range(30, 60), Range(15, 30)),
            edge = intArrayOf(CC.EDGE_MODE_FAST, CC.EDGE_MODE_HIGH_QUALITY),
            nr = intArrayOf(CC.NOISE_REDUCTION_MODE_FAST), awb = intArrayOf(CC.CONTROL_AWB_MODE_OFF))
        // About 72 degrees is under 5 degrees wider than the main camera's 68, so camera "0" stays
        // the default.
        addCam("2", CC.LENS_FACING_BACK, 4.4f, sizes) // about 72 degrees
        openBack(60)
        // 2560x1920 has the 4:3 shape of the 4000x3000 array and so beats the larger 16:9
        // 3840x2160.
        assertEquals(CameraInfoState("0", false, 90, 2560, 1920, false, 1f, 1f), states.last())
        val r = RecordingSession.last!!
        // Two ranges reach 60: [7, 60] and [30, 60]. The narrower one, [30, 60], wins.
        assertEquals(Range(30, 60), r.get(CR.CONTROL_AE_TARGET_FPS_RANGE))
        // High quality is preferred when offered. Fast is the only noise mode offered and is
        // taken. White balance offers only OFF and stays unset, and tonemap has no list at all.
        assertEquals(CR.EDGE_MODE_HIGH_QUALITY, r.get(CR.EDGE_MODE))
        assertEquals(CR.NOISE_REDUCTION_MODE_FAST, r.get(CR.NOISE_REDUCTION_MODE))
        assertNull(r.get(CR.CONTROL_AWB_MODE))
        assertNull(r.get(CR.TONEMAP_MODE))

        // Only small sizes: the whole list is the pool. No range reaches 120: the highest wins.
        val mgr = shadowOf(ctx.getSystemService(CameraManager::class.java))
        mgr.removeCamera("0")
        mgr.removeCamera("2")
        addCam("5", CC.LENS_FACING_BACK, 4.7f, listOf(Size(640, 480), Size(800, 600)),
            arrayOf(Range(7, 24), Range(15, 30)))
        openBack(120)
        // Of the two small 4:3 sizes, the larger, 800x600, is chosen. With no range reaching 120,
        // the one with the highest top, [15, 30], is chosen.
        assertEquals(CameraInfoState("5", false, 90, 800, 600, false, 1f, 1f), states.last())
        assertEquals(Range(15, 30), RecordingSession.last!!.get(CR.CONTROL_AE_TARGET_FPS_RANGE))
    }

    @Test
    fun noCameraIsLoggedNotThrown() {
        // The log is deleted first so only this run's lines are read back.
        CrashLog.file(ctx).delete()
        openBack()
        val log = CrashLog.file(ctx).readText()
        // With no camera registered, id 0 is still selected and the failed open is written to
        // CrashLog rather than thrown. No state is ever reported.
        assertTrue(log, "Selected main back camera=0" in log && "openCameraById(0) failed" in log)
        assertTrue(states.isEmpty())
    }
}

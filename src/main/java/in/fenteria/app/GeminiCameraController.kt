/*
 * Drives one Camera2 device into a caller-supplied SurfaceTexture. On construction it picks a
 * default back camera and a front camera. Opening, session setup, control refreshes, zoom updates
 * and release are all posted to glHandler, and the camera callbacks also arrive there. Each open
 * builds a record-template request with quality, FPS and live control settings and keeps that
 * builder. Later torch, focus, stabilization and zoom changes edit the kept builder and resubmit
 * it as the repeating request. Every state change is also pushed to onCameraStateChanged.
 */
package `in`.fenteria.app

import android.content.Context
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.os.Handler
import android.util.Range
import android.util.Size
import android.view.Surface
import kotlin.math.abs

/**
 * Camera2 controller: back/front lens selection, FPS range, zoom and live camera controls.
 */
class GeminiCameraController(
    private val context: Context,
    private val glHandler: Handler,
    private val onCameraStateChanged: (CameraInfoState) -> Unit
) {
    /**
     * Shared by discovery, open and every per-request characteristics lookup below.
     */
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Set only in onOpened, and cleared by closeCameraOnly or by a disconnect or error of that
     * same device.
     */
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    /**
     * Kept after session creation so zoom and control changes can be re-issued without rebuilding
     * the session; it is null whenever no camera is open.
     */
    private var previewRequestBuilder: CaptureRequest.Builder? = null

    /**
     * Supplied by openDefaultBackCamera and kept across switchCamera. switchCamera returns early
     * while it is null.
     */
    private var surfaceTexture: SurfaceTexture? = null
    /**
     * Recreated on every open from surfaceTexture; it is the only target of the capture session.
     */
    private var outputSurface: Surface? = null

    // Discovered camera IDs
    private var backDefaultId = "0" // Default back-facing camera (may be the ultra-wide)
    /**
     * First front-facing id in cameraIdList order, or null when the device reports none.
     */
    private var frontDefaultId: String? = null
    /**
     * Makes the back open start at zoom label 0.5 instead of 1.0.
     */
    private var backDefaultIsUltraWide = false

    /**
     * Replaced, never mutated; zoom methods and openCameraById swap in copies under this object's
     * lock and report them.
     */
    private var activeInfo = CameraInfoState()
    /**
     * Bumped by every close; an open whose device arrives after a later close (a switch or a
     * release) closes that device instead of keeping it.
     */
    @Volatile private var openSerial = 0
    /**
     * Desired frame rate handed to selectFpsRange when the next session is built.
     */
    private var targetFps = 30

    // Live-tunable camera controls: written by the UI thread,
    // applied in-flight by applyCameraControls() on the GL handler.
    @Volatile var torchOn = false
    /**
     * When true, applyCameraControls turns AF off and derives a lens distance from focusPct.
     */
    @Volatile var manualFocus = false
    /**
     * Only read while manualFocus is true.
     */
    @Volatile var focusPct = 50

    // Video and optical stabilization. Default ON; toggling applies live via
    // refreshCameraControls() without tearing down the stream.
    @Volatile var stabilizationOn = true

    /**
     * Runs synchronously in the constructor, so backDefaultId and frontDefaultId are settled
     * before any open call.
     */
    init {
        discoverCameras()
    }

    fun getCurrentState(): CameraInfoState = activeInfo

    /**
     * Scans every camera once. Back cameras and their physical sub-cameras are recorded with a
     * computed horizontal FOV, and the first front camera is remembered. The widest back candidate
     * becomes the default only if it clearly beats the first back camera.
     */
    private fun discoverCameras() {
        try {
            // Collect ALL back-facing camera interfaces (logical + physical) to find
            // the one with the widest field of view.
            val backCameras = mutableListOf<Pair<String, Double>>() // (id, horizontalFovDegrees)
            // The "main" back camera is simply the first back-facing id in list order; its FOV is
            // the baseline for the ultra-wide test.
            var mainBackId: String? = null
            var mainBackFov: Double = 0.0

            // cameraIdList is re-read on each pass; a camera without LENS_FACING is skipped, and
            // external cameras match neither branch.
            for (id in cameraManager.cameraIdList) {
                val chars = cameraManager.getCameraCharacteristics(id)
                val facing = chars.get(CameraCharacteristics.LENS_FACING) ?: continue

                when (facing) {
                    CameraCharacteristics.LENS_FACING_BACK -> {
                        val fov = computeHorizontalFovDeg(chars)
                        backCameras.add(Pair(id, fov))
                        if (mainBackId == null) {
                            mainBackId = id
                            mainBackFov = fov
                        }
                        // Also check physical sub-cameras for ultra-wide sensors
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // Physical cameras are only queried on API 28+, where
                            // getPhysicalCameraIds exists.
                            val physicalIds = chars.getPhysicalCameraIds()
                            for (physId in physicalIds) {
                                try {
                                    val physChars = cameraManager.getCameraCharacteristics(physId)
                                    val physFov = computeHorizontalFovDeg(physChars)
                                    // A physical id is kept only with a known FOV (>0) and when
                                    // not already listed.
                                    if (physFov > 0.0 && backCameras.none { it.first == physId }) {
                                        // Only ids that cameraIdList also exposes are kept, so the
                                        // chosen default stays a directly openable id.
                                        if (cameraManager.cameraIdList.contains(physId)) {
                                            backCameras.add(Pair(physId, physFov))
                                        }
                                    }
                                } catch (ignored: Throwable) {}
                            }
                        }
                    }
                    CameraCharacteristics.LENS_FACING_FRONT -> {
                        // Only the first front camera is kept; later ones are ignored.
                        if (frontDefaultId == null) {
                            frontDefaultId = id
                        }
                    }
                }
            }

            // Pick the widest-FOV back camera as the default startup camera, but only
            // when it is at least ULTRA_WIDE_FOV_DELTA_DEG wider than the main one.
            val bestBack = backCameras.maxByOrNull { it.second }
            // Example: main 68.4°, candidate 103.7° gives a delta of 35.3 ≥ 5, so the candidate
            // wins. A candidate at 71° (delta 2.6) leaves the main camera selected.
            if (bestBack != null && mainBackId != null && bestBack.first != mainBackId &&
                bestBack.second - mainBackFov >= ULTRA_WIDE_FOV_DELTA_DEG) {
                backDefaultId = bestBack.first
                backDefaultIsUltraWide = true
                CrashLog.writeMsg(
                    context,
                    TAG,
                    "Selected ultra-wide back camera=${backDefaultId} (FOV=${"%.1f".format(bestBack.second)}° vs main=${"%.1f".format(mainBackFov)}°)"
                )
            } else {
                // Falls back to the first listed camera, then to "0", when no back-facing camera
                // was seen.
                backDefaultId = mainBackId ?: cameraManager.cameraIdList.firstOrNull() ?: "0"
                backDefaultIsUltraWide = false
                CrashLog.writeMsg(
                    context,
                    TAG,
                    "Selected main back camera=${backDefaultId} (FOV=${"%.1f".format(mainBackFov)}°)"
                )
            }
        } catch (t: Throwable) {
            // On a throw, whatever ids were assigned before it stay in effect, with backDefaultId
            // starting at "0".
            CrashLog.write(context, "Camera2Controller Camera discovery failed", t)
        }
    }

    /**
     * Returns the FOV across the sensor's longest physical side, using the first advertised focal
     * length. 0.0 means unknown: missing keys, a non-positive focal length or a failed lookup.
     */
    private fun computeHorizontalFovDeg(chars: CameraCharacteristics): Double {
        return try {
            val focalLengths = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
            val sensorPhysicalSize = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
            if (focalLengths.isNullOrEmpty() || sensorPhysicalSize == null) {
                return 0.0
            }
            // Only the first focal length counts; zoom lenses with several values are judged by
            // that one.
            val focalLength = focalLengths[0].toDouble()
            if (focalLength <= 0.0) return 0.0
            // FOV = 2 * atan( (sensorLargestDimension) / (2 * focalLength) )
            val sensorDim = maxOf(sensorPhysicalSize.width, sensorPhysicalSize.height).toDouble()
            // Example: a 6.4 mm side at 4.7 mm focal length gives 2·atan(6.4/9.4) ≈ 1.195 rad ≈
            // 68.4°.
            val fovRad = 2.0 * kotlin.math.atan(sensorDim / (2.0 * focalLength))
            Math.toDegrees(fovRad)
        } catch (ignored: Throwable) {
            0.0
        }
    }

    /**
     * The open itself runs later on glHandler; texture and fps are stored first so the posted work
     * and createCaptureSession read them.
     */
    fun openDefaultBackCamera(texture: SurfaceTexture, fps: Int) {
        this.surfaceTexture = texture
        this.targetFps = fps
        openCameraById(backDefaultId, backDefaultIsUltraWide)
    }

    /**
     * Toggles between the back default and the front camera, using activeInfo.isFront to decide
     * direction.
     */
    fun switchCamera() {
        val targetTexture = surfaceTexture ?: return
        val nextFront = !activeInfo.isFront
        // With no front camera, the back default is reopened; isFront is then recomputed from
        // LENS_FACING, so the state stays back-facing.
        val nextId = if (nextFront) (frontDefaultId ?: backDefaultId) else backDefaultId
        // Ultra-wide only applies to back-default; front cameras are wide-only
        val nextUltraWide = if (nextFront) false else backDefaultIsUltraWide

        CrashLog.writeMsg(context, TAG, "Switching camera live to id=$nextId (front=$nextFront)")
        // The old session and device are closed on the calling thread before the new open is
        // queued on glHandler.
        closeCameraOnly()
        surfaceTexture = targetTexture
        openCameraById(nextId, nextUltraWide)
    }

    /**
     * On glHandler, reads the lens facing, orientation, active array and zoom ceiling. It chooses
     * a buffer size, publishes the new CameraInfoState and rebuilds the output Surface. Only then
     * does it start the asynchronous open that leads to createCaptureSession.
     */
    private fun openCameraById(cameraId: String, isUltraWide: Boolean) {
        val serial = openSerial
        glHandler.post {
            try {
                val chars = cameraManager.getCameraCharacteristics(cameraId)
                val facing = chars.get(CameraCharacteristics.LENS_FACING) ?: CameraCharacteristics.LENS_FACING_BACK
                val isFront = facing == CameraCharacteristics.LENS_FACING_FRONT
                // Orientation defaults to 90 when unreported.
                val sensorOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90

                // Active sensor rect + hardware digital-zoom ceiling, used by applyZoomInternal().
                activeSensorRect = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
                    ?: Rect(0, 0, 1920, 1080)
                // Floored at 1 so applyZoomInternal's coerceIn(1f, hwMaxDigitalZoom) always has a
                // valid range.
                hwMaxDigitalZoom = (chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
                    ?: 10f).coerceAtLeast(1f)

                // Must follow the activeSensorRect assignment, because the size choice compares
                // against its aspect ratio.
                val chosenSize = chooseWidestFullSensorSize(chars)

                // The same initial value is passed for both zoom fields of the state, so an
                // ultra-wide open begins at label 0.5.
                val initialZoomState = if (isUltraWide) 0.5f else 1.0f
                val newState = CameraInfoState(
                    cameraId,
                    isFront,
                    sensorOrientation,
                    chosenSize.width,
                    chosenSize.height,
                    isUltraWide,
                    initialZoomState,
                    initialZoomState
                )
                // The new state is published before the device is actually open, so listeners see
                // the new id even if the open later fails.
                synchronized(this) { activeInfo = newState }
                onCameraStateChanged(newState)

                // Set SurfaceTexture default buffer size
                surfaceTexture?.setDefaultBufferSize(chosenSize.width, chosenSize.height)

                // Create Surface
                outputSurface?.release()
                // The Surface is made after setDefaultBufferSize, so the texture's buffers use the
                // chosen size.
                outputSurface = surfaceTexture?.let { Surface(it) }

                // Callbacks run on glHandler, so onOpened and the session setup share the thread
                // of the other posted work.
                cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                    override fun onOpened(camera: CameraDevice) {
                        if (serial != openSerial) { camera.close(); return }
                        cameraDevice = camera
                        createCaptureSession(camera)
                    }

                    override fun onDisconnected(camera: CameraDevice) {
                        CrashLog.writeMsg(context, TAG, "Camera $cameraId disconnected")
                        try { camera.close() } catch (ignored: Throwable) {}
                        // The field is cleared only when it still points at this device, so a late
                        // callback from an old camera does not drop a newer one.
                        if (cameraDevice === camera) cameraDevice = null
                    }

                    override fun onError(camera: CameraDevice, error: Int) {
                        CrashLog.writeMsg(context, TAG, "Camera $cameraId error code=$error")
                        try { camera.close() } catch (ignored: Throwable) {}
                        if (cameraDevice === camera) cameraDevice = null
                    }
                }, glHandler)
            } catch (t: Throwable) {
                // Failure is only logged; the state already sent to listeners is not rolled back.
                CrashLog.write(context, "Camera2Controller openCameraById($cameraId) failed", t)
            }
        }
    }

    /**
     * Picks the SurfaceTexture output size: among sizes within 1280..4096 x 720..3072
     * (or all sizes if none fit), prefer those matching the active-array aspect ratio,
     * then the widest, then the tallest. Falls back to 1920x1080.
     */
    private fun chooseWidestFullSensorSize(chars: CameraCharacteristics): Size {
        // Either missing the stream map or the SurfaceTexture sizes yields 1920x1080.
        val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?: return Size(1920, 1080)
        val outputSizes = map.getOutputSizes(SurfaceTexture::class.java)
            ?: return Size(1920, 1080)
        // The height is floored at 1 to avoid dividing by zero on a degenerate rect.
        val sensorAspect = activeSensorRect.width().toFloat() / activeSensorRect.height().coerceAtLeast(1)
        val reasonable = outputSizes.filter { it.width in 1280..4096 && it.height in 720..3072 }
        // The full list is used only when no size falls in the bounded window.
        val pool = if (reasonable.isNotEmpty()) reasonable else outputSizes.toList()
        // Ranking is by aspect match (false < true), then width, then height. Example with a
        // 4000x3000 array (aspect 1.333): 1920x1080 misses by 0.44 and 1440x1080 matches, but
        // 4000x3000 also matches and is wider, so it wins.
        return pool.maxWithOrNull(
            compareBy<Size> { abs(it.width.toFloat() / it.height - sensorAspect) < 0.08f }
                .thenBy { it.width }
                .thenBy { it.height }
        ) ?: Size(1920, 1080)
    }

    /**
     * Writes torch, stabilization and focus from the volatile fields into the given builder. Each
     * block has its own try, so one failing key does not stop the others. The caller must still
     * submit the builder.
     */
    private fun applyCameraControls(builder: CaptureRequest.Builder, cameraId: String) {
        // Torch = the phone LED used as a video key light.
        try {
            builder.set(CaptureRequest.FLASH_MODE, if (torchOn) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
        } catch (ignored: Throwable) {}
        // Video stabilization follows the stabilizationOn toggle.
        try {
            builder.set(
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                if (stabilizationOn) CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON
                else CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF
            )
        } catch (ignored: Throwable) {}
        // Optical stabilization: only written when the device advertises the wanted mode.
        try {
            // Characteristics are fetched fresh here and in the focus block, on every call.
            val chars = cameraManager.getCameraCharacteristics(cameraId)
            val availableOis = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)
            if (!availableOis.isNullOrEmpty()) {
                val targetMode = if (stabilizationOn) {
                    CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON
                } else {
                    CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF
                }
                // If the wanted OIS mode is not advertised, the key is left as it was in the
                // builder.
                if (availableOis.contains(targetMode)) {
                    builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, targetMode)
                }
            }
        } catch (ignored: Throwable) {}
        // Focus: fixed lens distance when manual, continuous video AF otherwise.
        try {
            // Manual focus passes focusPct and the minimum focus distance (0 when unreported) to
            // StudioMath.focusDiopters and uses the result as the lens distance.
            if (manualFocus) {
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
                val chars = cameraManager.getCameraCharacteristics(cameraId)
                val minDist = chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f
                builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, StudioMath.focusDiopters(focusPct, minDist))
            } else {
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
            }
        } catch (ignored: Throwable) {}
    }

    /**
     * Re-assert current camera controls on an ALREADY-RUNNING session (live torch /
     * focus / stabilization toggles). No stream teardown.
     */
    fun refreshCameraControls() {
        // Does nothing unless a session, a kept builder and an open device all exist, so toggles
        // made before the session is configured only take effect when the session is built.
        glHandler.post {
            try {
                val session = captureSession ?: return@post
                val builder = previewRequestBuilder ?: return@post
                val camId = cameraDevice?.id ?: return@post
                applyCameraControls(builder, camId)
                // The new repeating request replaces the old one without reconfiguring the stream.
                session.setRepeatingRequest(builder.build(), null, glHandler)
            } catch (t: Throwable) {
                CrashLog.write(context, "Camera2Controller camera controls update failed", t)
            }
        }
    }

    /**
     * Builds the request before the session and stores it in previewRequestBuilder, then asks for
     * a single-surface session. The repeating request starts only in onConfigured.
     */
    private fun createCaptureSession(camera: CameraDevice) {
        try {
            // Without an output Surface no session is attempted and the opened device stays idle.
            val surface = outputSurface ?: return

            // TEMPLATE_RECORD is the base; each following set overrides the template's defaults.
            val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            builder.addTarget(surface)

            // Continuous autofocus for video
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)

            // Auto exposure
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
            // Video stabilization on by default; applyCameraControls then applies the
            // live torch, stabilization and focus settings.
            builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON)
            // Runs after the fixed AF and stabilization defaults, so the live toggles override
            // them.
            applyCameraControls(builder, camera.id)

            // Enforce targeted Frame Rate Range (AE Target FPS Range)
            val fpsRange = selectFpsRange(camera.id, targetFps)
            if (fpsRange != null) {
                builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange)
            }

            // Quality modes are written last, after the controls and the FPS range.
            applyQualityProcessing(builder, camera.id)

            // Preserve for later hot-swaps
            previewRequestBuilder = builder

            // The session is created with a single output, the same Surface the request targets.
            camera.createCaptureSession(
                listOf(surface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        captureSession = session
                        try {
                            // Apply any previously configured zoom
                            applyZoomInternal(activeInfo.currentZoomLabel)
                            session.setRepeatingRequest(builder.build(), null, glHandler)
                        } catch (t: Throwable) {
                            CrashLog.write(context, "Camera2Controller setRepeatingRequest failed", t)
                        }
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        CrashLog.writeMsg(context, TAG, "CameraCaptureSession configuration failed")
                    }
                },
                glHandler
            )
        } catch (t: Throwable) {
            CrashLog.write(context, "Camera2Controller createCaptureSession failed", t)
        }
    }

    /**
     * Processing modes for the preview/encode path. Each key is written only with a
     * mode the device advertises, taken in the listed order of preference.
     */
    private fun applyQualityProcessing(builder: CaptureRequest.Builder, cameraId: String) {
        // If characteristics cannot be read, no quality keys are written.
        val chars = try {
            cameraManager.getCameraCharacteristics(cameraId)
        } catch (ignored: Throwable) {
            return
        }
        val edge = CameraMath.pickPreferredMode(
            chars.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES),
            intArrayOf(CameraCharacteristics.EDGE_MODE_HIGH_QUALITY, CameraCharacteristics.EDGE_MODE_FAST)
        )
        // A null pick leaves the key at the template default; the same holds for each mode below.
        if (edge != null) builder.set(CaptureRequest.EDGE_MODE, edge)
        // Noise reduction: OFF preferred, FAST otherwise.
        val nr = CameraMath.pickPreferredMode(
            chars.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES),
            intArrayOf(CameraCharacteristics.NOISE_REDUCTION_MODE_OFF, CameraCharacteristics.NOISE_REDUCTION_MODE_FAST)
        )
        if (nr != null) builder.set(CaptureRequest.NOISE_REDUCTION_MODE, nr)
        val tonemap = CameraMath.pickPreferredMode(
            chars.get(CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES),
            intArrayOf(CameraCharacteristics.TONEMAP_MODE_HIGH_QUALITY, CameraCharacteristics.TONEMAP_MODE_FAST)
        )
        if (tonemap != null) builder.set(CaptureRequest.TONEMAP_MODE, tonemap)
        // Auto white balance, written only when AUTO is advertised.
        val availableAwb = chars.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES)
        val awb = CameraMath.pickPreferredMode(
            availableAwb,
            intArrayOf(CameraCharacteristics.CONTROL_AWB_MODE_AUTO)
        )
        if (awb != null) builder.set(CaptureRequest.CONTROL_AWB_MODE, awb)

        // Anti-flicker: AUTO antibanding when advertised.
        val antibanding = CameraMath.pickPreferredMode(
            chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES),
            intArrayOf(
                CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_AUTO
            )
        )
        if (antibanding != null) builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, antibanding)

        // Logs -1 for any key that was left unset.
        CrashLog.writeMsg(
            context,
            "CAMERA-QUALITY",
            "cam=$cameraId edge=${edge ?: -1} noiseReduction=${nr ?: -1} " +
                "tonemap=${tonemap ?: -1} awb=${awb ?: -1} antibanding=${antibanding ?: -1} " +
                "stabilization=ON"
        )
    }

    /**
     * Example: with target 30 and ranges [15,30], [30,30] and [7,60], the result is [30,30]. With
     * target 60 and ranges [30,60] and [7,60], the narrower [30,60] wins. With target 120 and
     * nothing reaching it, the range with the highest upper bound wins.
     */
    private fun selectFpsRange(cameraId: String, desiredFps: Int): Range<Int>? {
        return try {
            val chars = cameraManager.getCameraCharacteristics(cameraId)
            val ranges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES) ?: return null

            // Exact fixed range first, then the narrowest range reaching the target, then the highest
            val exact = ranges.firstOrNull { it.lower == desiredFps && it.upper == desiredFps }
            if (exact != null) return exact

            // On equal widths, minByOrNull keeps the first range in the advertised order.
            val wider = ranges.filter { it.upper >= desiredFps }.minByOrNull { it.upper - it.lower }
            if (wider != null) return wider

            ranges.maxByOrNull { it.upper }
        } catch (ignored: Throwable) {
            null
        }
    }

    fun applyPinchZoomScale(scaleFactor: Float): Float {
        // Multiplies the current label. Example: 2.0 × 1.5 = 3.0, clamped to [minZoomLabel, 10].
        val nextZoom = (activeInfo.currentZoomLabel * scaleFactor).coerceIn(activeInfo.minZoomLabel, MAX_ZOOM_LABEL)
        setZoomLabel(nextZoom)
        return nextZoom
    }

    fun setZoomRatio(ratio: Float) {
        // Zoom label = minZoomLabel * ratio, clamped to [minZoomLabel, MAX_ZOOM_LABEL]
        val nextZoom = (activeInfo.minZoomLabel * ratio).coerceIn(activeInfo.minZoomLabel, MAX_ZOOM_LABEL)
        setZoomLabel(nextZoom)
    }

    /**
     * Updates activeInfo at once on the caller's thread, so consecutive pinches compound from the
     * newest label. The builder edit and resubmit happen later on glHandler.
     */
    private fun setZoomLabel(label: Float) {
        synchronized(this) { activeInfo = activeInfo.copy(currentZoomLabel = label) }
        glHandler.post {
            try {
                applyZoomInternal(label)
                // Without a session, only the builder is updated, and onConfigured applies the
                // stored label later.
                captureSession?.let { session ->
                    previewRequestBuilder?.let { builder ->
                        session.setRepeatingRequest(builder.build(), null, glHandler)
                    }
                }
            } catch (t: Throwable) {
                CrashLog.write(context, "Camera2Controller Zoom update failed", t)
            }
        }
        // Listeners are called on the caller's thread, before the posted zoom has reached the
        // camera.
        onCameraStateChanged(activeInfo)
    }

    // Active sensor rect + hardware digital-zoom ceiling, cached at camera open.
    private var activeSensorRect: Rect = Rect(0, 0, 1920, 1080)
    /**
     * Caps the hardware ratio in applyZoomInternal; it is replaced at each open.
     */
    private var hwMaxDigitalZoom: Float = 10f

    /**
     * Only edits the kept builder; callers resubmit it. Example: label 1.0 on a lens with minimum
     * 0.5 gives ratio 2.0, while label 10 gives 20, clamped to hwMaxDigitalZoom.
     */
    private fun applyZoomInternal(zoomLabel: Float) {
        val builder = previewRequestBuilder ?: return
        // Hardware ratio relative to the lens's minimum label, clamped to the HAL's digital-zoom ceiling.
        val hwRatio = (zoomLabel / activeInfo.minZoomLabel).coerceIn(1f, hwMaxDigitalZoom)
        // CONTROL_ZOOM_RATIO exists only from API 30; older devices use the crop path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, hwRatio)
                return
            } catch (ignored: Throwable) {
                // Key unsupported on this HAL -> manual scaler crop below.
            }
        }
        // Centered 16:9 crop of the active array.
        val sensorW = activeSensorRect.width()
        val sensorH = activeSensorRect.height()
        val cropW = (sensorW / hwRatio).toInt().coerceIn(2, sensorW)
        // Height is 9/16 of the crop width, bounded by the zoomed sensor height. Example with a
        // 4000x3000 array at ratio 2: cropW 2000, cropH 1125 (limit 1500), left 1000, top 937.
        val cropH = (cropW * 9f / 16f).toInt()
            .coerceIn(2, (sensorH / hwRatio).toInt().coerceAtLeast(2))
        val left = ((sensorW - cropW) / 2).coerceAtLeast(0)
        val top = ((sensorH - cropH) / 2).coerceAtLeast(0)
        builder.set(CaptureRequest.SCALER_CROP_REGION, Rect(left, top, left + cropW, top + cropH))
    }

    /**
     * Closes the session before the device and drops the builder, while keeping surfaceTexture and
     * outputSurface for the next open.
     */
    private fun closeCameraOnly() {
        openSerial++
        try { captureSession?.close() } catch (ignored: Throwable) {}
        captureSession = null
        try { cameraDevice?.close() } catch (ignored: Throwable) {}
        cameraDevice = null
        previewRequestBuilder = null
    }

    /**
     * Posted, so it runs after any open or zoom work already queued on glHandler.
     */
    fun release() {
        glHandler.post {
            closeCameraOnly()
            try { outputSurface?.release() } catch (ignored: Throwable) {}
            outputSurface = null
            surfaceTexture = null
        }
    }

    companion object {
        private const val TAG = "Camera2Controller"
        /**
         * Upper bound for every zoom label set through the pinch and ratio methods.
         */
        private const val MAX_ZOOM_LABEL = 10.0f

        /**
         * Minimum extra FOV in degrees a back camera needs over the main one to become the startup
         * default.
         */
        private const val ULTRA_WIDE_FOV_DELTA_DEG = 5.0

    }
}

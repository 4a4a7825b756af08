/*
 * Immutable camera state: ID, facing, sensor orientation, preview size, ultra-wide flag and zoom
 * labels, with defaults.
 */
package `in`.fenteria.app

data class CameraInfoState(
    val cameraId: String = "0",
    val isFront: Boolean = false,
    val sensorOrientation: Int = 90,
    val previewWidth: Int = 1920,
    val previewHeight: Int = 1080,
    val isUltraWide: Boolean = false,
    val minZoomLabel: Float = 1f,
    val currentZoomLabel: Float = 1f
)

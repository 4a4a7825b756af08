/*
 * Defines named colour presets and applies one to a single RGB pixel with channels in 0..1.
 * resolve maps an id to a preset, and apply transforms the pixel in a fixed order, clamping only
 * at the end.
 */
package `in`.fenteria.app

/** Color filter presets and their per-pixel math. */
object CameraFilterMath {
    /** sat/contrast/brightness adjustments; gains are per-channel multipliers. */
    data class Preset(
        val id: String,
        val label: String,
        val saturation: Float,
        val contrast: Float,
        val brightness: Float,
        val gainR: Float,
        val gainG: Float,
        val gainB: Float,
    )

    val PRESETS = listOf(
        Preset("NONE", "None", 1f, 1f, 0f, 1f, 1f, 1f),
        Preset("VIVID", "Vivid", 1.45f, 1.08f, 0.01f, 1.02f, 1.0f, 1.02f),
        Preset("WARM", "Warm", 1.12f, 1.03f, 0.01f, 1.10f, 1.02f, 0.88f),
        Preset("COOL", "Cool", 1.08f, 1.03f, 0.00f, 0.90f, 1.00f, 1.12f),
        Preset("SHARP", "Sharp", 1.15f, 1.22f, -0.02f, 1.0f, 1.0f, 1.0f),
    )

    /**
     * A null or unknown id falls back to the first preset, which leaves pixels unchanged.
     */
    fun resolve(id: String?): Preset = PRESETS.firstOrNull { it.id == id } ?: PRESETS[0]

    /** apply(preset, r, g, b) for one normalized pixel (0..1); order:
     *  gain → saturation (luma mix) → contrast (around 0.5) → brightness. */
    fun apply(p: Preset, r: Float, g: Float, b: Float): FloatArray {
        var cr = r * p.gainR
        var cg = g * p.gainG
        var cb = b * p.gainB
        // This is a weighted luminance of the gained pixel. Saturation scales each channel's
        // distance from it, so 1 keeps the colour and 0 gives grey.
        val lum = 0.2126f * cr + 0.7152f * cg + 0.0722f * cb
        cr = lum + (cr - lum) * p.saturation
        cg = lum + (cg - lum) * p.saturation
        cb = lum + (cb - lum) * p.saturation
        // For example, a grey pixel of 0.8 under SHARP gives 0.3×1.22 + 0.5 − 0.02 = 0.846.
        cr = (cr - 0.5f) * p.contrast + 0.5f + p.brightness
        cg = (cg - 0.5f) * p.contrast + 0.5f + p.brightness
        cb = (cb - 0.5f) * p.contrast + 0.5f + p.brightness
        // Intermediate values may leave 0..1, and only this final step clamps them.
        return floatArrayOf(cr.coerceIn(0f, 1f), cg.coerceIn(0f, 1f), cb.coerceIn(0f, 1f))
    }
}

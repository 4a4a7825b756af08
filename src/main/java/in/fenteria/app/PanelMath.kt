/*
 * Computes the next open-panel name from the current one and a button tap. Every input passes
 * through resolve, so stored or unknown names act as NONE.
 */
package `in`.fenteria.app

/**
 * Open/close state of the overlay's panels.
 *
 * Rules: one panel open at a time (tapping the other panel's button SWITCHES it), each button
 * opens its own panel, and the same button again CLOSES. NONE = all closed.
 */
object PanelMath {
    const val NONE = "NONE"
    const val TEMPLATES = "TEMPLATES"
    const val MENU = "MENU"
    val PANELS = listOf(TEMPLATES, MENU)

    /** Coerce a stored/unknown panel name to a valid panel (NONE when unknown). */
    fun resolve(saved: String?): String = if (saved in PANELS) saved!! else NONE

    /**
     * New open-panel state after tapping the button for [kind]: tapping the CURRENT panel's
     * button closes it; any other button opens (and implicitly switches away from the old one).
     */
    fun toggle(current: String, kind: String): String {
        val open = resolve(current)
        val k = resolve(kind)
        // For example, MENU tapped while MENU is open gives NONE, TEMPLATES tapped while MENU is
        // open gives TEMPLATES, and an unknown kind gives NONE, closing any open panel.
        return if (open == k && k != NONE) NONE else k
    }

    /** Open [kind] unconditionally (never closes it). */
    fun open(current: String, kind: String): String = resolve(kind)

    /** Close all. */
    fun close(current: String): String = NONE

    /**
     * Unknown names resolve to NONE, so they never count as open.
     */
    fun isOpen(current: String, kind: String): Boolean = resolve(current) == resolve(kind) && resolve(kind) != NONE

    fun anyOpen(current: String): Boolean = resolve(current) != NONE
}

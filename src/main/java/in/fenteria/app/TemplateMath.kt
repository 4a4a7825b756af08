/*
 * Checks saved strip and card design ids against fixed template lists and works out which display
 * slots a strip design shows. A null or unknown id always falls back to CLASSIC. slotsFor resolves
 * its input before choosing, so every strip design other than SIMPLE gets the full slot set.
 */
package `in`.fenteria.app

/**
 * Pure strip/card-template math.
 */
object TemplateMath {

    data class Template(val id: String, val name: String, val premium: Boolean = false, val locked: Boolean = false)

    val STRIP_TEMPLATES = listOf(
        Template("CLASSIC", "Classic"),
        Template("GOLD", "Gold Premium"),
        Template("SIMPLE", "Simple"),
    )
    val CARD_TEMPLATES = listOf(
        Template("CLASSIC", "Classic"),
        Template("GOLD", "Gold Premium"),
    )

    /**
     * Only an id found in STRIP_TEMPLATES passes through, so the non-null assertion cannot throw,
     * while null or an unlisted id becomes "CLASSIC".
     */
    fun resolveStripDesign(saved: String?): String =
        if (STRIP_TEMPLATES.any { it.id == saved }) saved!! else "CLASSIC"

    fun resolveCardDesign(saved: String?): String =
        if (CARD_TEMPLATES.any { it.id == saved }) saved!! else "CLASSIC"

    /**
     * When no template has this id, the first entry, Classic, is returned.
     */
    fun stripTemplate(id: String): Template = STRIP_TEMPLATES.firstOrNull { it.id == id } ?: STRIP_TEMPLATES[0]
    fun cardTemplate(id: String): Template = CARD_TEMPLATES.firstOrNull { it.id == id } ?: CARD_TEMPLATES[0]

    fun tagLabel(t: Template): String = if (t.premium) "Premium" else "Free"
    fun canSelect(t: Template): Boolean = !t.locked

    /**
     * SIMPLE keeps five slots, and any other value, including an unknown one, gets all ten.
     */
    fun slotsFor(design: String): Set<String> =
        if (resolveStripDesign(design) == "SIMPLE") setOf("score", "batsmen", "bowler", "chips", "needTab")
        else setOf("shield", "score", "overs", "crr", "batsmen", "bowler", "chips", "overTotal", "needTab", "symbol")

    fun hasSlot(design: String, slot: String): Boolean = slotsFor(design).contains(slot)

    /**
     * This is true for every design, because both slot sets contain all five core slots.
     */
    fun coreSlotsPresent(design: String): Boolean =
        hasSlot(design, "score") && hasSlot(design, "batsmen") && hasSlot(design, "bowler") &&
            hasSlot(design, "chips") && hasSlot(design, "needTab")

    fun teamCardUsesApprovedPng(cardDesign: String): Boolean = true
    fun goldCards(cardDesign: String): Boolean = resolveCardDesign(cardDesign) == "GOLD"
}

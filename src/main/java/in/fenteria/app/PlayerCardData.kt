/*
 * Holds what one player card shows: name, team, stat boxes and match line.
 */
package `in`.fenteria.app

data class PlayerCardData(
    val kind: CardKind,
    val name: String,
    val team: String,
    val boxes: List<Pair<String, String>>,
    val matchLine: String,
    val hasCareer: Boolean
)

/*
 * A player's career figures as display strings; a figure the source lacks is empty.
 */
package `in`.fenteria.app

data class CareerStats(
    val matches: String = "",
    val runs: String = "",
    val highest: String = "",
    val average: String = "",
    val sr: String = "",
    val wickets: String = "",
    val bestBowling: String = "",
    val economy: String = "",
    val catches: String = "",
) {
    /** True when any figure is present. */
    fun hasAny(): Boolean = listOf(matches, runs, highest, average, sr, wickets, bestBowling, economy, catches)
        .any { it.isNotEmpty() }
}

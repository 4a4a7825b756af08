/*
 * The current bowler's figures: wickets, runs, balls, maidens, economy text and dot balls.
 */
package `in`.fenteria.app

data class Bowler(
    val name: String,
    val wickets: Int = 0,
    val runs: Int = 0,
    val balls: Int = 0,
    val maidens: Int = 0,
    /** Preformatted economy; empty when the feed gives none. */
    val econ: String = "",
    val dots: Int = 0,
    val playerId: Long = 0L,
)

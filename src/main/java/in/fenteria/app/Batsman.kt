/*
 * One batter's line on the scoring screen: runs, balls, boundaries, whether out, and whether on
 * strike.
 */
package `in`.fenteria.app

data class Batsman(
    val name: String,
    val runs: Int = 0,
    val balls: Int = 0,
    /** True once dismissed. */
    val isOut: Boolean = false,
    val playerId: Long = 0L,
    val fours: Int = 0,
    val sixes: Int = 0,
    val striker: Boolean = false,
    /** "RHB", "LHB" or empty when unknown. */
    val battingHand: String = "",
)

/*
 * Holds one bowler's figures: balls, maidens, runs, wickets and economy text.
 */
package `in`.fenteria.app

data class TeamBowlRow(
    val name: String, val balls: Int = 0, val maidens: Int = 0, val runs: Int = 0,
    val wickets: Int = 0, val econ: String = "",
)

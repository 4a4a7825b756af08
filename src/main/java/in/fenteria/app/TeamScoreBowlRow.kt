/*
 * Bowling figures for one bowler, with overs and economy as preformatted strings.
 */
package `in`.fenteria.app

data class TeamScoreBowlRow(
    val name: String, val overs: String, val maidens: Int, val runs: Int, val wickets: Int, val econ: String
)

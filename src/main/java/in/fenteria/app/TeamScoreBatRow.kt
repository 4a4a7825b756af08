package `in`.fenteria.app

/** Structured batting row data. */
data class TeamScoreBatRow(
    val name: String, val dismissal: String, val notOut: Boolean,
    val runs: Int, val balls: Int, val fours: Int, val sixes: Int, val sr: String
)

package `in`.fenteria.app

/** One batting scorecard row. */
data class TeamBatRow(
    val name: String, val runs: Int = 0, val balls: Int = 0,
    val dismissal: String = "",
    val status: String = "YET",
    val fours: Int = 0,
    val sixes: Int = 0,
)

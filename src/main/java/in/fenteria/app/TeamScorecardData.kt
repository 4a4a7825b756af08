package `in`.fenteria.app

/**
 * The per-card numbers for the Team Results Card (one batting team, its innings).
 */
data class TeamScorecardData(
    val tournamentLine: String,
    val inningsTitle: String,
    val statusLine: String,
    val teamName: String,
    val badgeInitials: String,
    val inningsTag: String,
    val scoreText: String,
    val oversText: String,
    val extrasText: String,
    val fowEntries: List<FowEntry>,
    val batting: List<TeamScoreBatRow>,
    val dnbLabel: String,
    val dnbNames: String,
    val bowling: List<TeamScoreBowlRow>,
)

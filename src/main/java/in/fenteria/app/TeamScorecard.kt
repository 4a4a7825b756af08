/*
 * Turns a loaded ScoreState into the TeamScorecardData for one batting team's innings card, and
 * formats its text values. buildTeamScorecardData splits the team rows into batted and yet-to-bat,
 * maps batsmen and bowlers into display rows, and picks the title and status lines. The helper
 * functions produce the badge, extras, fall-of-wickets, strike-rate and economy strings. It
 * returns null when no scorecard can be drawn.
 */
package `in`.fenteria.app

import java.util.Locale

/** "1ST" / "2ND" / "3RD" / "NTH" for an innings number. */
fun inningsOrdinal(innings: Int): String = when (innings) {
    // Any number other than 1 to 3 just gets a "TH" suffix, so 4 gives "4TH".
    1 -> "1ST"; 2 -> "2ND"; 3 -> "3RD"; else -> "${innings}TH"
}

/** Team initials for the badge: word-initials (digit-only words keep up to two digits), max 3. */
fun badgeInitials(team: String): String {
    val words = team.trim().uppercase(Locale.ROOT).split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return "SC"
    val sb = StringBuilder()
    for (w in words) {
        if (sb.length >= 3) break
        // For "Mumbai 11 Stars" this gives M, then "11", making "M11" and stopping. A long digit
        // word can push the result past three characters, which take(3) then trims.
        if (w.all { it.isDigit() }) sb.append(w.take(2)) else sb.append(w.first())
    }
    return sb.toString().take(3).ifEmpty { "SC" }
}

fun extrasValue(extras: Int, breakdown: String): String =
    if (breakdown.isEmpty()) extras.toString() else "$extras $breakdown"

fun fowText(entries: List<FowEntry>, withNames: Boolean): String = entries.joinToString(", ") {
    // The " ov" suffix is added only when an over is present. Wicket 3 at 45 in over "7.2" by
    // "Rohit Sharma", with names, gives "3-45 (Sharma, 7.2 ov)".
    val ov = if (it.over.isEmpty()) "" else " ov"
    if (withNames && it.batsman.isNotEmpty()) {
        "${it.wicketNo}-${it.score} (${shortName(it.batsman)}, ${it.over}$ov)"
    } else "${it.wicketNo}-${it.score} (${it.over}$ov)"
}

/** Surname for the fall-of-wickets "(Surname, 2.4 ov)" suffix: last whitespace-token; the full name if single. */
fun shortName(name: String): String {
    val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    // A blank name gives back an empty string.
    return if (parts.size <= 1) name.trim() else parts.last()
}

/** Strike rate text: runs*100/balls; "—" when no balls. */
fun srText(runs: Int, balls: Int): String =
    if (balls > 0) "%.2f".format(runs * 100.0 / balls) else "—"

/** Economy text for a bowler: from the synced 'econ' string, else computed from balls; "—" if none. */
fun econText(b: TeamBowlRow): String {
    val v = b.econ.toDoubleOrNull()
    return when {
        v != null -> "%.2f".format(v)
        // A parsable synced econ value wins. Otherwise the rate is runs per six balls, so 30 runs
        // off 24 balls gives "7.50".
        b.balls > 0 -> "%.2f".format(b.runs * 6.0 / b.balls)
        else -> "—"
    }
}

/**
 * Convert the synced ScoreState into the single batting team's innings scorecard.
 * [ended] = the innings is complete.
 */
fun buildTeamScorecardData(
    score: ScoreState, ended: Boolean, milestone: Int = 0,
): TeamScorecardData? {
    // No card is built if the score isn't loaded, there are no team rows, there is no team name,
    // or nobody has batted yet.
    if (!score.loaded || score.teamRows.isEmpty()) return null
    val team = score.battingTeam.ifEmpty { score.team1 }
    if (team.isEmpty()) return null

    // Batsmen who batted vs the yet-to-bat list.
    val batted = score.teamRows.filter { it.status != "YET" }
    if (batted.isEmpty()) return null
    val yet = score.teamRows.filter { it.status == "YET" }

    val batting = batted.take(11).map {
        TeamScoreBatRow(
            name = it.name,
            dismissal = if (it.status == "OUT") it.dismissal.ifEmpty { "out" } else "not out",
            notOut = it.status != "OUT",
            runs = it.runs, balls = it.balls, fours = it.fours, sixes = it.sixes,
            sr = srText(it.runs, it.balls),
        )
    }
    val bowling = score.teamBowlRows.take(11).map {
        TeamScoreBowlRow(
            name = it.name,
            overs = "${it.balls / 6}.${it.balls % 6}",
            maidens = it.maidens, runs = it.runs, wickets = it.wickets,
            econ = econText(it),
        )
    }

    val tournament = score.tournament.trim().ifEmpty { score.matchTitle.trim() }
        .ifEmpty { "LIVE CRICKET" }.uppercase(Locale.ROOT)
    val inningsTitle = "${inningsOrdinal(score.innings)} INNINGS SCORECARD"
    // An ended innings outranks a milestone.
    val statusLine = when {
        ended -> "INNINGS COMPLETE"
        milestone > 0 -> "AFTER $milestone OVERS"
        else -> "LIVE"
    }

    return TeamScorecardData(
        tournamentLine = tournament,
        inningsTitle = inningsTitle,
        statusLine = statusLine,
        teamName = team.uppercase(Locale.ROOT),
        badgeInitials = badgeInitials(team),
        inningsTag = "${inningsOrdinal(score.innings)} INNINGS",
        scoreText = "${score.score}/${score.wickets}",
        oversText = "(${score.oversStr()} OVERS)",
        extrasText = extrasValue(score.extras, score.extrasBreakdown),
        fowEntries = score.fallOfWickets,
        batting = batting,
        dnbLabel = if (ended) "DID NOT BAT:" else "YET TO BAT:",
        dnbNames = yet.joinToString(", ") { it.name },
        bowling = bowling,
    )
}

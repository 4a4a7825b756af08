/*
 * Career records (job 9) against the stats-server stand-in, and the career parse and box fill rules.
 */
package `in`.fenteria.app

import `in`.fenteria.app.StandInProcess.Companion.until
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class RecordsTest {
    private val eng = RecordsEngine()

    @Test
    fun squadCareersLoadFromStatsServerAndFailuresStayCached() {
        val data = File.createTempFile("records", ".json").apply { deleteOnExit() }
        data.writeText("""{"11": [{"title":"Matches","value":"21"}, {"title":"Runs","value":640},
            {"title":"Highest Score","value":"78*"}, {"title":"Strike Rate","value":"131.4"}]}""")
        StandInProcess("RecordsServer", "0", data.path).use { srv ->
            System.setProperty(CricHeroesClient.BASE_URL_PROPERTY, srv.url)
            val records = try { RecordsEngine() } finally { System.clearProperty(CricHeroesClient.BASE_URL_PROPERTY) }
            val known = Batsman("Asha", 45, 30, playerId = 11, fours = 4, sixes = 2)
            val unknown = known.copy(name = "Ravi", playerId = 99)
            val s = ScoreState(loaded = true, batsmen = listOf(known, unknown), squadIds = listOf(11, 99))
            fun card(b: Batsman) = records.preparePlayerCard(CardEvent(CardKind.BATSMAN, batsman = b), s)
            fun asked(id: Int) = srv.lines.count { it.startsWith("GET /player/$id/stats") }

            records.onScore(s)
            until { card(known).hasCareer && asked(99) == 1 }
            assertEquals(listOf("MATCHES" to "21", "RUNS" to "640", "BEST" to "78*", "STRIKE RATE" to "131.4"),
                card(known).boxes)
            val u = card(unknown)
            assertFalse(u.hasCareer)
            assertEquals(listOf("RUNS" to "45*", "BALLS" to "30", "4s" to "4", "6s" to "2"), u.boxes)

            // The 404 is cached: neither a new snapshot nor a card asks again until reset.
            records.onScore(s)
            assertNull(records.careerOf(99))
            records.reset()
            records.onScore(s)
            until { asked(99) >= 2 && asked(11) >= 2 && card(known).hasCareer }
            assertEquals(listOf(2, 2), listOf(asked(11), asked(99)))
        }
    }

    @Test
    fun careerParseRules() {
        // A title pair beats an earlier plain key; the first value for a title wins; bare numbers.
        val c = parseCareerJson("""{"matches":"30","stats":[{"title":"Matches","value":21},
            {"title":"Runs", "value" : "640"},{"title":"runs","value":"1"},{"title":"SR","value":131.4}]}""")!!
        assertEquals(listOf("21", "640", "131.4"), listOf(c.matches, c.runs, c.sr))
        // Plain keys with underscores reach their fields.
        val p = parseCareerJson("""{"highest_score":"78*","batting_average":36.5,"economy_rate":"6.84"}""")!!
        assertEquals(listOf("78*", "36.5", "6.84"), listOf(p.highest, p.average, p.economy))
        assertNull(parseCareerJson("""{"name":"Asha"}"""))
        assertNull(parseCareerJson(""))
        // An exact name beats an earlier entry that only contains it; else the first containing
        // entry wins; absent fields are empty.
        val m = careerFromStatsMap(linkedMapOf("bowling average" to "18.2", "runs conceded" to "410",
            "batting average" to "36.5", "runs" to "640", "total wickets" to "12"))
        assertEquals(listOf("36.5", "640", "12", ""), listOf(m.average, m.runs, m.wickets, m.catches))
    }

    @Test
    fun batsmanBoxesFillRules() {
        val b = Batsman("Asha", 45, 30, isOut = true, fours = 4, sixes = 2)
        // An empty core field lets AVG in; extras never pass four tiles.
        assertEquals(listOf("MATCHES" to "21", "RUNS" to "640", "STRIKE RATE" to "131.4", "AVG" to "36.5"),
            eng.batsmanBoxes(CareerStats("21", "640", "", "36.5", "131.4", "3", catches = "9"), b))
        // Career RUNS blocks the match RUNS tile; match tiles fill the rest; out shows no star.
        assertEquals(listOf("RUNS" to "640", "BALLS" to "30", "4s" to "4", "6s" to "2"),
            eng.batsmanBoxes(CareerStats(runs = "640"), b))
        assertEquals("45", eng.batsmanBoxes(null, b)[0].second)
    }

    @Test
    fun bowlerBoxesFillRules() {
        val bw = Bowler("Ravi", wickets = 2, runs = 24, balls = 17, dots = 6)
        // Career WICKETS and match WKTS carry different labels, so both show.
        assertEquals(listOf("MATCHES" to "35", "WICKETS" to "48", "OVERS" to "2.5", "WKTS" to "2"),
            eng.bowlerBoxes(CareerStats(matches = "35", wickets = "48"), bw))
        // Career RUNS tops up the core and blocks the match RUNS tile; with no econ text on the
        // row, economy is runs per six balls.
        assertEquals(listOf("RUNS" to "212", "OVERS" to "2.5", "WKTS" to "2", "ECON" to "8.47"),
            eng.bowlerBoxes(CareerStats(runs = "212"), bw))
        assertEquals("ECON" to "7.50", eng.bowlerBoxes(null, bw.copy(econ = "7.50"))[3])
    }
}

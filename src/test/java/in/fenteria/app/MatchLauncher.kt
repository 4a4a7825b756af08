/*
 * The README's start command: launches MainActivity under Robolectric (the host here) and plays
 * the score feed's part, handing it each snapshot of a JSON match file, then writes the overlay
 * after each snapshot and every card shown as PNG files. Not part of the test run (its name is
 * not a test name); run it with -Dtest=MatchLauncher. Properties: match (the JSON file), out (the
 * folder for the PNGs), records (the data file of the records stand-in it starts; "" for none).
 */
package `in`.fenteria.app

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MatchLauncher {
    @Test fun run() {
        val match = JSONObject(File(System.getProperty("match") ?: "examples/match.json").readText())
        val out = File(System.getProperty("out") ?: "target/match-run").apply { mkdirs() }
        val records = System.getProperty("records") ?: "stubs/records.json"
        val stub = if (records.isEmpty()) null else startRecords(records)
        try {
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            var lastCard: Bitmap? = null
            var cards = 0
            // Advances the host's clock in 100 ms steps at twice real time (the animations run on
            // real time), saving each newly shown card.
            fun pump(ms: Long) {
                repeat((ms / 100).toInt()) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                    Thread.sleep(50)
                    val bmp = (a.cardView.drawable as? BitmapDrawable)?.bitmap
                    if (a.cardView.visibility == View.VISIBLE && bmp != null && bmp !== lastCard) {
                        lastCard = bmp
                        save(bmp, File(out, "card-%02d.png".format(++cards)))
                    }
                }
            }
            val snaps = match.getJSONArray("snapshots")
            for (i in 0 until snaps.length()) {
                a.onScore(match.optString("matchId", "match"), scoreStateOf(snaps.getJSONObject(i)))
                pump(400)
                save(a.strip.bitmap, File(out, "overlay-%02d.png".format(i + 1)))
                // The next ball comes some seconds later, as in a match.
                pump(GAP_MS)
            }
            // Lets the queued cards take their turns.
            pump(40_000)
            println("MatchLauncher: ${snaps.length()} overlays, $cards cards in ${out.path}")
        } finally {
            stub?.destroy()
        }
    }

    private fun save(bmp: Bitmap, f: File) = f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }

    private fun startRecords(data: String): Process {
        val port = ServerSocket(0).use { it.localPort }
        val p = ProcessBuilder("java", "stubs/RecordsServer.java", port.toString(), data)
            .redirectErrorStream(true).start()
        p.inputStream.bufferedReader().readLine()
        System.setProperty(CricHeroesClient.BASE_URL_PROPERTY, "http://127.0.0.1:$port")
        return p
    }

    companion object {
        private const val GAP_MS = 6_000L

        private fun <T> JSONArray?.map(f: (JSONObject) -> T): List<T> =
            if (this == null) emptyList() else (0 until length()).map { f(getJSONObject(it)) }

        /** A ScoreState from the feed's JSON: the same field names, missing ones at their defaults. */
        fun scoreStateOf(o: JSONObject): ScoreState = ScoreState(
            team1 = o.optString("team1"), team2 = o.optString("team2"), battingTeam = o.optString("battingTeam"),
            score = o.optInt("score"), wickets = o.optInt("wickets"), balls = o.optInt("balls"),
            innings = o.optInt("innings", 1), target = o.optInt("target"), maxOvers = o.optInt("maxOvers", 10),
            batsmen = o.optJSONArray("batsmen").map {
                Batsman(it.getString("name"), it.optInt("runs"), it.optInt("balls"), it.optBoolean("out"),
                    it.optLong("playerId"), it.optInt("fours"), it.optInt("sixes"), it.optBoolean("striker"),
                    it.optString("battingHand"))
            },
            bowler = o.optJSONObject("bowler")?.let {
                Bowler(it.getString("name"), it.optInt("wickets"), it.optInt("runs"), it.optInt("balls"),
                    it.optInt("maidens"), it.optString("econ"), it.optInt("dots"), it.optLong("playerId"))
            },
            thisOver = o.optJSONArray("thisOver")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
            matchTitle = o.optString("matchTitle"), tournament = o.optString("tournament"),
            squadIds = o.optJSONArray("squadIds")?.let { a -> (0 until a.length()).map { a.getLong(it) } } ?: emptyList(),
            teamRows = o.optJSONArray("teamRows").map {
                TeamBatRow(it.getString("name"), it.optInt("runs"), it.optInt("balls"), it.optString("dismissal"),
                    it.optString("status", "YET"), it.optInt("fours"), it.optInt("sixes"))
            },
            teamBowlRows = o.optJSONArray("teamBowlRows").map {
                TeamBowlRow(it.getString("name"), it.optInt("balls"), it.optInt("maidens"), it.optInt("runs"),
                    it.optInt("wickets"), it.optString("econ"))
            },
            extras = o.optInt("extras"), extrasBreakdown = o.optString("extrasBreakdown"),
            fallOfWickets = o.optJSONArray("fallOfWickets").map {
                FowEntry(it.getInt("wicketNo"), it.getInt("score"), it.getString("over"), it.optString("batsman"))
            },
            loaded = o.optBoolean("loaded"), error = o.optString("error"),
        )
    }
}

/*
 * Every score update goes to the scorecard bot, and only while video is active does the detector
 * run. Each detected event is queued on CardDisplay as a job whose render lambda builds the bitmap
 * later. That bitmap comes from bot data, through the theme renderer first and the premium frame
 * second. initRenderers must run first, or renderPremium always returns null. reset clears the
 * detector and the bot at a match boundary but keeps the renderers.
 */
package `in`.fenteria.app

import android.content.Context
import android.graphics.Bitmap

/**
 * Live TEAM CARD engine + TEAMSCORECARD-BOT ek jagah:
 * detect (over-boundary/innings-end), bot data (poora scorecard), render
 * (theme skin ya premium frame), submit (CardDisplay queue).
 */
class TeamCardEngine(
    private val display: CardDisplay,
    private val log: (String) -> Unit,
) {
    private val detector = TeamCardDetector()
    /**
     * The bot's messages go to the engine's log.
     */
    val scorecardBot = TeamScorecardBot().also { it.log = { m -> log(m) } }

    private var themeRenderer: ThemeRenderer? = null
    private var premiumRenderer: PremiumTeamCardRenderer? = null
    // chosen theme id (ThemeMath se resolve hota hai)
    @Volatile private var themeId: String = "CLASSIC"
    @Volatile private var latestScore: ScoreState = ScoreState()
    fun setTheme(id: String) { themeId = ThemeMath.resolve(id) }

    /** Renderers init. */
    fun initRenderers(ctx: Context) {
        themeRenderer = ThemeRenderer(ctx)
        premiumRenderer = PremiumTeamCardRenderer(ctx)
        if (premiumRenderer?.frameReady != true) log("TEAMSCORECARD-BOT premium frame missing — team card will not show")
    }

    /** Match boundary — detector + bot dono thande (renderers rehte hain). */
    fun reset() { detector.reset(); scorecardBot.reset() }

    /** Theme skin pehle (agar theme set hai), warna premium frame. */
    private fun renderPremium(ended: Boolean, milestone: Int): Bitmap? {
        // If there is no data, nothing renders. A null theme render falls through to the premium
        // frame.
        val d = scorecardBot.data(ended, milestone) ?: return null
        if (ThemeMath.isTheme(themeId)) themeRenderer?.renderTeamCard(themeId, d)?.let { return it }
        premiumRenderer?.takeIf { it.frameReady }?.let { return it.render(d) }
        return null
    }

    /**
     * Score update pe call — bot data hamesha; detect sirf jab [videoActive].
     * Video bandh hone par detector nahi chalta, sirf bot data update hota hai.
     */
    fun onScore(s: ScoreState, videoActive: Boolean) {
        latestScore = s
        // A bot failure is logged and swallowed, so detection still runs for this snapshot.
        try { scorecardBot.onScore(s) } catch (e: Throwable) { log("TEAMSCORECARD-BOT fail: ${e.message}") }
        if (!videoActive) return
        // A detector failure logs and returns, so no card is queued.
        val kind = try { detector.onScore(s) } catch (e: Throwable) { log("TEAMCARD-DETECT fail: ${e.message}"); return }
        if (kind == null) return
        if (kind == "END") {
            log("FULLCARD-EVENT innings=${s.innings} end")
            // The render lambda runs when the display calls it, so the card reflects the bot's
            // snapshot at that moment, while the shown-log lambda uses the captured s.
            display.submit(CardDisplay.Job(
                PlayerCardMath.PRIO_FULL,
                PlayerCardMath.FULL_SHOW_MS,
                { renderPremium(true, 0) },
                { log("FULLCARD-SHOWN innings=${s.innings} team=${s.battingTeam} score=${s.score}/${s.wickets}") },
                true
            ))
        } else {
            log("TEAMCARD-EVENT milestone=$kind inn=${s.innings}")
            // kind is "3", "5" or "7" here; an unparseable value falls back to 0.
            val m = kind.toIntOrNull() ?: 0
            display.submit(CardDisplay.Job(
                PlayerCardMath.PRIO_TEAM,
                PlayerCardMath.SHOW_MS,
                { renderPremium(false, m) },
                { log("TEAMCARD-SHOWN milestone=$kind team=${s.battingTeam} score=${s.score}/${s.wickets}") },
                true
            ))
        }
    }
}

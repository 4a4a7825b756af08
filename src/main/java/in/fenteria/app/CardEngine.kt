/*
 * Turns score updates into queued player-card jobs for the display. Each ScoreState goes through
 * the detector. The resulting events are held until video is active, and then one render job is
 * submitted per event. After that, likely upcoming cards are pre-rendered into a cache keyed by
 * kind and normalised name. A render job reuses a cached bitmap only when freshly prepared data
 * equals the cached data. Gold mode, theme changes and reset all empty that cache. Until
 * initRenderers runs, no bitmap is produced and pre-preparation does nothing.
 */
package `in`.fenteria.app

import android.content.Context
import android.graphics.Bitmap

class CardEngine(
  private val records: RecordsEngine,
  private val display: CardDisplay,
  private val log: (String) -> Unit
) {

  // === STATE ===
  @Volatile private var goldCardsOn: Boolean = false
  /**
   * Null until initRenderers, so renderCard returns null before then.
   */
  private var renderer: PlayerCardRenderer? = null
  private var themeRenderer: ThemeRenderer? = null
  private val detector = PlayerCardDetector()
  @Volatile private var latestScore: ScoreState = ScoreState()

  /**
   * Every access is locked on the map itself, because submitted render jobs read it too.
   */
  private val prepared = mutableMapOf<String, Pair<PlayerCardData, Bitmap>>()
  /**
   * Ball count the cache was last built for; -1 marks it stale so the next score rebuilds it.
   */
  private var preparedAtBalls: Int = -1

  @Volatile private var themeId: String = "CLASSIC"


  /**
   * Events detected while video is inactive wait here until the next onScore with video active.
   */
  private val heldEvents = mutableListOf<CardEvent>()

  // === FUNCTIONS ===

  fun setGoldCards(on: Boolean) { goldCardsOn = on
    renderer?.setGoldCards(on)
    synchronized(prepared) { prepared.clear() }
    preparedAtBalls = -1
  }

  fun setTheme(id: String) {
    // Cards prepared under the previous theme no longer match, so the cache is emptied.
    themeId = ThemeMath.resolve(id)
    synchronized(prepared) { prepared.clear() }
    preparedAtBalls = -1
  }

  fun renderCard(data: PlayerCardData): Bitmap? {
    // The theme renderer is tried only for ids ThemeMath recognises; a null result falls through
    // to the standard renderer.
    if (ThemeMath.isTheme(themeId)) {
      themeRenderer?.renderPlayerCard(themeId, data)?.let { return it }
    }
    return renderer?.render(data)
  }


  fun initRenderers(ctx: Context) {
    renderer = PlayerCardRenderer(ctx).also { it.setGoldCards(goldCardsOn) }
    themeRenderer = ThemeRenderer(ctx)
  }


  fun reset() {
    detector.reset()
    synchronized(prepared) { prepared.clear() }
    synchronized(heldEvents) { heldEvents.clear() }
    preparedAtBalls = -1
  }


  /**
   * Trimming and uppercasing lets differently cased names share one entry, e.g. BOWLER with " ab "
   * gives "BOWLER|AB".
   */
  private fun prepKey(kind: CardKind, name: String) = "${kind}|${name.trim().uppercase()}"

  // Renders cards ahead of time for the next batsmen and the likely next bowlers.
  private fun prePrepare(s: ScoreState) {
    if (renderer == null) return
    // Runs at most once per ball count, so repeated updates for the same ball skip re-rendering.
    if (s.balls == preparedAtBalls) return
    preparedAtBalls = s.balls

    // The bowling side is whichever team is not batting, or empty when battingTeam matches
    // neither.
    val bowlTeam = when (s.battingTeam) {
      s.team1 -> s.team2
      s.team2 -> s.team1
      else    -> ""
    }
    val candidates = mutableListOf<CardEvent>()
    // The first two YET rows become batsman candidates for the current over, e.g. 14 balls gives
    // overIndex 2.
    s.teamRows.filter { it.status == "YET" }.take(2).forEach { r ->
      candidates.add(CardEvent(CardKind.BATSMAN,
        batsman = Batsman(name = r.name, runs = 0, balls = 0, isOut = false),
        team = s.battingTeam, innings = s.innings, overIndex = s.balls / 6))
    }
    // Skips the current bowler and takes the top three by wickets for the next over, e.g. 14 balls
    // gives overIndex 3.
    s.teamBowlRows
      .filter { !it.name.equals(s.bowler?.name ?: "", ignoreCase = true) }
      .sortedByDescending { it.wickets }
      .take(3)
      .forEach { r ->
        candidates.add(CardEvent(CardKind.BOWLER,
          bowler = Bowler(name = r.name, wickets = r.wickets, runs = r.runs, balls = r.balls,
                          maidens = r.maidens, econ = r.econ),
          team = bowlTeam, innings = s.innings, overIndex = s.balls / 6 + 1))
      }

    for (ev in candidates) {
      try {
        val data = records.preparePlayerCard(ev, s)
        // A null bitmap ends preparation for this and all later candidates.
        val bmp = renderCard(data) ?: return
        synchronized(prepared) { prepared[prepKey(ev.kind, ev.playerName)] = data to bmp }
      } catch (t: Throwable) {
        log("CARD-PREPARE fail: ${t.message}")
      }
    }
    if (candidates.isNotEmpty()) {
      log("CARD-PREPARED ${candidates.size} card taiyaar (balls=${s.balls})")
    }
  }

  fun onScore(s: ScoreState, videoActive: Boolean) {
    latestScore = s
    val newEvents = try {
      // If detection throws, the update is dropped: nothing is held, shown or pre-prepared.
      detector.onScore(s)
    } catch (t: Throwable) {
      log("CARD-DETECT fail: ${t.message}")
      return
    }

    // Events are held before the video check, so none are lost while video is off.
    synchronized(heldEvents) { heldEvents.addAll(newEvents) }
    if (!videoActive) return



    // Copying and clearing under one lock ensures each held event is submitted exactly once.
    val events = synchronized(heldEvents) {
      val out = heldEvents.toList()
      heldEvents.clear()
      out
    }


    for (ev in events) {
      log("CARD-EVENT kind=${ev.kind} player=${ev.playerName} inn=${ev.innings} over=${ev.overIndex + 1}")
      display.submit(CardDisplay.Job(
        priority = PlayerCardMath.PRIO_PLAYER,
        durationMs = PlayerCardMath.SHOW_MS,
        render = {

          val data = records.preparePlayerCard(ev, latestScore)
          val cached = synchronized(prepared) { prepared[prepKey(ev.kind, ev.playerName)] }
          if (cached != null && cached.first == data) cached.second else renderCard(data)
        },
        onShown = { log("CARD-SHOWN kind=${ev.kind} player=${ev.playerName} team=${ev.team}") }
      ))
    }

    // Runs after submissions so the cache serves later events; failures are only logged.
    try { prePrepare(s) } catch (t: Throwable) { log("CARD-PREPARE fail: ${t.message}") }
  }
}

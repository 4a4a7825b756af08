/*
 * Builds player-card data: tiles of career figures topped up with this-match figures, plus a
 * one-line match summary. Career stats come from background fetches on a small pool, keyed by
 * player id in a shared cache. onScore prefetches a whole squad, and careerOf fetches one player
 * on demand. preparePlayerCard reads only what is already cached and never blocks. Both the cache
 * and the started-id set are guarded by their own locks and are cleared together by reset.
 */
package `in`.fenteria.app

import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.Executors

/**
 * Player-card data with career records. Career stats are fetched per player in the background
 * and cached by player id; `preparePlayerCard` never waits for a fetch and uses whatever is
 * already cached, filling the remaining boxes with this-match figures.
 */
class RecordsEngine {

    /** Diagnostic sink. */
    var log: ((String) -> Unit)? = null

    private val client = CricHeroesClient()
    /**
     * A key present with a null value records a failed fetch. careerOf then returns that null
     * without fetching again until reset.
     */
    private val cache = LinkedHashMap<Long, CareerStats?>()   // playerId -> stats (null = fetch failed)
    /**
     * Ids are added before their fetch is submitted and are removed only by reset, so each id is
     * fetched at most once per reset cycle.
     */
    private val startedFor = LinkedHashSet<Long>()            // fetches kicked (avoid re-firing)
    /**
     * Three daemon threads cap the number of in-flight career requests at three, and the pool
     * never keeps the process alive.
     */
    private val pool = Executors.newFixedThreadPool(3) { r ->
        Thread(r).apply { isDaemon = true }
    }

    /**
     * Clearing both sets lets every player be fetched again on the next onScore or careerOf.
     */
    fun reset() {
        synchronized(cache) { cache.clear() }
        synchronized(startedFor) { startedFor.clear() }
    }

    /** On every loaded snapshot with squad ids: kick background career fetches for the squad players
     *  that are neither cached nor already being fetched. */
    fun onScore(s: ScoreState) {
        if (!s.loaded || s.squadIds.isEmpty()) return
        val todo: List<Long>
        synchronized(cache) {
            todo = PlayerCardMath.idsToPrefetch(s.squadIds, cache.keys + synchronized(startedFor) { startedFor.toSet() })
            synchronized(startedFor) { startedFor.addAll(todo) }
        }
        if (todo.isEmpty()) return
        log?.invoke("RECORDS-PREFETCH fetching squad records: ${todo.size} players")
        for (pid in todo) pool.execute {
            // Any exception from fetchCareer becomes null, which is stored so the failure counts
            // as a cached result.
            val stats = runCatching { client.fetchCareer(pid) }.getOrNull()
            synchronized(cache) { cache[pid] = stats }
        }
    }

    /** The cached career if the fetch already landed, else kick (once) and return null. */
    fun careerOf(playerId: Long): CareerStats? {
        // Ids of zero or below never start a fetch.
        if (playerId <= 0L) return null
        synchronized(cache) { if (cache.containsKey(playerId)) return cache[playerId] }
        // Set.add returns false for an id already started, so only the first caller submits the
        // fetch.
        val kick = synchronized(startedFor) { startedFor.add(playerId) }
        if (kick) pool.execute {
            val stats = runCatching { client.fetchCareer(playerId) }.getOrNull()
            synchronized(cache) { cache[playerId] = stats }
        }
        // The result is null even right after a fetch is submitted; a later call picks up the
        // career once it is cached.
        return null
    }

    fun preparePlayerCard(ev: CardEvent, score: ScoreState): PlayerCardData {
        val career = careerOf(ev.playerId)
        return when (ev.kind) {
            CardKind.BATSMAN -> {
                val b = freshBatsman(ev, score)
                PlayerCardData(ev.kind, b.name, ev.team, batsmanBoxes(career, b), batsmanMatchLine(b),
                    career?.hasAny() == true)
            }
            CardKind.BOWLER -> {
                val bw = freshBowler(ev, score)
                PlayerCardData(ev.kind, bw.name, ev.team, bowlerBoxes(career, bw), bowlerMatchLine(bw),
                    career?.hasAny() == true)
            }
        }
    }

    /** Live batsman row, matched by playerId or by name. */
    private fun freshBatsman(ev: CardEvent, score: ScoreState): Batsman {
        // With no batsman on the event, a zeroed row under the event's player name stands in.
        val orig = ev.batsman ?: return Batsman(ev.playerName, 0, 0, false)
        // A live row wins if its id matches a positive event id or its name matches ignoring case,
        // so current runs and balls show; otherwise the event's own row is used.
        return score.batsmen.firstOrNull { b ->
            (ev.playerId > 0 && b.playerId == ev.playerId) || b.name.equals(orig.name, ignoreCase = true)
        } ?: orig
    }

    private fun freshBowler(ev: CardEvent, score: ScoreState): Bowler {
        val orig = ev.bowler ?: return Bowler(ev.playerName, 0, 0, 0)
        // Only the current bowler is checked, so a bowler who has changed ends keeps the event's
        // figures.
        val cur = score.bowler
        return if (cur != null && ((ev.playerId > 0 && cur.playerId == ev.playerId)
                || cur.name.equals(orig.name, ignoreCase = true))) cur else orig
    }

    /** Batsman record boxes — up to four tiles: career figures when loaded, topped up with
     *  this-match figures. */
    fun batsmanBoxes(career: CareerStats?, b: Batsman): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        // Four core career tiles come first. AVG, WKTS and CATCHES only fill slots left by empty
        // core fields, e.g. an empty highest gives MATCHES, RUNS, STRIKE RATE, AVG.
        if (career != null) {
            if (career.matches.isNotEmpty()) out.add("MATCHES" to career.matches)
            if (career.runs.isNotEmpty()) out.add("RUNS" to career.runs)
            if (career.highest.isNotEmpty()) out.add("BEST" to career.highest)
            if (career.sr.isNotEmpty()) out.add("STRIKE RATE" to career.sr)
            if (out.size < 4 && career.average.isNotEmpty()) out.add("AVG" to career.average)
            if (out.size < 4 && career.wickets.isNotEmpty()) out.add("WKTS" to career.wickets)
            if (out.size < 4 && career.catches.isNotEmpty()) out.add("CATCHES" to career.catches)
        }
        // Forty-five runs off 30 balls gives "150.0"; with no balls faced it shows a dash.
        val sr = if (b.balls > 0) "%.1f".format(b.runs * 100.0 / b.balls) else "—"
        for ((k, v) in listOf(
            "RUNS" to "${b.runs}${if (b.isOut) "" else "*"}",
            "BALLS" to b.balls.toString(),
            "4s" to b.fours.toString(),
            "6s" to b.sixes.toString(),
            "SR" to sr,
        )) {
            if (out.size >= 4) break
            // Match figures fill the remaining slots in order, skipping labels already used, so
            // career RUNS blocks the match RUNS tile. With no career, 45* off 30 fills RUNS,
            // BALLS, 4s and 6s, leaving SR out.
            if (out.none { it.first == k }) out.add(k to v)
        }
        return out.take(4)
    }

    fun bowlerBoxes(career: CareerStats?, bw: Bowler): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        if (career != null) {
            if (career.matches.isNotEmpty()) out.add("MATCHES" to career.matches)
            if (career.wickets.isNotEmpty()) out.add("WICKETS" to career.wickets)
            if (career.bestBowling.isNotEmpty()) out.add("BEST" to career.bestBowling)
            if (career.economy.isNotEmpty()) out.add("ECONOMY" to career.economy)
            if (out.size < 4 && career.runs.isNotEmpty()) out.add("RUNS" to career.runs)
            if (out.size < 4 && career.catches.isNotEmpty()) out.add("CATCHES" to career.catches)
        }
        // The row's own econ string is used when present; otherwise it is runs per six balls, e.g.
        // 24 runs off 18 balls gives "8.00".
        val econ = bw.econ.ifEmpty { if (bw.balls > 0) "%.2f".format(bw.runs * 6.0 / bw.balls) else "—" }
        // Overs are balls/6 and balls%6, so 17 balls shows "2.5". Career WICKETS and match WKTS
        // carry different labels, so both can appear.
        for ((k, v) in listOf(
            "OVERS" to "${bw.balls / 6}.${bw.balls % 6}",
            "WKTS" to bw.wickets.toString(),
            "RUNS" to bw.runs.toString(),
            "ECON" to econ,
            "DOTS" to bw.dots.toString(),
        )) {
            if (out.size >= 4) break
            if (out.none { it.first == k }) out.add(k to v)
        }
        return out.take(4)
    }

    /** This-match line under the boxes. */
    fun batsmanMatchLine(b: Batsman): String {
        val star = if (b.isOut) "" else "*"
        val hand = handLabel(b.battingHand)
        val base = "This match: ${b.runs}$star (${b.balls})"
        // An unknown hand gives an empty label, and the separator is dropped with it.
        return if (hand.isEmpty()) base else "$base · $hand"
    }

    fun bowlerMatchLine(bw: Bowler): String {
        val ov = "${bw.balls / 6}.${bw.balls % 6}"
        // The singular form is used only for exactly one; zero reads "0 wickets".
        val wk = if (bw.wickets == 1) "1 wicket" else "${bw.wickets} wickets"
        val rn = if (bw.runs == 1) "1 run" else "${bw.runs} runs"
        return "This match: $ov overs · $wk · $rn"
    }

    /**
     * The input is trimmed and upper-cased first, so " rhb" also matches.
     */
    fun handLabel(hand: String): String = when (hand.trim().uppercase()) {
        "RHB" -> "Right-hand bat"
        "LHB" -> "Left-hand bat"
        else -> ""                 // unknown → omit the hand
    }
}

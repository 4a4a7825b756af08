/*
 * Each scoreboard refresh calls update once, in ball order, and gets back the pair with the
 * striker first. The private prev fields hold the last call's pair, score, wickets and balls, so
 * the next call can see what changed since then. The striker is kept in strikerName between calls.
 * When the returned pair or striker changes, update stores one message, and consumeLog hands it
 * out once.
 */
package `in`.fenteria.app

/**
 * Tracks which of the two batsmen at the crease is on strike for the bottom strip.
 * An explicit striker is used when it names a member of the current pair; otherwise
 * the striker is inferred from score, ball and wicket changes between updates.
 *
 * State is reset whenever the innings number changes.
 */
class StripBatsmenTracker {
    /**
     * Kept between calls; it is the only source of prevStriker, so it is what lets inference
     * continue from one ball to the next.
     */
    private var strikerName: String? = null
    private var prevPairNames: List<String> = emptyList()
    /**
     * The value -1 means no update has happened yet this innings, which turns off wicket, over-end
     * and crossing detection until a baseline is recorded.
     */
    private var prevScore = -1
    private var prevWkts = -1
    private var prevBalls = -1
    private var prevInnings = -1
    /**
     * Starts empty, so the first non-empty pair always produces a log message.
     */
    private var lastKey = ""
    private var pendingLog: String? = null

    /**
     * Returns the message once and clears it; returns null when nothing changed since the last
     * read.
     */
    fun consumeLog(): String? { val l = pendingLog; pendingLog = null; return l }

    // Returns the current pair with the striker first and only the striker flagged.
    fun update(
        crease: List<Batsman>,
        lastOut: Batsman?,
        score: Int,
        wkts: Int,
        balls: Int,
        innings: Int,
        explicitStriker: String? = null,
        widesDelta: Int = 0,
        noBallsDelta: Int = 0,
    ): List<Batsman> {
        if (innings != prevInnings) {
            strikerName = null; prevPairNames = emptyList(); prevScore = -1; prevWkts = -1; prevBalls = -1
            prevInnings = innings
        }
        // With one batsman at the crease, lastOut is appended so the pair still has two names;
        // with none, lastOut is shown alone.
        val pair = when { crease.size >= 2 -> crease.takeLast(2); crease.size == 1 -> crease + listOfNotNull(lastOut); else -> listOfNotNull(lastOut) }
        if (pair.isEmpty()) {
            // Counts are still recorded so the next call measures its changes from this point.
            prevScore = score; prevWkts = wkts; prevBalls = balls
            return emptyList()
        }
        val names = pair.map { it.name }
        val prevStriker = strikerName
        val didWicket = prevWkts >= 0 && wkts > prevWkts
        // An over ends when the ball count reaches a new multiple of six.
        val overEnded = prevBalls >= 0 && balls > prevBalls && balls % 6 == 0 && names.size == 2

        var striker = explicitStriker
        // An explicit striker that is not in the current pair is ignored and the striker is
        // inferred instead.
        if (striker == null || striker !in names) {
            striker = if (didWicket) {
                // The dismissed batsman: lastOut when it was in the previous pair, else whoever left it.
                val outName = lastOut?.name?.takeIf { it in prevPairNames } ?: prevPairNames.firstOrNull { it !in names }
                val newArrival = names.firstOrNull { it !in prevPairNames }
                // If the striker was out, the new arrival takes strike; otherwise the surviving
                // striker keeps it.
                var s = if (outName != null && outName == prevStriker) {
                    newArrival ?: names.first()
                } else if (prevStriker != null && prevStriker in names) {
                    prevStriker
                } else {
                    newArrival ?: names.first()
                }
                if (overEnded) s = names.first { it != s }
                s
            } else if (prevStriker != null && prevStriker in names) {
                var s: String = prevStriker
                if (names.size == 2 && prevBalls >= 0 && (balls > prevBalls || score != prevScore)) {
                    // Runs excluding wides and no-balls; an odd count means the batsmen crossed.
                    val crossings = score - prevScore - widesDelta - noBallsDelta
                    if (crossings % 2 != 0) s = names.first { it != s }
                    if (overEnded) s = names.first { it != s }
                }
                s
            } else {
                // With no known striker, the first batsman in the pair is assumed to be on strike.
                names.first()
            }
        }
        strikerName = striker

        // Sorting by a descending boolean puts the striker first, and the stable sort keeps the
        // crease order otherwise.
        val result = pair.sortedByDescending { it.name == striker }.map { it.copy(striker = it.name == striker) }
        // Log only when the pair or the striker changes.
        val key = result.joinToString("|") { "${it.name}${if (it.striker) "*" else ""}" }
        if (key != lastKey) {
            lastKey = key
            // Left empty when the pair has only one batsman.
            val nonStriker = result.firstOrNull { !it.striker }?.name ?: ""
            pendingLog = "STRIP-BATSMEN striker=$striker nonStriker=$nonStriker"
        }
        // Updated only after the result is built, so the next call compares against this call.
        prevPairNames = names
        prevScore = score; prevWkts = wkts; prevBalls = balls
        return result
    }
}

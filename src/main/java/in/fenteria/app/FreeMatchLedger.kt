/*
 * Records which free-match hashes have been used, in a Firestore collection reached by REST with a
 * bearer idToken, with local fallbacks. fetchUsedHashes GETs each hash's document and writeHash
 * PATCHes one. Failed writes can be stored through enqueueAll and retried by flushQueue, which
 * keeps only the ones that fail again. The queue, a local used flag and a premium expiry time all
 * live in one SharedPreferences file. The HTTP calls block, so they belong off the main thread.
 */
package `in`.fenteria.app

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Talks to Firestore `/freeMatchLedger/{hash}` via REST using the user's
 * Firebase idToken. Pending writes are kept in a local queue and retried by
 * flushQueue; a local flag in SharedPreferences works without sign-in.
 */
class FreeMatchLedger(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("fenteria", Context.MODE_PRIVATE)
    /**
     * The key is read from FirebaseAuthMath on each call rather than copied here.
     */
    private fun key() = FirebaseAuthMath.FIREBASE_API_KEY
    /**
     * A hash's document URL is this base plus "/" plus the hash. The server root is the JVM system
     * property "ledger.baseUrl", read when the ledger is made, with Firestore's address as default.
     */
    private val base = (System.getProperty(BASE_URL_PROPERTY) ?: DEFAULT_BASE_URL).trimEnd('/') + PATH
    companion object {
        private const val PROJECT = "YOUR_FIREBASE_PROJECT_ID"
        const val BASE_URL_PROPERTY = "ledger.baseUrl"
        const val DEFAULT_BASE_URL = "https://firestore.googleapis.com"
        private const val PATH = "/v1/projects/$PROJECT/databases/(default)/documents/freeMatchLedger"
    }

    /** Returns the set of hashes already used (by checking each). */
    fun fetchUsedHashes(hashes: List<String>, idToken: String?): Set<String>? {
        // Null rather than an empty set lets callers tell "unknown" apart from "none used".
        if (!FirebaseAuthMath.isConfigured() || idToken.isNullOrEmpty()) return null
        val used = mutableSetOf<String>()
        return try {
            // One sequential request per hash; each can wait up to 8 s to connect and 10 s to
            // read.
            for (h in hashes) {
                val u = URL("$base/$h?key=${key()}")
                val c = u.openConnection() as HttpURLConnection
                c.requestMethod = "GET"; c.connectTimeout = 8000; c.readTimeout = 10000
                c.setRequestProperty("Authorization", "Bearer $idToken")
                // Reading responseCode sends the request; the streams are then closed so the
                // connection is released.
                val code = c.responseCode
                try { c.inputStream?.close() } catch (_: Throwable) {}
                try { c.errorStream?.close() } catch (_: Throwable) {}
                // Any status other than 200 or 404 discards the partial set and returns null.
                when (code) {
                    200 -> used.add(h)          // exists → already used
                    404 -> {}                   // free to use
                    else -> return null           // treat as unreachable
                }
            }
            used
        } catch (e: Throwable) { null }
    }

    /**
     * PATCH on the document path creates or overwrites it; true only on a 2xx status, and false
     * when not configured, without a token, or on any exception.
     */
    fun writeHash(hash: String, matchId: String, usedAtMs: Long, idToken: String?): Boolean {
        if (!FirebaseAuthMath.isConfigured() || idToken.isNullOrEmpty()) return false
        return try {
            val body = JSONObject().apply {
                put("fields", JSONObject().apply {
                    // Firestore's JSON encodes integerValue as a string.
                    put("usedAt", JSONObject().put("integerValue", usedAtMs.toString()))
                    put("matchId", JSONObject().put("stringValue", matchId))
                })
            }
            val u = URL("$base/$hash?key=${key()}")
            val c = u.openConnection() as HttpURLConnection
            c.requestMethod = "PATCH"; c.connectTimeout = 8000; c.readTimeout = 10000; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.setRequestProperty("Authorization", "Bearer $idToken")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = c.responseCode
            try { c.inputStream?.close() } catch (_: Throwable) {}
            try { c.errorStream?.close() } catch (_: Throwable) {}
            code in 200..299
        } catch (e: Throwable) { false }
    }

    // --- offline queue (retry when network/auth available) ---
    fun queue(): List<FreeMatchMath.PendingWrite> =
        FreeMatchMath.decodeQueue(prefs.getString("freematch_queue", ""))

    /**
     * The stored queue is reread, each item passes through FreeMatchMath.enqueue, and the result
     * is saved once.
     */
    fun enqueueAll(items: List<FreeMatchMath.PendingWrite>) {
        var q = queue()
        for (it in items) q = FreeMatchMath.enqueue(q, it)
        prefs.edit().putString("freematch_queue", FreeMatchMath.encodeQueue(q)).apply()
    }

    /** Try to flush pending writes. Returns how many flushed. */
    fun flushQueue(idToken: String?): Int {
        // An empty queue returns 0 without touching the network.
        val pend = queue(); if (pend.isEmpty()) return 0
        val left = mutableListOf<FreeMatchMath.PendingWrite>(); var did = 0
        for (p in pend) {
            // Writes run in order, and the ones that fail stay in their original order for the
            // next flush.
            if (writeHash(p.hash, p.matchId, p.usedAtMs, idToken)) did++ else left.add(p)
        }
        // The stored queue is replaced by the leftovers, so an all-success flush leaves it empty.
        prefs.edit().putString("freematch_queue", FreeMatchMath.encodeQueue(left)).apply()
        return did
    }

    // --- local blocking fallback (works without sign-in) ---
    fun localFreeUsed(): Boolean = prefs.getBoolean("freematch_used_local", false)
    /**
     * apply() commits to disk asynchronously, but later reads through prefs already see true.
     */
    fun markLocalFreeUsed() = prefs.edit().putBoolean("freematch_used_local", true).apply()

    // --- local premium active flag ---
    fun premiumActive(): Boolean = prefs.getLong("premium_until_ms", 0L) > System.currentTimeMillis()
}

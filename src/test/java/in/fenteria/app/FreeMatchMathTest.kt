/*
 * Free-match rules: hashing, eligibility, owner check, queue codec (job 14) and buy-plan links (job 15).
 */
package `in`.fenteria.app

import `in`.fenteria.app.FreeMatchMath.Keys
import `in`.fenteria.app.FreeMatchMath.PendingWrite
import java.net.URLDecoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FreeMatchMathTest {
    private val m = FreeMatchMath

    @Test
    fun buyPlanLinksNameThePlan() {
        assertEquals(listOf("match" to 99, "day" to 499, "week" to 999, "month" to 1599), m.PLANS.map { it.id to it.priceInr })
        assertEquals("1 Match — ₹99", m.planLine(m.PLANS[0]))
        val url = m.buyWhatsAppUrl(m.PLANS[3])
        assertEquals("https://wa.me/915550001234?text=I+want+FenteRia+Premium%3A+1+Month+%E2%80%94+%E2%82%B91599", url)
        assertEquals("I want FenteRia Premium: 1 Month — ₹1599", URLDecoder.decode(url.substringAfter("text="), "UTF-8"))
    }

    @Test
    fun hashingAndEligibilityRules() {
        // Lowercase hex of SHA-256 (a known vector), over the trimmed, lowercased text.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", m.sha256Hex(" ABC "))
        assertEquals(m.emailHash("asha@mail.example"), m.emailHash("Asha@Mail.Example "))
        // Each key kind hashes apart; a blank key is skipped; no keys at all is never free.
        val keys = Keys("a@b.example", " ", "dev-1")
        assertEquals(listOf(m.emailHash("a@b.example"), m.deviceHash("dev-1")), m.hashesFor(keys))
        assertFalse(m.channelHash("x") == m.deviceHash("x"))
        assertFalse(m.freeAllowed(Keys("", "", ""), emptySet()))
        // Any used key blocks; email is named first when several are used.
        val used = setOf(m.emailHash("a@b.example"), m.deviceHash("dev-1"))
        assertFalse(m.freeAllowed(Keys("z@b.example", "", "dev-1"), used))
        assertEquals("email", m.blockingKey(keys, used))
        assertEquals("", m.blockingKey(Keys("z@b.example", "", "dev-2"), used))
        assertFalse(m.shouldMarkUsed(m.FREE_MATCH_MIN_LIVE_MS - 1))
        assertTrue(m.isOwner(" Owner.One@Mail.Example ", ""))
        assertTrue(m.isOwner("", "Sample Owner Channel"))
        assertFalse(m.isOwner("a@b.example", "other"))
    }

    @Test
    fun queueCodecRules() {
        val q = listOf(PendingWrite("h1", "m1", 5L), PendingWrite("h2", "", 7L))
        assertEquals(q, m.decodeQueue(m.encodeQueue(q)))
        assertEquals(emptyList<PendingWrite>(), m.decodeQueue(null))
        // A bad timestamp reads 0; a record with too few parts is dropped.
        assertEquals(listOf(PendingWrite("h3", "m3", 0L)), m.decodeQueue("h3\u0002m3\u0002x\u0001h4\u0002m4"))
        // A hash already queued is not queued again.
        assertEquals(q, m.enqueue(q, PendingWrite("h1", "m9", 9L)))
        assertEquals(q + PendingWrite("h3", "m3", 3L), m.enqueue(q, PendingWrite("h3", "m3", 3L)))
    }
}

/*
 * Free-match ledger (job 14) against the Firestore stand-in: fetch, write, queue, local and premium flags.
 */
package `in`.fenteria.app

import `in`.fenteria.app.FreeMatchMath.PendingWrite
import `in`.fenteria.app.StandInProcess.Companion.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies the application context the ledger is built with, and the local and premium
 * flags are read through it.
 */
@RunWith(RobolectricTestRunner::class)
class FreeMatchLedgerTest {
    /** The JDK's HttpURLConnection refuses PATCH, which Android's (OkHttp) sends; let this JVM send it too. */
    @Suppress("UNCHECKED_CAST")
    private fun allowPatch() {
        // The private static "methods" table of HttpURLConnection is read through Unsafe and
        // changed in place, with PATCH taking the TRACE slot. This holds for the whole JVM, and a
        // second call changes nothing once PATCH is present.
        val f = java.net.HttpURLConnection::class.java.getDeclaredField("methods")
        val u = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }
            .get(null) as sun.misc.Unsafe
        val methods = u.getObject(u.staticFieldBase(f), u.staticFieldOffset(f)) as Array<String>
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }

    @Test
    fun ledgerRecordsUsedKeysInFirestore() {
        allowPatch()
        val port = StandInProcess.freePort()
        // The ledger reads its server address from this property when it is built. The finally
        // clears it so that later tests see no override.
        System.setProperty(FreeMatchLedger.BASE_URL_PROPERTY, "http://127.0.0.1:$port")
        val ledger = try { FreeMatchLedger(RuntimeEnvironment.getApplication()) }
            finally { System.clearProperty(FreeMatchLedger.BASE_URL_PROPERTY) }
        val keys = FreeMatchMath.Keys("asha@mail.example", "UC123", "dev-1")
        // All three keys are non-blank, so there are three hashes in key order and hashes[2] is
        // the device hash; the check against "dev-1" below bears this out.
        val hashes = FreeMatchMath.hashesFor(keys)
        val other = FreeMatchMath.deviceHash("dev-2")

        // Server down: fetch is unknown, the write fails and waits in the queue.
        assertNull(ledger.fetchUsedHashes(hashes, "tok"))
        assertFalse(ledger.writeHash(other, "m0", 1L, "tok"))
        ledger.enqueueAll(listOf(PendingWrite(other, "m0", 1L)))

        // The server process listens on the chosen port only inside this block; use stops it at
        // the end.
        StandInProcess("FirestoreServer", "$port").use { srv ->
            val none = ledger.fetchUsedHashes(hashes, "tok")!!
            assertEquals(emptySet<String>(), none)
            assertTrue(FreeMatchMath.freeAllowed(keys, none))
            assertNull(ledger.fetchUsedHashes(hashes, null))
            // An empty token makes the write fail just as a missing token makes the fetch unknown.
            assertFalse(ledger.writeHash(hashes[2], "m1", 5L, ""))

            assertTrue(FreeMatchMath.shouldMarkUsed(FreeMatchMath.FREE_MATCH_MIN_LIVE_MS))
            assertTrue(ledger.writeHash(hashes[2], "m1", 5L, "tok"))
            val used = ledger.fetchUsedHashes(hashes, "tok")!!
            assertEquals(setOf(FreeMatchMath.deviceHash("dev-1")), used)
            assertFalse(FreeMatchMath.freeAllowed(keys, used))
            assertEquals("device", FreeMatchMath.blockingKey(keys, used))

            // The one queued write is sent and counted, and the queue is left empty.
            assertEquals(1, ledger.flushQueue("tok"))
            assertTrue(ledger.queue().isEmpty())
            assertEquals(setOf(other), ledger.fetchUsedHashes(listOf(other), "tok"))

            // The calls without a token sent nothing.
            val log = listOf("GET 404", "GET 404", "GET 404", "PATCH 200", "GET 404", "GET 404", "GET 200",
                "PATCH 200", "GET 200")
            until { srv.lines.size > log.size }
            assertEquals(log, srv.lines.drop(1).take(log.size).map { it.substringBefore(" /") + it.takeLast(4) })
        }
        // These flags are checked after the server is gone, so they are stored on the device.
        assertFalse(ledger.localFreeUsed())
        ledger.markLocalFreeUsed()
        assertTrue(ledger.localFreeUsed())
        assertFalse(ledger.premiumActive())
    }
}

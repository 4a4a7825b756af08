/*
 * Jobs 16 and 17: the email sign-in rules in FirebaseAuthMath and the broadcast history codec in
 * BroadcastHistoryMath, checked against the worked examples in their doc comments.
 */
package `in`.fenteria.app

import `in`.fenteria.app.FirebaseAuthMath.AuthState.*
import org.junit.Assert.*
import org.junit.Test

class AuthAndHistoryTest {
    /**
     * Both objects are used as values, so each alias names the single instance that the tests call
     * through.
     */
    private val A = FirebaseAuthMath
    private val H = BroadcastHistoryMath

    @Test fun signUpVerifyAndLogInJob16() {
        // The sign-up path goes LOGGED_OUT, then "signup_started" and "signup_ok_unverified", and
        // must end in AWAITING_VERIFY. A six-digit code counts as complete there, and "verified"
        // then leads to LOGGED_IN.
        var s = A.nextState(LOGGED_OUT, "signup_started")
        s = A.nextState(s, "signup_ok_unverified")
        assertEquals(AWAITING_VERIFY, s)
        assertTrue(A.isCodeComplete("042917"))
        assertEquals(LOGGED_IN, A.nextState(s, "verified"))
    }

    @Test fun failedStaysOnlyWhileAwaitingVerifyAndUnknownEventKeepsState() {
        // "failed" keeps the state only in AWAITING_VERIFY; from SIGNING_UP it falls back to
        // LOGGED_OUT. An event name the machine does not know, such as "bogus", leaves the state
        // unchanged.
        assertEquals(AWAITING_VERIFY, A.nextState(AWAITING_VERIFY, "failed"))
        assertEquals(LOGGED_OUT, A.nextState(SIGNING_UP, "failed"))
        assertEquals(LOGGED_OUT, A.nextState(LOGGED_IN, "logout"))
        assertEquals(SIGNING_UP, A.nextState(SIGNING_UP, "bogus"))
    }

    @Test fun resendCooldownTruncatesElapsedSeconds() {
        // Worked numbers: sent at 1000 ms, now 46500 ms, so 45.5 s have passed; this truncates to
        // 45 and leaves 15 s. At 61000 ms exactly 60 s have passed and a resend is allowed. Far
        // past that the remainder clamps to 0, and a last-send time of 0 allows a resend just 1 ms
        // later.
        assertEquals(15L, A.resendCooldownLeftSec(1_000L, 46_500L))
        assertFalse(A.canResend(1_000L, 46_500L))
        assertTrue(A.canResend(1_000L, 61_000L))
        assertEquals(0L, A.resendCooldownLeftSec(1_000L, 500_000L))
        assertTrue(A.canResend(0L, 1L))
    }

    @Test fun restErrorsMapInCheckOrderWithFallback() {
        // Error texts match on the code they contain, so detail after the code, as in the
        // WEAK_PASSWORD case, still matches. "INVALID_EMAIL EMAIL_EXISTS" must give the
        // email-exists message, so EMAIL_EXISTS is checked before INVALID_EMAIL. A code with no
        // mapping, such as OPERATION_NOT_ALLOWED, gets the generic message.
        assertEquals("Wrong password — try again.", A.friendlyError("INVALID_LOGIN_CREDENTIALS"))
        assertEquals("Wrong password — try again.", A.friendlyError("INVALID_PASSWORD"))
        assertEquals("Password is too weak — use at least 6 characters.",
            A.friendlyError("WEAK_PASSWORD : Password should be at least 6 characters"))
        assertEquals("This email already has an account — tap Log in.",
            A.friendlyError("INVALID_EMAIL EMAIL_EXISTS"))
        assertEquals("Too many tries — wait a few minutes and try again.", A.friendlyError("TOO_MANY_ATTEMPTS_TRY_LATER"))
        assertEquals("Something went wrong — try again.", A.friendlyError("OPERATION_NOT_ALLOWED"))
    }

    @Test fun codeUsernameAndPasswordValidators() {
        // A code is complete only as six digits: a letter or a seventh digit fails it. Padded
        // usernames are judged with their spaces: the two-letter one fails, while one with a
        // non-ASCII letter, an inner space and an underscore passes. A hyphen or 31 characters
        // fails, and passwords need six characters.
        assertFalse(A.isCodeComplete("12345a"))
        assertFalse(A.isCodeComplete("1234567"))
        assertFalse(A.isValidUsername("  ab  "))
        assertTrue(A.isValidUsername(" Rāhul K_1 "))
        assertFalse(A.isValidUsername("ab-c"))
        assertFalse(A.isValidUsername("x".repeat(31)))
        assertFalse(A.isValidPassword("12345"))
        assertTrue(A.isValidPassword("123456"))
    }

    @Test fun historyAddsNewestFirstAndSurvivesEncodeDecodeJob17() {
        // add puts the newer record at index 0, and an encode/decode round trip keeps that order.
        // The older record lasts 3725 s, which is 1 h 2 m 5 s, and its label drops the seconds.
        val old = BroadcastRecord("Final", 1_700_000_000_000L, 3725L, "https://youtu.be/a")
        val new = BroadcastRecord("Semi", 1_700_000_500_000L, 125L, "https://youtu.be/b")
        val list = H.add(H.add(emptyList(), old), new)
        assertEquals(listOf(new, old), H.decode(H.encode(list)))
        assertEquals("1h 2m", H.durationLabel(list[1].durationSec))
    }

    @Test fun encodeCleansSeparatorsAndDecodeToleratesBadRecords() {
        val r = BroadcastRecord(" A\u0001B\u0002C\nD ", 5L, 6L, "u\u0002rl")
        assertEquals(listOf(BroadcastRecord("A B C D", 5L, 6L, "u rl")), H.decode(H.encode(listOf(r))))
        val raw = "x\u0001n/a\u00019s\u0001u" + "\u0002" + "short\u0001only"
        assertEquals(listOf(BroadcastRecord("x", 0L, 0L, "u")), H.decode(raw))
        assertEquals(emptyList<BroadcastRecord>(), H.decode(null))
        assertEquals(emptyList<BroadcastRecord>(), H.decode(""))
    }

    @Test fun addAndEncodeKeepAtMostFiftyRecords() {
        // Sixty records encode to fifty. Adding one to the sixty puts "new" first and keeps fifty,
        // so index 49 holds t49 and t50 to t60 are dropped.
        val many = (1..60).map { BroadcastRecord("t$it", it.toLong(), 1L, "u") }
        assertEquals(50, H.decode(H.encode(many)).size)
        val added = H.add(many, BroadcastRecord("new", 0L, 0L, "u"))
        assertEquals(50, added.size)
        assertEquals("new", added[0].title)
        assertEquals("t49", added[49].title)
    }

    @Test fun durationLabelDropsSecondsPastAnHourAndClampsNegative() {
        // Under an hour the label shows minutes and seconds; under a minute, seconds only. From an
        // hour up it shows hours and minutes, and a negative duration shows "0s".
        assertEquals("2m 5s", H.durationLabel(125))
        assertEquals("59s", H.durationLabel(59))
        assertEquals("1h 0m", H.durationLabel(3600))
        assertEquals("0s", H.durationLabel(-7))
    }
}

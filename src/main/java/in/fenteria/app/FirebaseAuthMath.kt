/*
 * Pure helpers for email sign-in: a config check, code, username and password validators, a resend
 * cooldown, a string-event state machine and a mapping from REST error codes to user messages.
 * None of it touches I/O or shared state, so calls can come in any order.
 */
package `in`.fenteria.app

import kotlin.ranges.coerceAtLeast

/**
 * Pure logic for Android auth. I/O-free so it can be unit-tested without a
 * device, Firebase, or network.
 */
object FirebaseAuthMath {
    // Firebase client API key. Empty string = not configured.
    const val FIREBASE_API_KEY = "YOUR_FIREBASE_API_KEY"
    /**
     * Project identifier kept beside the API key; FreeMatchLedger builds its Firestore URL from
     * its own copy of this text.
     */
    const val FIREBASE_PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID"

    /**
     * nextState moves between these on named events, and any unknown event keeps the current
     * state; "failed" only stays put in AWAITING_VERIFY and otherwise drops to LOGGED_OUT.
     */
    enum class AuthState { LOGGED_OUT, SIGNING_UP, AWAITING_VERIFY, LOGGED_IN }

    /** Returns false when the key is empty or still the placeholder. */
    fun isConfigured(key: String = FIREBASE_API_KEY): Boolean =
        key.isNotEmpty() && key != "FIREBASE_API_KEY_PLACEHOLDER"

    /** A 6-digit numeric email verification code. */
    fun isCodeComplete(code: String): Boolean = code.length == 6 && code.all { it.isDigit() }

    /** Seconds left before a resend is allowed (default cooldown 60s since the last send). */
    fun resendCooldownLeftSec(lastSentMs: Long, nowMs: Long, cooldownSec: Long = 60): Long =
        if (lastSentMs <= 0L) 0L else (cooldownSec - ((nowMs - lastSentMs) / 1000L)).coerceAtLeast(0L)

    /**
     * Integer division truncates elapsed time, e.g. last sent 45,500 ms ago with the 60 s default
     * gives 45 s elapsed, 15 left, so false; a lastSentMs of 0 or less always allows a resend.
     */
    fun canResend(lastSentMs: Long, nowMs: Long): Boolean =
        resendCooldownLeftSec(lastSentMs, nowMs) == 0L

    /** Auth state machine — pure transitions so they're testable. */
    fun nextState(state: AuthState, event: String): AuthState = when (event) {
        "signup_started" -> AuthState.SIGNING_UP
        "signup_ok_unverified" -> AuthState.AWAITING_VERIFY
        "login_ok", "verified" -> AuthState.LOGGED_IN
        "logout" -> AuthState.LOGGED_OUT
        "failed" -> if (state == AuthState.AWAITING_VERIFY) AuthState.AWAITING_VERIFY else AuthState.LOGGED_OUT
        else -> state
    }

    /** Map raw Firebase REST error codes to friendly English messages. */
    fun friendlyError(code: String): String = when {
        // Checks run top to bottom as substring matches, so the first code found anywhere in the
        // raw text wins.
        code.contains("EMAIL_EXISTS") -> "This email already has an account — tap Log in."
        code.contains("EMAIL_NOT_FOUND") -> "No account with this email — tap Create account."
        // Either credential code gives the same wrong-password message.
        code.contains("INVALID_PASSWORD") || code.contains("INVALID_LOGIN_CREDENTIALS") -> "Wrong password — try again."
        code.contains("WEAK_PASSWORD") -> "Password is too weak — use at least 6 characters."
        code.contains("INVALID_EMAIL") -> "This email does not look right — check it and try again."
        code.contains("TOO_MANY_ATTEMPTS") -> "Too many tries — wait a few minutes and try again."
        code.contains("USER_DISABLED") -> "This account is disabled."
        else -> "Something went wrong — try again."
    }

    /**
     * Length is counted after trimming, so "  ab  " becomes "ab" (2) and fails, while inner spaces
     * and Unicode letters pass.
     */
    fun isValidUsername(u: String): Boolean {
        val t = u.trim()
        return t.length in 3..30 && t.all { it.isLetterOrDigit() || it == '_' || it == ' ' }
    }

    /**
     * Only length is checked, which agrees with the six-character hint in the WEAK_PASSWORD
     * message.
     */
    fun isValidPassword(p: String): Boolean = p.length >= 6

    /**
     * User-facing text that points to Google login in place of email login.
     */
    const val NOT_CONFIGURED_MSG = "Email login is being set up. Please use Google login."
}

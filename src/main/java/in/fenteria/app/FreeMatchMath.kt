package `in`.fenteria.app

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.security.MessageDigest

/**
 * One free match per user: pure eligibility logic plus the WhatsApp buy URL.
 *
 * Eligibility keys, all checked (any used ⇒ no free):
 *  - account email
 *  - own channel id (blank ⇒ skipped)
 *  - device id
 * Keys are only ever compared as hashes (sha256Hex).
 *
 * Consumption rule: a match is consumed once it has run live for at least
 * FREE_MATCH_MIN_LIVE_MS.
 */
object FreeMatchMath {

  /** Free-watch window: a match counts as used after 2 live minutes. */
  const val FREE_MATCH_MIN_LIVE_MS = 2 * 60 * 1000L

  data class Keys(val email: String, val channelId: String, val deviceId: String)

  /** Lowercase hex SHA-256 of the trimmed, lowercased value. */
  fun sha256Hex(value: String): String =
    MessageDigest.getInstance("SHA-256")
      .digest(value.trim().lowercase().toByteArray())
      .joinToString("") { "%02x".format(it) }

  fun emailHash(email: String) = sha256Hex("email:$email")
  fun channelHash(channelId: String) = sha256Hex("channel:$channelId")
  fun deviceHash(deviceId: String) = sha256Hex("device:$deviceId")

  /** Hashes of every known key (blank source ⇒ none). */
  fun hashesFor(keys: Keys): List<String> = buildList {
    if (keys.email.isNotBlank()) add(emailHash(keys.email))
    if (keys.channelId.isNotBlank()) add(channelHash(keys.channelId))
    if (keys.deviceId.isNotBlank()) add(deviceHash(keys.deviceId))
  }

  /**
   * Free still allowed when no known key is already consumed. Zero
   * known keys ⇒ never free.
   */
  fun freeAllowed(keys: Keys, usedHashes: Set<String>): Boolean {
    val hashes = hashesFor(keys)
    if (hashes.isEmpty()) return false
    return hashes.none { it in usedHashes }
  }

  /** Owner identities, compared trimmed and lowercased. */
  val OWNER_EMAILS = setOf(
    "owner.one@mail.example",
    "owner.two@mail.example",
  )

  val OWNER_CHANNEL_TITLES = setOf(
    "sample owner channel",
  )

  fun isOwner(email: String, channelTitle: String): Boolean =
    email.trim().lowercase() in OWNER_EMAILS ||
      channelTitle.trim().lowercase() in OWNER_CHANNEL_TITLES

  /** Consume only after ≥2 live minutes. */
  fun shouldMarkUsed(liveMs: Long): Boolean = liveMs >= FREE_MATCH_MIN_LIVE_MS

  /** The already-used key that blocks a free match
   *  ("email" | "channel" | "device"); "" when none blocks. */
  fun blockingKey(keys: Keys, usedHashes: Set<String>): String = when {
    keys.email.isNotBlank() && emailHash(keys.email) in usedHashes -> "email"
    keys.channelId.isNotBlank() && channelHash(keys.channelId) in usedHashes -> "channel"
    keys.deviceId.isNotBlank() && deviceHash(keys.deviceId) in usedHashes -> "device"
    else -> ""
  }

  /**
   * Queued used-mark write. Records are serialized as
   * `hash\u0002matchId\u0002usedAtMs` joined by \u0001; an unparsable
   * timestamp decodes as 0.
   */
  data class PendingWrite(val hash: String, val matchId: String, val usedAtMs: Long)

  fun encodeQueue(items: List<PendingWrite>): String =
    items.joinToString("\u0001") { "${it.hash}\u0002${it.matchId}\u0002${it.usedAtMs}" }

  fun decodeQueue(raw: String?): List<PendingWrite> {
    if (raw.isNullOrEmpty()) return emptyList()
    return raw.split("\u0001").mapNotNull { rec ->
      val p = rec.split("\u0002")
      if (p.size < 3) null else PendingWrite(p[0], p[1], p[2].toLongOrNull() ?: 0L)
    }
  }

  /** Add `item` unless its hash is already queued. */
  fun enqueue(queue: List<PendingWrite>, item: PendingWrite): List<PendingWrite> =
    if (queue.any { it.hash == item.hash }) queue else queue + item

  // ── Plans + WhatsApp buy flow ─────────────────────────────
  const val BUY_WHATSAPP = "5550001234"

  data class Plan(val id: String, val label: String, val priceInr: Int)

  val PLANS = listOf(
    Plan("match", "1 Match", 99),
    Plan("day", "1 Day", 499),
    Plan("week", "1 Week", 999),
    Plan("month", "1 Month", 1599),
  )

  fun planLine(p: Plan) = "${p.label} — ₹${p.priceInr}"

  /** wa.me deep link with a pre-filled message naming the plan. */
  @Throws(UnsupportedEncodingException::class)
  fun buyWhatsAppUrl(plan: Plan): String {
    val text = "I want FenteRia Premium: ${planLine(plan)}"
    return "https://wa.me/91$BUY_WHATSAPP?text=" +
      URLEncoder.encode(text, "UTF-8")
  }
}

/*
 * Fetches one player's career statistics over HTTP and reads them with parseCareerJson. The
 * server's base address is the JVM system property "records.baseUrl", read when the client is
 * made, with the public stats API as its default.
 */
package `in`.fenteria.app

import java.net.HttpURLConnection
import java.net.URL

class CricHeroesClient(
    private val baseUrl: String = System.getProperty(BASE_URL_PROPERTY) ?: DEFAULT_BASE_URL,
) {
    /** Blocking GET of the player's stats; null on a non-200 answer or a body with no figures. */
    fun fetchCareer(playerId: Long): CareerStats? {
        val conn = URL("${baseUrl.trimEnd('/')}/player/$playerId/stats").openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("Accept", "application/json")
            if (conn.responseCode != 200) return null
            return parseCareerJson(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        const val BASE_URL_PROPERTY = "records.baseUrl"
        const val DEFAULT_BASE_URL = "https://api.cricheroes.in/api/v1"
    }
}

/*
 * Fetches a page by HTTP GET and returns what parseValidFrom yields for its full HTML and the
 * region.
 */
package com.beltato.pilottoolkit.ui.modules

import java.net.HttpURLConnection
import java.net.URL

internal suspend fun fetchPageResult(tryUrl: String, region: String): ParseResult? {
    val conn = URL(tryUrl).openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.connectTimeout = 10000
    conn.readTimeout = 10000
    conn.setRequestProperty("User-Agent", "PilotToolkit/1.0")

    // Failures, including the ten-second timeouts and HTTP error statuses that make inputStream
    // throw, reach the caller; finally still disconnects.
    try {
        conn.connect()
        val html = conn.inputStream.bufferedReader().readText()
        return parseValidFrom(html, region)
    } finally {
        conn.disconnect()
    }
}

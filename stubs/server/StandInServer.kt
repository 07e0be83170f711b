// Stand-in for the servers the app calls that can't be had here: the trip backend (ApiEndpoints.PATH_URL), the
// kiosk/update config server (ApiEndpoints.BASE_URL_APLIKASI) and Google's Distance Matrix API. One HTTPS server on
// 127.0.0.1:443; the app keeps its https URLs, -Djdk.net.hosts.file=stubs/hosts points their host names here and
// -Djavax.net.ssl.trustStore=stubs/server.p12 trusts its self-signed certificate. Its answers come from the files in
// [data], read on each request: trips/<car_id>.json, kiosk_settings.json, check_update.json and photos/<file>.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Locale
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class StandInServer(private val data: File = File("stubs/data"), keyStore: File = File("stubs/server.p12")) {
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val password = "standin".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.query ?: "").split("&").associate { it.substringBefore("=") to it.substringAfter("=", "") }
        when {
            path == "/api/v1/public/main-content" -> sendFile(exchange, "trips/${query["car_id"]}.json")
            path.startsWith("/photos/") -> sendFile(exchange, path.removePrefix("/"), "image/png")
            path == "/" && query["action"] == "kiosk_settings" -> sendFile(exchange, "kiosk_settings.json")
            path == "/" && query["action"] == "check_update" -> sendFile(exchange, "check_update.json")
            path == "/maps/api/distancematrix/json" -> send(exchange, 200, distanceMatrix(query["origins"], query["destinations"]))
            else -> send(exchange, 404, """{"error":"not found"}""")
        }
    }

    private fun sendFile(exchange: HttpExchange, name: String, type: String = "application/json") {
        val file = File(data, name)
        if (!file.isFile) return send(exchange, 404, """{"error":"not found"}""")
        send(exchange, 200, file.readBytes(), type)
    }

    private fun send(exchange: HttpExchange, status: Int, body: String) = send(exchange, status, body.toByteArray(), "application/json")

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** Great-circle distance between "lat,lng" points at one average speed; a point at 0,0 (unknown) has no route. */
    private fun distanceMatrix(origin: String?, destination: String?): String {
        val from = origin?.split(",")?.mapNotNull { it.toDoubleOrNull() }
        val to = destination?.split(",")?.mapNotNull { it.toDoubleOrNull() }
        if (from?.size != 2 || to?.size != 2) return """{"status":"INVALID_REQUEST","rows":[]}"""
        if (from.all { it == 0.0 } || to.all { it == 0.0 }) {
            return """{"status":"OK","rows":[{"elements":[{"status":"ZERO_RESULTS"}]}]}"""
        }
        val (lat1, lng1) = from.map { Math.toRadians(it) }
        val (lat2, lng2) = to.map { Math.toRadians(it) }
        // Google's Distance Matrix API measures along roads. This stub uses the great-circle
        // (haversine) length at a fixed 30 km/h: -6.1256,106.6559 to -6.195,106.823 gives about
        // 20.02 km, so "20.0 km" and 40 mins.
        val h = sin((lat2 - lat1) / 2).let { it * it } + cos(lat1) * cos(lat2) * sin((lng2 - lng1) / 2).let { it * it }
        val km = 2 * EARTH_RADIUS_KM * asin(sqrt(h))
        val minutes = (km / AVERAGE_SPEED_KMH * 60).roundToInt()
        val distance = String.format(Locale.US, "%.1f km", km)
        // Google's elements also carry numeric value fields, and its answers list addresses and
        // need an API key. Here only the text fields are sent, and no key is checked.
        return """{"status":"OK","rows":[{"elements":[{"status":"OK",""" +
            """"distance":{"text":"$distance"},"duration":{"text":"$minutes mins"}}]}]}"""
    }

    private companion object {
        const val EARTH_RADIUS_KM = 6371.0
        const val AVERAGE_SPEED_KMH = 30.0
    }
}

/*
 * Stand-in for the device API at https://api.service.example, which can't be reached here: an HTTPS
 * server on this machine's port 443, with the self-signed certificate that tools/android-build.sh
 * makes, and a hosts file from the same script points api.service.example here. POST
 * /api/v1/devices/register keeps the device that the JSON body names under the request's bearer
 * token, and POST /api/v1/devices/unregister drops it. Without a bearer it answers 401, without a
 * device_id 400, and on any other path 404. It prints each request it takes and the devices it
 * then holds.
 */
package com.fenroto.deviceapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class DeviceApiServer(keyStore: File = File("target/device-api.p12")) {

    /** Bearer token to the devices registered with it, by device id, each with its request body. */
    val devices = ConcurrentHashMap<String, MutableMap<String, JSONObject>>()

    /** Each request taken: method, path, Authorization header and body. */
    val requests = CopyOnWriteArrayList<String>()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext(keyStore))
        createContext("/") { exchange ->
            exchange.use { it.sendResponseHeaders(handle(it), -1) }
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange): Int {
        val path = exchange.requestURI.path
        val authorization = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        val body = exchange.requestBody.readBytes().decodeToString()
        val request = "${exchange.requestMethod} $path $authorization $body"
        requests.add(request)
        println("Device API: $request")

        if (exchange.requestMethod != "POST" || path !in listOf(REGISTER, UNREGISTER)) return 404
        val bearer = authorization.removePrefix("Bearer ")
        if (bearer == authorization || bearer.isBlank()) return 401
        val payload = runCatching { JSONObject(body) }.getOrNull() ?: return 400
        val deviceId = payload.optString("device_id")
        if (deviceId.isEmpty()) return 400

        val held = devices.getOrPut(bearer) { ConcurrentHashMap() }
        if (path == REGISTER) held[deviceId] = payload else held.remove(deviceId)
        println("Device API holds: $devices")
        return 200
    }

    private fun sslContext(keyStore: File): SSLContext {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            keyStore.inputStream().use { load(it, password) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }
            .keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }

    companion object {
        const val REGISTER = "/api/v1/devices/register"
        const val UNREGISTER = "/api/v1/devices/unregister"
    }
}

fun main() {
    DeviceApiServer().start()
    println("Device API stand-in listening on https://api.service.example (127.0.0.1:443)")
}

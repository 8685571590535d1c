// Server replacement: stands in for the app's cloud functions, which can't be had here. A small
// HTTP server on loopback (the JDK's com.sun.net.httpserver and Gson). Each function is a POST to
// /<name> with {"data": request} that answers {"result": answer} or, refused, an HTTP error with
// {"error": {"status", "message"}}. The caller is the user that the "Authorization: Bearer
// <uid>:<email>" header names (the sign-in stand-in's ID token). Everything is kept in memory.
package backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import play.me.hihello.app.data.models.api.sharetoken.ShareTokenDataModel

class Server {

    internal class Fail(val code: Int, val status: String, message: String) : Exception(message)

    internal val gson = Gson()
    private var http: HttpServer? = null
    private val functions = mutableMapOf<String, (Account, JsonElement) -> Any>()
    private val images = mutableMapOf<String, Pair<String, ByteArray>>()
    internal val accounts = mutableMapOf<String, Account>()
    internal val shareTokens = mutableListOf<ShareTokenDataModel>()
    internal val requests = mutableListOf<ExchangeRequest>()

    init {
        registerFunctions()
    }

    /** The server's own address, e.g. http://127.0.0.1:8089/; image and share links start with it. */
    lateinit var baseUrl: String
        private set

    /** Starts listening on loopback (port 0: a free one) and returns the base URL. */
    fun start(port: Int = 0): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
        http = server
        baseUrl = "http://127.0.0.1:${server.address.port}/"
        return baseUrl
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    /** The account of a user, as the functions have left it (null before its first call). */
    fun account(uid: String): Account? = accounts[uid]

    /** Registers a function: its request body is read as T. */
    internal inline fun <reified T> function(name: String, noinline body: Account.(T) -> Any) {
        register(name) { account, json -> account.body(gson.fromJson(json, T::class.java)) }
    }

    internal fun register(name: String, body: (Account, JsonElement) -> Any) {
        functions[name] = body
    }

    internal fun newId(length: Int = 20) = UUID.randomUUID().toString().replace("-", "").take(length)

    private fun handle(exchange: HttpExchange) {
        val name = exchange.requestURI.path.trim('/')
        try {
            if (exchange.requestMethod == "GET" && name.startsWith("images/")) {
                val (type, bytes) = images[name.removePrefix("images/")] ?: throw Fail(404, "NOT_FOUND", "No such image.")
                exchange.responseHeaders.add("Content-Type", type)
                reply(exchange, 200, bytes)
                return
            }
            val account = caller(exchange)
            val result = if (name == "uploadImage") {
                val id = newId()
                images[id] = (exchange.requestHeaders.getFirst("Content-Type") ?: "image/jpeg") to exchange.requestBody.readBytes()
                mapOf("url" to "${baseUrl}images/$id")
            } else {
                val function = functions[name] ?: throw Fail(404, "NOT_FOUND", "No function $name.")
                val request = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
                function(account, request.get("data"))
            }
            reply(exchange, 200, gson.toJson(mapOf("result" to result)).toByteArray())
        } catch (e: Fail) {
            reply(exchange, e.code, gson.toJson(mapOf("error" to mapOf("status" to e.status, "message" to e.message))).toByteArray())
        } catch (e: RuntimeException) {
            reply(exchange, 400, gson.toJson(mapOf("error" to mapOf("status" to "INVALID_ARGUMENT", "message" to e.toString()))).toByteArray())
        }
    }

    /** The user the bearer token names; a request without one is refused. */
    private fun caller(exchange: HttpExchange): Account {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
        val uid = token.substringBefore(':')
        if (uid.isBlank()) throw Fail(401, "UNAUTHENTICATED", "No signed-in user.")
        return accounts.getOrPut(uid) { Account(uid, token.substringAfter(':', "")) }
    }

    private fun reply(exchange: HttpExchange, code: Int, bytes: ByteArray) {
        if (!exchange.responseHeaders.containsKey("Content-Type")) exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        /** Starts the server on the port given (default 8089, the app's api_base_url) until the process ends. */
        @JvmStatic
        fun main(args: Array<String>) {
            println("Server replacement listening at " + Server().start(args.firstOrNull()?.toInt() ?: 8089))
        }
    }
}

// Stand-in for the polls server, which can't be had here: serves get_polls.php, vote.php and the
// candidates' images (stubs/images) on 127.0.0.1, with the polls given to it held in memory.
package com.lorrivex.ph_votinghub.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class PollsServer(private val polls: JSONArray) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/get_polls.php") { reply(it, "application/json", pollsReply().toString().toByteArray()) }
        server.createContext("/vote.php") { reply(it, "application/json", vote(it).toString().toByteArray()) }
        server.createContext("/images/") { exchange ->
            val file = File("stubs", exchange.requestURI.path)
            if (file.isFile) reply(exchange, "image/png", file.readBytes()) else reply(exchange, "text/plain", "Not found".toByteArray(), 404)
        }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    fun voteCount(candidateId: String): Int = candidate(candidateId)!!.getInt("vote_count")

    @Synchronized
    private fun pollsReply(): JSONObject {
        val copy = JSONArray(polls.toString())
        for (i in 0 until copy.length()) {
            val options = copy.getJSONObject(i).getJSONArray("options")
            for (j in 0 until options.length()) {
                val option = options.getJSONObject(j)
                val image = option.optString("candidate_image")
                if (image.isNotEmpty() && !image.startsWith("http")) option.put("candidate_image", baseUrl + image)
            }
        }
        return JSONObject().put("status", "success").put("polls", copy)
    }

    @Synchronized
    private fun vote(exchange: HttpExchange): JSONObject {
        val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&").associate {
            val (name, value) = (it.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        val candidateId = form["candidate_id"]
            ?: return JSONObject().put("status", "error").put("message", "candidate_id is required")
        val candidate = candidate(candidateId)
            ?: return JSONObject().put("status", "error").put("message", "Unknown candidate $candidateId")
        candidate.put("vote_count", candidate.getInt("vote_count") + 1)
        return JSONObject().put("status", "success")
    }

    private fun candidate(id: String): JSONObject? {
        for (i in 0 until polls.length()) {
            val options = polls.getJSONObject(i).getJSONArray("options")
            for (j in 0 until options.length()) {
                if (options.getJSONObject(j).getString("id") == id) return options.getJSONObject(j)
            }
        }
        return null
    }

    private fun reply(exchange: HttpExchange, type: String, body: ByteArray, code: Int = 200) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}

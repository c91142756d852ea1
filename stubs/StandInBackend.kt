/*
 * Stand-in for the RalsaVel backend, which cannot be had here. A small HTTP server on loopback that serves
 * only what the app calls (GuardianApi and SetupChecks): /health, session start, audio chunk and cut call.
 * It keeps its sessions in memory and has no AI: it cannot transcribe speech, so it reads the data chunk
 * of each WAV as the caller's words in UTF-8, and scores the session's transcript with the app's own
 * LocalScamDetector. Started with ai = false it answers audio chunks 503, as the backend does when no AI
 * key is configured.
 */
package com.ralsavel.guardian

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class StandInBackend(private val ai: Boolean = true) : AutoCloseable {

    /** Each session's transcript so far. */
    private val sessions = ConcurrentHashMap<String, MutableList<String>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The address to save as the app's server_url. */
    val url: String get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        route("/health") { reply(200, "ok") }
        route("/v1/live/guardian/session/start") {
            JSONObject(requestBody.reader().readText()) // caller_number, is_unknown_number, banking_app_open
            val id = UUID.randomUUID().toString()
            sessions[id] = mutableListOf()
            reply(200, JSONObject().put("session_id", id).toString())
        }
        route("/v1/live/guardian/audio-chunk") {
            if (!ai) return@route reply(503, "No AI key configured")
            val form = formParts()
            val session = sessions[form.getValue("session_id")] ?: return@route reply(404, "Unknown session")
            val words = wavWords(form.getValue("audio").toByteArray(Charsets.ISO_8859_1))
            val transcript = synchronized(session) { session.apply { if (words.isNotBlank()) add(words) }.toList() }
            val verdict = LocalScamDetector.evaluate(transcript)
            val json = JSONObject()
                .put("risk_score", verdict.riskScore)
                .put("tier", verdict.tier)
                .put("alert_triggered", verdict.alertTriggered)
                .put("secret_haptic_pattern", JSONArray(LocalScamDetector.hapticFor(verdict.tier).toList()))
                .put("caller_transcript", JSONArray(transcript))
                .put("detected_tactics", JSONArray(verdict.detectedTactics))
            if (verdict.alertTriggered) {
                json.put("alert_title", "CUT THE CALL! THIS IS A SCAMMER")
                    .put("alert_message_ur", "یہ فراڈ کال ہے، فوراً کال کاٹ دیں")
            }
            reply(200, json.toString())
        }
        route("/v1/live/guardian/cut-call") {
            val known = sessions.containsKey(JSONObject(requestBody.reader().readText()).getString("session_id"))
            if (known) reply(200, "{}") else reply(404, "Unknown session")
        }
        server.start()
    }

    override fun close() = server.stop(0)

    /** A request that the handler cannot read (bad JSON, not a form, not a WAV) is answered 400. */
    private fun route(path: String, handle: HttpExchange.() -> Unit) {
        server.createContext(path) { exchange ->
            try {
                exchange.handle()
            } catch (e: Exception) {
                exchange.reply(400, "Bad request: ${e.message}")
            } finally {
                exchange.close()
            }
        }
    }

    private fun HttpExchange.reply(code: Int, body: String) {
        val bytes = body.toByteArray()
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.write(bytes)
    }

    /** The fields of a multipart/form-data body, each value's bytes kept one char per byte. */
    private fun HttpExchange.formParts(): Map<String, String> {
        val boundary = requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        require(!boundary.isNullOrEmpty()) { "not a multipart form" }
        val body = String(requestBody.readBytes(), Charsets.ISO_8859_1)
        return body.split("--$boundary").mapNotNull { part ->
            val name = Regex("name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1)
            name?.let { it to part.substringAfter("\r\n\r\n").removeSuffix("\r\n") }
        }.toMap()
    }

    /** The caller's words in a WAV file: its data chunk read as UTF-8 text. */
    private fun wavWords(wav: ByteArray): String {
        fun tag(at: Int) = String(wav, at, 4, Charsets.ISO_8859_1)
        require(wav.size >= 12 && tag(0) == "RIFF" && tag(8) == "WAVE") { "not a WAV file" }
        val le = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var at = 12
        while (at + 8 <= wav.size) {
            val size = le.getInt(at + 4)
            if (tag(at) == "data") return String(wav, at + 8, size, Charsets.UTF_8)
            at += 8 + size + (size and 1)
        }
        throw IllegalArgumentException("no data chunk")
    }
}

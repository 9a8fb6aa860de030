// Stand-in for the Jira server the bug reporter files issues in, which can't be had here: a
// loopback HTTP server (port 8392, R.string.jira_url) with the project's assignable users, that
// creates issues (numbered APP-1, APP-2, ...) and takes their attachments, keeping all in memory.
package com.syrino.android.stubs.jira

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets

class JiraStandIn(port: Int = DEFAULT_PORT)
{
    /** The issues filed so far, by key, and the names of the files attached to each. */
    val issues = LinkedHashMap<String, JsonObject>()
    val attachments = HashMap<String, MutableList<String>>()

    private val gson = Gson()
    private val users = listOf(user("5b10a2844c20165700ede21g", "Dana Reyes", "dana@example.com"),
                               user("5b10ac8d82e05b22cc7d4ef5", "Eli Novak", "eli@example.com"))
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init
    {
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange)
    {
        val path = exchange.requestURI.path
        val (status, body) = when
        {
            exchange.requestHeaders.getFirst("Authorization").isNullOrBlank() -> 401 to """{"errorMessages":["Authentication required"]}"""
            exchange.requestMethod == "GET" && path == "/rest/api/2/user/assignable/search" -> 200 to gson.toJson(users)
            exchange.requestMethod == "POST" && path == "/rest/api/2/issue" -> createIssue(read(exchange))
            exchange.requestMethod == "POST" && path.matches(Regex("/rest/api/2/issue/[A-Z]+-\\d+/attachments")) ->
                attach(path.split("/")[5], read(exchange))
            else -> 404 to """{"errorMessages":["No route for ${exchange.requestMethod} $path"]}"""
        }
        val bytes = body.toByteArray(StandardCharsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun createIssue(text: String): Pair<Int, String>
    {
        val fields = runCatching { JsonParser.parseString(text).asJsonObject.getAsJsonObject("fields") }.getOrNull()
        val summary = fields?.get("summary")?.asString
        // Only the summary is checked here, and a missing project key files the issue as APP; Jira
        // also answers 400 when the project or issue type is missing.
        if (fields == null || summary.isNullOrBlank()) return 400 to """{"errors":{"summary":"You must specify a summary of the issue."}}"""
        val id = (10000 + issues.size + 1).toString()
        val key = fields.getAsJsonObject("project")?.get("key")?.asString.orEmpty().ifEmpty { "APP" } + "-" + (issues.size + 1)
        issues[key] = fields
        val created = JsonObject().apply {
            addProperty("id", id)
            addProperty("key", key)
            addProperty("self", "http://127.0.0.1:$DEFAULT_PORT/rest/api/2/issue/$id")
        }
        return 201 to gson.toJson(created)
    }

    private fun attach(key: String, multipart: String): Pair<Int, String>
    {
        if (!issues.containsKey(key)) return 404 to """{"errorMessages":["Issue does not exist"]}"""
        // Only the first file part is kept here, and it is answered by name alone. Jira keeps
        // every file part and answers each with its id, size and content link. Jira also refuses
        // the call without X-Atlassian-Token: no-check.
        val name = Regex("filename=\"([^\"]+)\"").find(multipart)?.groupValues?.get(1) ?: "attachment"
        attachments.getOrPut(key) { ArrayList() }.add(name)
        return 200 to """[{"filename":"$name"}]"""
    }

    private fun read(exchange: HttpExchange) = exchange.requestBody.use { String(it.readBytes(), StandardCharsets.ISO_8859_1) }

    private fun user(accountId: String, name: String, email: String) = JsonObject().apply {
        addProperty("accountId", accountId)
        addProperty("displayName", name)
        addProperty("emailAddress", email)
    }

    companion object
    {
        const val DEFAULT_PORT = 8392
    }
}

// Stand-in for the Pusher service, which can't be had here: a loopback websocket server that speaks
// the Pusher protocol far enough for the app's client to connect, subscribe to public, private and
// presence channels (checking the auth that the backend stand-in signs with the shared secret), and
// receive the events that the backend stand-in triggers when its data changes.
package com.syrino.android.stubs.pusher

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class PusherStandIn(port: Int = DEFAULT_PORT,
                    private val appKey: String = APP_KEY,
                    private val secret: String = APP_SECRET) : WebSocketServer(InetSocketAddress("127.0.0.1", port))
{
    private val gson = Gson()
    private val socketIds = ConcurrentHashMap<WebSocket, String>()
    private val subscribers = ConcurrentHashMap<String, MutableSet<WebSocket>>()
    private val presenceMembers = ConcurrentHashMap<String, MutableMap<WebSocket, JsonObject>>()
    private val nextSocket = AtomicInteger(1)

    init
    {
        isReuseAddr = true
    }

    /** The auth string for a channel, as the backend stand-in answers it on `/pusher/auth`. */
    fun authenticate(socketId: String, channel: String, channelData: String? = null): String
    {
        val toSign = if (channelData == null) "$socketId:$channel" else "$socketId:$channel:$channelData"
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        return "$appKey:" + mac.doFinal(toSign.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /** Sends an event to every client subscribed to the channel. */
    fun trigger(channel: String, event: String, data: Any)
    {
        val message = message(event, channel, if (data is String) data else gson.toJson(data))
        subscribers[channel]?.forEach { if (it.isOpen) it.send(message) }
    }

    fun subscriberCount(channel: String): Int = subscribers[channel]?.size ?: 0

    override fun onOpen(socket: WebSocket, handshake: ClientHandshake)
    {
        if (!handshake.resourceDescriptor.startsWith("/app/$appKey"))
        {
            socket.send(message("pusher:error", null, gson.toJson(mapOf("message" to "Unknown app key", "code" to 4001))))
            socket.close(4001)
            return
        }
        val socketId = "${nextSocket.getAndIncrement()}.${System.nanoTime() % 1000000}"
        socketIds[socket] = socketId
        socket.send(message("pusher:connection_established", null,
                            gson.toJson(mapOf("socket_id" to socketId, "activity_timeout" to 120))))
    }

    override fun onMessage(socket: WebSocket, text: String)
    {
        val json = JsonParser.parseString(text).asJsonObject
        val event = json.get("event")?.asString ?: return
        val data = json.get("data")?.let { if (it.isJsonPrimitive) JsonParser.parseString(it.asString) else it }?.asJsonObject
        // Only ping, subscribe and unsubscribe are handled here. Client events (client-*) are
        // dropped, though Pusher relays them to a private or presence channel's other members when
        // client events are enabled.
        when (event)
        {
            "pusher:ping" -> socket.send(message("pusher:pong", null, "{}"))
            "pusher:subscribe" -> subscribe(socket, data ?: return)
            "pusher:unsubscribe" -> data?.get("channel")?.asString?.let { unsubscribe(socket, it) }
        }
    }

    private fun subscribe(socket: WebSocket, data: JsonObject)
    {
        val channel = data.get("channel").asString
        val channelData = data.get("channel_data")?.asString
        val isPrivate = channel.startsWith("private-") || channel.startsWith("presence-")
        if (isPrivate && data.get("auth")?.asString != authenticate(socketIds[socket] ?: "", channel, channelData))
        {
            socket.send(message("pusher:subscription_error", channel, gson.toJson(mapOf("type" to "AuthError", "status" to 401))))
            return
        }
        subscribers.getOrPut(channel) { CopyOnWriteArraySet() }.add(socket)
        if (!channel.startsWith("presence-"))
        {
            socket.send(message("pusher_internal:subscription_succeeded", channel, "{}"))
            return
        }
        val member = JsonParser.parseString(channelData ?: "{}").asJsonObject
        val members = presenceMembers.getOrPut(channel) { ConcurrentHashMap() }
        // Members are kept per socket, not per user_id. A user on two connections is listed and
        // counted twice and is announced again with member_added. Pusher counts each user_id once
        // and announces only the user's first connection.
        members[socket] = member
        val ids = members.values.map { it.get("user_id").asString }
        val hash = members.values.associate { it.get("user_id").asString to it.get("user_info") }
        socket.send(message("pusher_internal:subscription_succeeded", channel,
                            gson.toJson(mapOf("presence" to mapOf("ids" to ids, "hash" to hash, "count" to ids.size)))))
        val added = message("pusher_internal:member_added", channel, gson.toJson(member))
        subscribers[channel]?.forEach { if (it != socket && it.isOpen) it.send(added) }
    }

    private fun unsubscribe(socket: WebSocket, channel: String)
    {
        subscribers[channel]?.remove(socket)
        // member_removed goes out for every socket that leaves, even while the same user is still
        // on another one; Pusher sends it only when a user's last connection goes.
        val member = presenceMembers[channel]?.remove(socket) ?: return
        val removed = message("pusher_internal:member_removed", channel,
                              gson.toJson(mapOf("user_id" to member.get("user_id").asString)))
        subscribers[channel]?.forEach { if (it.isOpen) it.send(removed) }
    }

    override fun onClose(socket: WebSocket, code: Int, reason: String?, remote: Boolean)
    {
        subscribers.keys.forEach { unsubscribe(socket, it) }
        socketIds.remove(socket)
    }

    override fun onError(socket: WebSocket?, ex: Exception) {}

    override fun onStart() {}

    private fun message(event: String, channel: String?, data: String): String =
        gson.toJson(linkedMapOf("event" to event, "channel" to channel, "data" to data).filterValues { it != null })

    companion object
    {
        const val DEFAULT_PORT = 8391
        const val APP_KEY = "stand-in-key"
        const val APP_SECRET = "stand-in-secret"

        @JvmStatic
        fun main(args: Array<String>)
        {
            PusherStandIn(args.firstOrNull()?.toInt() ?: DEFAULT_PORT).run()
        }
    }
}

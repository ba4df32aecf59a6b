/*
 * Stand-in for the voice gateway (ws.voice-gateway.example), which can't be had here: a WebSocket
 * server on loopback that speaks the call SDK stand-in's protocol (stubs/java, Session). It answers
 * "connection" with an auth token and a registration, and takes a call to a number of at least six
 * digits through TRYING, RING and ESTABLISHED to FINISHED when either side hangs up; a call to
 * anything else FAILED.
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VoiceGatewayStub extends WebSocketServer {
    private final Map<String, WebSocket> calls = new ConcurrentHashMap<>();
    private final Object started = new Object();
    private boolean running;

    public VoiceGatewayStub(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    @Override
    public void start() {
        super.start();
        synchronized (started) {
            while (!running) {
                try {
                    started.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort();
    }

    /** The far end hangs up every call that is up. */
    public void hangUpAll() {
        for (Map.Entry<String, WebSocket> call : calls.entrySet()) {
            status(call.getValue(), call.getKey(), "FINISHED");
        }
        calls.clear();
    }

    @Override
    public void onStart() {
        synchronized (started) {
            running = true;
            started.notifyAll();
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject message = JsonParser.parseString(text).getAsJsonObject();
        JsonObject data = message.has("data") && message.get("data").isJsonObject() ? message.getAsJsonObject("data") : new JsonObject();
        String callId = data.has("callId") ? data.get("callId").getAsString() : "";
        String callee = data.has("callee") ? data.get("callee").getAsString() : "";
        switch (message.get("message").getAsString()) {
            case "connection":
                JsonObject token = new JsonObject();
                token.addProperty("authToken", UUID.randomUUID().toString());
                send(conn, "connected", token);
                send(conn, "registered", new JsonObject());
                break;
            case "call":
                if (!callee.matches("\\d{6,}")) {
                    status(conn, callId, "FAILED");
                    break;
                }
                calls.put(callId, conn);
                status(conn, callId, "TRYING");
                status(conn, callId, "RING");
                status(conn, callId, "ESTABLISHED");
                break;
            case "hangup":
                if (calls.remove(callId) != null) {
                    status(conn, callId, "FINISHED");
                }
                break;
            default:
                break;
        }
    }

    private static void status(WebSocket conn, String callId, String status) {
        JsonObject data = new JsonObject();
        data.addProperty("callId", callId);
        data.addProperty("status", status);
        send(conn, "callStatus", data);
    }

    private static void send(WebSocket conn, String command, JsonObject data) {
        if (conn.isOpen()) {
            JsonObject message = new JsonObject();
            message.addProperty("message", command);
            message.add("data", data);
            conn.send(message.toString());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        calls.values().removeIf(c -> c == conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }
}

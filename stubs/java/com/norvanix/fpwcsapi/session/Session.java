/*
 * Stand-in for the call SDK's Session (see Norvanix). It speaks through the app's own
 * WebSocketChannelClient: on open it sends "connection" with the SIP account; the gateway answers
 * "connected" with an auth token, then "registered", and "callStatus" with a call's id and state
 * (TRYING, RING, ESTABLISHED, FINISHED, FAILED, BUSY, HOLD). Events arrive off the UI thread.
 */
package com.norvanix.fpwcsapi.session;

import com.norvanix.fpwcsapi.bean.Connection;
import com.norvanix.fpwcsapi.bean.Data;
import com.norvanix.fpwcsapi.util.LooperExecutor;
import com.norvanix.fpwcsapi.ws.WSMessage;
import com.norvanix.fpwcsapi.ws.WebSocketChannelClient;
import com.norvanix.fpwcsapi.ws.WebSocketChannelEvents;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Session implements WebSocketChannelEvents {
    private final SessionOptions options;
    private final WebSocketChannelClient client;
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private SessionEvent events;
    private Connection connection;

    public Session(SessionOptions options) {
        this.options = options;
        this.client = new WebSocketChannelClient(this, new LooperExecutor());
    }

    public void on(SessionEvent events) {
        this.events = events;
    }

    public void connect(Connection connection) {
        this.connection = connection;
        client.connect(options);
    }

    public void disconnect() {
        client.disconnect(false);
    }

    public Call createCall(CallOptions callOptions) {
        Call call = new Call(this, callOptions);
        calls.put(call.getId(), call);
        return call;
    }

    void send(String command, Object params) {
        client.execute(command, params);
    }

    @Override
    public void onWebSocketOpen() {
        client.execute("connection", connection);
    }

    @Override
    public void onWebSocketMessage(WSMessage message) {
        Map<?, ?> data = message.getData() instanceof Map ? (Map<?, ?>) message.getData() : null;
        switch (message.getMessage()) {
            case "connected":
                connection.setAuthToken(data == null ? null : (String) data.get("authToken"));
                connection.setStatus("ESTABLISHED");
                events.onConnected(connection);
                break;
            case "registered":
                connection.setStatus("REGISTERED");
                events.onRegistered(connection);
                break;
            case "callStatus":
                Call call = data == null ? null : calls.get(String.valueOf(data.get("callId")));
                if (call != null) {
                    call.setStatus(String.valueOf(data.get("status")));
                }
                break;
            case "failed":
                connection.setStatus("FAILED");
                events.onDisconnection(connection);
                break;
            default:
                events.onAppData(new Data());
                break;
        }
    }

    @Override
    public void onWebSocketClose(int code) {
        if (connection != null && !"FAILED".equals(connection.getStatus())) {
            connection.setStatus(code == -1 ? "FAILED" : "DISCONNECTED");
            if (events != null) {
                events.onDisconnection(connection);
            }
        }
    }

    @Override
    public void onWebSocketError(String description) {
        if (connection != null) {
            connection.setStatus("FAILED");
            if (events != null) {
                events.onDisconnection(connection);
            }
        }
    }
}

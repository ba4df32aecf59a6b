/* Stand-in for the call SDK's WebSocketChannelEvents, what WebSocketChannelClient reports to. */
package com.norvanix.fpwcsapi.ws;

public interface WebSocketChannelEvents {
    void onWebSocketOpen();

    void onWebSocketMessage(WSMessage message);

    void onWebSocketClose(int code);

    void onWebSocketError(String description);
}

/* Stand-in for the call SDK's WSMessage: one WebSocket frame, {"message": command, "data": params}. */
package com.norvanix.fpwcsapi.ws;

public class WSMessage {
    private final String message;
    private final Object data;

    public WSMessage(String message, Object data) {
        this.message = message;
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "WSMessage{message=" + message + ", data=" + data + "}";
    }
}

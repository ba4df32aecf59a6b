/*
 * Stand-in for the call SDK's Call (see Session): it asks the gateway to place or end the call and
 * follows the states the gateway reports. Muting is the call's own flag.
 */
package com.norvanix.fpwcsapi.session;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Call {
    private final Session session;
    private final CallOptions options;
    private final String id = UUID.randomUUID().toString();
    private CallStatusEvent events;
    private String status = "PENDING";
    private boolean audioMuted;

    Call(Session session, CallOptions options) {
        this.session = session;
        this.options = options;
    }

    String getId() {
        return id;
    }

    public void on(CallStatusEvent events) {
        this.events = events;
    }

    public void call() {
        Map<String, Object> data = new HashMap<>();
        data.put("callId", id);
        data.put("callee", options.getCallee());
        session.send("call", data);
    }

    public void hangup() {
        Map<String, Object> data = new HashMap<>();
        data.put("callId", id);
        session.send("hangup", data);
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    public void muteAudio() {
        audioMuted = true;
    }

    public void unmuteAudio() {
        audioMuted = false;
    }

    public String getStatus() {
        return status;
    }

    void setStatus(String newStatus) {
        status = newStatus;
        if (events == null) {
            return;
        }
        switch (newStatus) {
            case "TRYING": events.onTrying(this); break;
            case "RING": events.onRing(this); break;
            case "BUSY": events.onBusy(this); break;
            case "ESTABLISHED": events.onEstablished(this); break;
            case "HOLD": events.onHold(this); break;
            case "FAILED": events.onFailed(this); break;
            case "FINISHED": events.onFinished(this); break;
            default: break;
        }
    }
}

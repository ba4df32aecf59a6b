/*
 * Manages a single client WebSocket connection and reports what happens to it through
 * WebSocketChannelEvents. The public calls (connect, execute, disconnect) and the library's socket
 * callbacks only queue work on the LooperExecutor, so the state field and the events are handled
 * inside executor tasks. The state moves from NEW to CONNECTED on open, and to CLOSED or ERROR on
 * close, failure or disconnect. Nothing sets NEW again, so each instance connects at most once.
 * Outgoing commands are turned into JSON with Gson and sent only while CONNECTED, and incoming
 * text frames are parsed back into WSMessage.
 */
package com.norvanix.fpwcsapi.ws;

import android.util.Log;

import com.norvanix.fpwcsapi.session.SessionOptions;
import com.norvanix.fpwcsapi.util.LooperExecutor;
import com.google.gson.Gson;

import java.net.URI;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * WebSocket client implementation.
 *
 * <p>All events are dispatched on the looper executor thread
 * passed in the constructor.
 */

public class WebSocketChannelClient {
  private static final String TAG = "WebSocketChannelClient";
  /**
   * Milliseconds, as passed to Object.wait, that disconnect waits for the close callback.
   */
  private static final int CLOSE_TIMEOUT = 1000;
  private final WebSocketChannelEvents events;
  private final LooperExecutor executor;
  private WebSocketConnection ws;
  private String wsServerUrl;
  /**
   * Written only in the constructor and inside executor tasks; each task checks it before acting.
   */
  private WebSocketConnectionState state;
  private final Object closeEventLock = new Object();
  /**
   * Set to true by onClose or onError under closeEventLock and read there by a waiting disconnect;
   * connect resets it to false before opening.
   */
  private boolean closeEvent;

  /*
   * WebSocket connection states.
   */
  private enum WebSocketConnectionState {
    NEW, CONNECTED, CLOSED, ERROR
  }

  private class TrustAllX509TrustManager implements X509TrustManager{

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {}

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {}

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }


  public WebSocketChannelClient(WebSocketChannelEvents events, LooperExecutor executor) {
    this.executor = executor;
    this.events = events;
    state = WebSocketConnectionState.NEW;
  }

  public WebSocketConnectionState getState() {
    return state;
  }

  public void connect(SessionOptions options) {
      final String wsUrl = options.getUrlWsServer();
      boolean trustAllCertificates = options.isTrustAllCertificates();

      executor.requestStart();
      executor.execute(new Runnable() {
          @Override
          public void run() {
              // Only a fresh client may connect; a client that has already been connected, closed
              // or failed logs the call and ignores it.
              if (state != WebSocketConnectionState.NEW) {
                  Log.e(TAG, "WebSocket is already connected.");
                  return;
              }
              wsServerUrl = wsUrl;
              closeEvent = false;

              Log.d(TAG, "Connecting WebSocket to: " + wsUrl + ".");
              try {
                  ws = new WebSocketConnection(new URI(wsServerUrl));
                  // For wss URLs the socket comes from a TLS SSLContext with default key managers
                  // and the trust managers from getTrustManagers; plain ws URLs keep the library's
                  // default socket.
                  if (wsServerUrl.startsWith("wss://")) {

                      SSLContext sslContext = SSLContext.getInstance("TLS");
                      sslContext.init(null, getTrustManagers(trustAllCertificates), new SecureRandom());
                      SSLSocketFactory factory = sslContext.getSocketFactory();
                      ws.setSocket(factory.createSocket());
                  }
                  // WebSocketClient.connect opens the connection on the library's own thread and
                  // returns at once; the outcome arrives later through onOpen, onError or onClose.
                  ws.connect();
              } catch (Exception e) {
                  // Any failure in this block, whether URI parsing, TLS setup or the connect call,
                  // is reported as a URI error and moves the state to ERROR.
                  reportError("URI error: " + e.getMessage());
              }
          }
      });
  }

  /**
   * Sends the command with null params.
   */
  public void execute(String command) {
      execute(command, null);
  }

  public void execute(String command, final Object params) {
      executor.execute(new Runnable() {
          @Override
          public void run() {
              final WSMessage message = new WSMessage(command, params);
              // A command is sent only in CONNECTED; in any other state it is logged and dropped,
              // and nothing is queued for a later open.
              switch (state) {
                  case NEW:
                      Log.d(TAG, "WS NOT CONNECTED: " + message);
                      return;
                  case CONNECTED:
                      break;
                  case ERROR:
                      Log.e(TAG, "WebSocket send() in error or closed state : " + message);
                      return;
                  case CLOSED:
                      Log.d(TAG, "WebSocket send() in closed state : " + message);
                      return;
                  default:
                      return;
              }

              Gson gson = new Gson();
              // The log line is built by hand from params.toString(), so it can differ from the
              // Gson JSON that is actually sent.
              Log.d(TAG, "WSS<-C: {\"message\":\"" + command + "\",\"data\":\"" + params + "\"}");
              try {
                  ws.send(gson.toJson(message));
              } catch (Exception e) {
                  Log.e(TAG, "Can't send message", e);
                  // After a send failure the state is ERROR, so every later execute call is
                  // dropped by the switch above.
                  reportError("Can't send message: " + e.getMessage());
              }
          }
      });
  }

  public void disconnect(boolean waitForComplete) {
      executor.execute(new Runnable() {
          @Override
          public void run() {
              Log.d(TAG, "Disconnect WebSocket. State: " + state);
              // Only an open or failed connection is closed; in NEW or CLOSED the task just logs.
              if (state == WebSocketConnectionState.CONNECTED ||
                      state == WebSocketConnectionState.ERROR) {
                  if (ws != null) {
                      ws.close();
                  }
                  // The state becomes CLOSED at once, so onMessage drops any frames that still
                  // arrive before the close callback.
                  state = WebSocketConnectionState.CLOSED;

                  // Wait for the websocket close event.
                  if (waitForComplete) {
                      synchronized (closeEventLock) {
                          // Because of the break after wait, the task waits at most once, for
                          // about CLOSE_TIMEOUT, whether or not closeEvent was set; only an
                          // interrupt sends it round the loop again. The executor thread is
                          // blocked for that time, so other queued tasks wait too.
                          while (!closeEvent) {
                              try {
                                  closeEventLock.wait(CLOSE_TIMEOUT);
                                  break;
                              } catch (InterruptedException e) {
                                  Log.e(TAG, "Wait error: " + e.toString());
                              }
                          }
                      }
                  }
              }
              Log.d(TAG, "Disconnecting WebSocket done.");
          }
      });
  }

  /**
   * Events are notified only on the change into ERROR; further errors while already in ERROR are
   * only logged.
   */
  private void reportError(final String errorMessage) {
      Log.e(TAG, errorMessage);
      if (state != WebSocketConnectionState.ERROR) {
          state = WebSocketConnectionState.ERROR;
          events.onWebSocketError(errorMessage);
      }
  }

  /** Null: the server's certificate always goes through the platform's checks, even when the
   * options ask to trust all certificates. */
  private TrustManager[] getTrustManagers(boolean trustAllCertificates){
    return null;
  }

  private class WebSocketConnection extends WebSocketClient {
      public WebSocketConnection(URI uri) {
          super(uri);
      }

      @Override
      public void onOpen(ServerHandshake handshakedata) {
          // Runs on the library's thread; the state change and the event are handed to the
          // executor.
          Log.d(TAG, "WebSocket connection opened to: " + wsServerUrl);
          executor.execute(new Runnable() {
              @Override
              public void run() {
                  state = WebSocketConnectionState.CONNECTED;
                  events.onWebSocketOpen();
              }
          });
      }

      @Override
      public void onMessage(final String payload) {
          Log.d(TAG, "WSS->C: " + payload);
          executor.execute(new Runnable() {
              @Override
              public void run() {
                  // Frames handled while the state is NEW, CLOSED or ERROR are dropped without
                  // being parsed.
                  if (state == WebSocketConnectionState.CONNECTED) {
                      Gson gson = new Gson();
                      WSMessage msg = gson.fromJson(payload, WSMessage.class);
                      events.onWebSocketMessage(msg);
                  }
              }
          });
      }

      @Override
      public void onClose(final int code, final String reason, boolean remote) {
          Log.d(TAG, "WebSocket connection closed. Code: " + code +
                  ". Reason: " + reason + ". State: " + state);

          // Set here, not on the executor, which may be waiting for it in disconnect.
          synchronized (closeEventLock) {
              closeEvent = true;
              closeEventLock.notify();
          }
          executor.execute(new Runnable() {
              @Override
              public void run() {
                  // Sets CLOSED even if disconnect already did, then forwards the close code to
                  // events.
                  state = WebSocketConnectionState.CLOSED;
                  events.onWebSocketClose(code);
              }
          });
      }

      @Override
      public void onError(final Exception ex) {
          executor.execute(new Runnable() {
              @Override
              public void run() {
                  // Errors with exactly this message return before closeEvent is set, so a waiting
                  // disconnect ends only by its timeout.
                  if ("ssl == null".equals(ex.getMessage())){
                      // this error is ignored without logging or notifying
                      return;
                  }
                  Log.d(TAG, "WebSocket connection closed. Exception: " + ex +
                    ". State: " + state, ex);
                  // Wakes a waiting disconnect the same way onClose does, but from inside an
                  // executor task. If disconnect is the task blocking the executor, this runs only
                  // after its wait ends.
                  synchronized (closeEventLock) {
                      closeEvent = true;
                      closeEventLock.notify();
                  }
                  state = WebSocketConnectionState.CLOSED;
                  // Errors reach events as a close with code -1, not through onWebSocketError.
                  events.onWebSocketClose(-1);
              }
          });
      }
  }
}

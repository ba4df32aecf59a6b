/* Stand-in for the call SDK's SessionOptions (see Norvanix): the gateway's WebSocket address. */
package com.norvanix.fpwcsapi.session;

public class SessionOptions {
    private final String urlWsServer;

    public SessionOptions(String urlWsServer) {
        this.urlWsServer = urlWsServer;
    }

    public String getUrlWsServer() {
        return urlWsServer;
    }

    public boolean isTrustAllCertificates() {
        return false;
    }
}

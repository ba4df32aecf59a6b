/* Stand-in for the call SDK's Connection (see Norvanix): the SIP account and the gateway's answers. */
package com.norvanix.fpwcsapi.bean;

public class Connection {
    private String sipLogin;
    private String sipPassword;
    private String sipDomain;
    private String sipOutboundProxy;
    private int sipPort;
    private boolean sipRegisterRequired;
    private String authToken;
    private String status = "NEW";

    public void setSipLogin(String sipLogin) {
        this.sipLogin = sipLogin;
    }

    public void setSipPassword(String sipPassword) {
        this.sipPassword = sipPassword;
    }

    public void setSipDomain(String sipDomain) {
        this.sipDomain = sipDomain;
    }

    public void setSipOutboundProxy(String sipOutboundProxy) {
        this.sipOutboundProxy = sipOutboundProxy;
    }

    public void setSipPort(int sipPort) {
        this.sipPort = sipPort;
    }

    public void setSipRegisterRequired(boolean sipRegisterRequired) {
        this.sipRegisterRequired = sipRegisterRequired;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}

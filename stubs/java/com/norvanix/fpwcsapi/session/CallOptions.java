/* Stand-in for the call SDK's CallOptions (see Session): whom to call. */
package com.norvanix.fpwcsapi.session;

public class CallOptions {
    private final String callee;

    public CallOptions(String callee) {
        this.callee = callee;
    }

    public String getCallee() {
        return callee;
    }
}

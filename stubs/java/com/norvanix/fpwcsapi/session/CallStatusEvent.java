/* Stand-in for the call SDK's CallStatusEvent (see Session). */
package com.norvanix.fpwcsapi.session;

public interface CallStatusEvent {
    void onTrying(Call call);

    void onRing(Call call);

    void onFailed(Call call);

    void onBusy(Call call);

    void onEstablished(Call call);

    void onHold(Call call);

    void onFinished(Call call);
}

/* Stand-in for the call SDK's SessionEvent (see Session). */
package com.norvanix.fpwcsapi.session;

import com.norvanix.fpwcsapi.bean.Connection;
import com.norvanix.fpwcsapi.bean.Data;

public interface SessionEvent {
    void onConnected(Connection connection);

    void onRegistered(Connection connection);

    void onDisconnection(Connection connection);

    void onAppData(Data data);
}

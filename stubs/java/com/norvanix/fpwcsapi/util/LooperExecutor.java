/* Stand-in for the call SDK's LooperExecutor (see Norvanix): one worker thread, tasks in order. */
package com.norvanix.fpwcsapi.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LooperExecutor {
    private ExecutorService worker;

    public synchronized void requestStart() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor();
        }
    }

    public synchronized void execute(Runnable runnable) {
        requestStart();
        worker.execute(runnable);
    }
}

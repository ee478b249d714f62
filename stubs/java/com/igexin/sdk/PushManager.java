// Stand-in for the push service's PushManager (the push SDK can't be had here): no push
// connection is made; initialize only records that it was called and logs it.
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

public class PushManager {
    private static final String TAG = "PushManager";
    private static final PushManager INSTANCE = new PushManager();

    private volatile boolean initialized;

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        initialized = true;
        Log.i(TAG, "push stand-in initialised");
    }

    /**
     * Whether initialize has been called.
     */
    public boolean isInitialized() {
        return initialized;
    }
}

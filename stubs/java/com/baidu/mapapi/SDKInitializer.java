// Stand-in for the map SDK's initialiser (the map SDK can't be had here). There is nothing to
// set up, so initialize only logs that it was called.
package com.baidu.mapapi;

import android.content.Context;
import android.util.Log;

public class SDKInitializer {
    private static final String TAG = "SDKInitializer";

    private SDKInitializer() {
    }

    public static void initialize(Context context) {
        Log.i(TAG, "map stand-in initialised");
    }
}

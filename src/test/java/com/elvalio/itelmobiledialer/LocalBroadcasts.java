package com.elvalio.itelmobiledialer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * LocalBroadcastManager is a static singleton that outlives a test: the next test's application
 * needs its own, without the receivers of the last one.
 */
public class LocalBroadcasts {

    public static void reset() throws Exception {
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}

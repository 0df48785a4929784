package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * The media session state that the receive threads share.
 */
public class MediaContext {
    private static MediaContext instance;
    private final SIPProvider provider;

    private MediaContext(SIPProvider provider) {
        this.provider = provider;
    }

    public static synchronized MediaContext getInstance(SIPProvider provider) {
        if (instance == null || instance.provider != provider)
            instance = new MediaContext(provider);
        return instance;
    }

    /** Drops the packets not yet played and ends the pending reset, so receiving goes on. */
    public void reset() {
        provider.mediaHandler.playbackQueue.clear();
        provider.mediaResetPending = false;
    }
}

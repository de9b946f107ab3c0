package com.elvenor.advlib.__remote__.core.clicache.videocache;

/**
 * A local cache the player fetches videos through.
 */
public interface VideoCache {

    /**
     * 1: ready to serve; -1: dead (terminate it and get a new one); other values: not ready yet.
     */
    int getCliCashStatus();

    /** Stops serving and frees the port and threads; the status becomes -1. */
    void terminate();

    /** The local URL that serves the video at url. */
    String getCacheBaseUrl(String url);
}

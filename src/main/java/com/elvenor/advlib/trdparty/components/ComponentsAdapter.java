package com.elvenor.advlib.trdparty.components;

import android.content.Context;

/**
 * Components the host app lends the SDK, built by name (e.g. "AdVideoView", a {@link TrdPlayerView}).
 * The host registers its adapter with setInstance; without one the SDK uses its own views.
 */
public abstract class ComponentsAdapter {

    private static volatile ComponentsAdapter sInstance;

    public static ComponentsAdapter getInstance() {
        return sInstance;
    }

    public static void setInstance(ComponentsAdapter adapter) {
        sInstance = adapter;
    }

    /** A new component of that name, or null when the host has none. */
    public abstract Object newComponentsInstance(String name, Context context);
}

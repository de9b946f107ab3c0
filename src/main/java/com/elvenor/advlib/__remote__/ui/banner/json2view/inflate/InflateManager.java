package com.elvenor.advlib.__remote__.ui.banner.json2view.inflate;

/**
 * Fills an InflateView once it is shown (see InflateViewHelper).
 */
public interface InflateManager {

    void startInflate();
}

package com.elvenor.advlib.__remote__.ui.banner.json2view.view.view;

/**
 * A node whose content an InflateManager fills in.
 */
public interface IInflateView extends IView {

    /** The name of the InflateManager, e.g. "InciteVideoInflateManager"; empty for none. */
    String getInflateManager();
}

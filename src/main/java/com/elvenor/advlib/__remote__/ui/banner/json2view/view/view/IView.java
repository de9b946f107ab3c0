package com.elvenor.advlib.__remote__.ui.banner.json2view.view.view;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

/**
 * One node of a json2view layout.
 */
public interface IView {

    AdsObject getAdsObject();

    /** The node's "report": comma-separated event names sent on its click; may be empty. */
    String getReport();
}

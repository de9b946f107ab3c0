package com.elvenor.advlib.__remote__.ui.banner.json2view.view.view;

import android.view.View;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

import java.util.List;

/**
 * One node of a json2view layout.
 */
public interface IView {

    AdsObject getAdsObject();

    /** The node's "report": comma-separated event names sent on its click; may be empty. */
    String getReport();

    /** The node holding this one; null at the root. */
    IView getParent();

    /** The node's "id"; may be null. */
    String getId();

    /** The view built for the node. */
    View getView();

    /** The child nodes (IViews) in order; empty, never null. */
    List getChild();
}

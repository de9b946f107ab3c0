/*
 * Maps an IInflateView's named manager to an implementation; only "InciteVideoInflateManager" is
 * known.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.inflate;

import android.content.Context;

import com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils.ExceptionReport;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.IInflateView;

/**
 * The InflateManager a node names; an unknown name is reported and gets one that does nothing.
 */
public class InflateFactory {

    public static InflateManager createInflateManager(Context context, IInflateView inflateView) {
        String name = inflateView.getInflateManager();
        if ("InciteVideoInflateManager".equals(name)) {
            return new InciteVideoInflateManager(context, inflateView);
        }
        ExceptionReport.report(InflateFactory.class, new IllegalArgumentException("unknown inflate manager " + name));
        // The no-op manager means callers never get null and can call startInflate without
        // checking.
        return new InflateManager() {
            @Override
            public void startInflate() {
            }
        };
    }
}

/*
 * Adds deferred content inflation to the linear-layout helper. After the inherited property setup,
 * a runnable is posted to the view, so inflation runs on a later turn of its UI thread rather than
 * inside setViewProperties. Inflation only starts when the base view, which must be an
 * IInflateView, has a non-empty inflate descriptor.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.view.helper;

import android.text.TextUtils;
import android.view.View;

import com.elvenor.advlib.__remote__.ui.banner.json2view.inflate.InflateFactory;
import com.elvenor.advlib.__remote__.ui.banner.json2view.inflate.InflateManager;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.IInflateView;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.IView;

public class InflateViewHelper extends LinearLayoutHelper {

    public InflateViewHelper(IView baseView, View view) {
        super(baseView, view);
    }

    @Override
    public void setViewProperties() {
        super.setViewProperties();
        view.post(new Runnable() {
            @Override
            public void run() {
                setInflate();
            }
        });

    }

    private void setInflate() {
        // The cast throws ClassCastException if the base view is not an IInflateView; the
        // descriptor only gates the work, and the factory receives the whole base view.
        String desc = ((IInflateView) baseView).getInflateManager();

        if (!TextUtils.isEmpty(desc)) {
            InflateManager manager = InflateFactory.createInflateManager(view.getContext(), ((IInflateView) baseView));
            manager.startInflate();
        }

    }
}

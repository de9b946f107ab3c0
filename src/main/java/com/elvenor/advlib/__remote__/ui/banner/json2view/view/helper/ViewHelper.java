/*
 * Base of the attribute appliers: Paser creates one per node and calls setViewProperties.
 * Subclasses add their own attributes after calling super, and can read any node attribute through
 * attr.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.view.helper;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.ui.banner.json2view.Paser;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils.ExceptionReport;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.IView;

/**
 * Puts a node's attributes on its view: "width" and "height" ("match", "wrap" or dp; match and
 * wrap by default) and a TextView's "text".
 */
public class ViewHelper {

    /**
     * Must be a Paser.Node, because attr casts it.
     */
    protected IView baseView;
    protected View view;

    public ViewHelper(IView baseView, View view) {
        this.baseView = baseView;
        this.view = view;
    }

    public void setViewProperties() {
        // Width defaults to MATCH_PARENT and height to WRAP_CONTENT when absent or empty.
        view.setLayoutParams(new ViewGroup.LayoutParams(size(attr("width"), ViewGroup.LayoutParams.MATCH_PARENT),
                size(attr("height"), ViewGroup.LayoutParams.WRAP_CONTENT)));
        String text = attr("text");
        if (text != null && view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    /**
     * With a "ratio" of width to height (e.g. "16:9"), the height follows the width laid out.
     */
    protected void setAutoFitHeight() {
        String ratio = attr("ratio");
        if (TextUtils.isEmpty(ratio)) {
            return;
        }
        final float factor;
        try {
            String[] parts = ratio.split(":");
            // "16:9" gives 9 / 16 = 0.5625. A missing colon throws ArrayIndexOutOfBoundsException
            // and a non-number throws NumberFormatException; both are caught, reported and
            // ignored.
            factor = Float.parseFloat(parts[1]) / Float.parseFloat(parts[0]);
        } catch (RuntimeException e) {
            reportExcpetion(e);
            return;
        }
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // With a laid-out width of 720 px and a factor of 0.5625, the height is 405 px.
                int height = (int) ((right - left) * factor);
                // Updating only on a change stops the layout from looping once the height matches;
                // requestLayout is posted so it runs after the current layout pass.
                if (v.getLayoutParams().height != height) {
                    v.getLayoutParams().height = height;
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            v.requestLayout();
                        }
                    });
                }
            }
        });
    }

    protected void reportExcpetion(Exception e) {
        ExceptionReport.report(getClass(), e);
    }

    protected String attr(String name) {
        return ((Paser.Node) baseView).attr(name);
    }

    private int size(String value, int def) {
        if (TextUtils.isEmpty(value)) {
            return def;
        }
        if ("match".equals(value)) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if ("wrap".equals(value)) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // A value that is not match, wrap or a number throws NumberFormatException out of
        // setViewProperties, uncaught.
        return ICliUtils.PixelUtils.dp2px(view.getContext(), Float.parseFloat(value));
    }
}

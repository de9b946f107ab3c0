package com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils;

import android.text.TextUtils;
import android.view.View;

import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.IView;

/**
 * Finds template nodes by their ids.
 */
public class IdPaser {

    /** The nearest ancestor (not the node itself) with id "rootview", or null. */
    public static IView getRootIView(IView iView) {
        for (IView parent = iView.getParent(); parent != null; parent = parent.getParent()) {
            if (TextUtils.equals(parent.getId(), "rootview")) {
                return parent;
            }
        }
        return null;
    }

    /** The view of the first descendant (depth first, in order) with the id, or null. */
    public static View getViewByIdDesc(String id, IView iView) {
        for (Object o : iView.getChild()) {
            IView child = (IView) o;
            if (TextUtils.equals(child.getId(), id)) {
                return child.getView();
            }
            View view = getViewByIdDesc(id, child);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}

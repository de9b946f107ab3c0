/*
 * Turns a JSON template into an Android view tree by recursing depth first through build. Each
 * node becomes a Node wrapping its JSON object, gets a view chosen by its "type", has its
 * attributes applied by a ViewHelper or subclass, has its click bound from the listener map, and
 * then has its children built and added in array order. The instance keeps state across every
 * json2view call: the first view seen for each id and the first DownloadBar2, which getViewById
 * and getDownloadBar return afterwards. Nodes link to their parent and known children, so helpers
 * can walk the tree.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.helper.InflateViewHelper;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.helper.LinearLayoutHelper;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.helper.PlayerDeck2Helper;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.helper.ViewHelper;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils.ExceptionReport;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils.ReportHelper;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.IInflateView;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.IPlayerDeck2;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.IView;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview.CountdownView;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview.DownloadBar2;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview.InflateView;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview.PlayerDeck2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds views from a JSON template: one object per view, {"type": LinearLayout | TextView |
 * PlayerDeck2 | InflateView | CountdownView | DownloadBar2, "id", "children": [...], and the
 * type's attributes, all as strings}. A "click" names a listener of the map given; a node of an
 * unknown type (with its children) or an unknown click name is reported and left out.
 */
public class Paser {

    private final Context context;
    private final AdsObject adsObject;
    /**
     * Looked up by each node's "click" name; it must be non-null once any node has a click.
     */
    private final Map<String, View.OnClickListener> listeners;
    /**
     * First view per id across all json2view calls on this instance; a later node with the same id
     * is not recorded.
     */
    private final Map<String, View> ids = new HashMap<String, View>();
    private DownloadBar2 downloadBar;

    public Paser(Context context, AdsObject adsObject, Map<String, View.OnClickListener> listeners) {
        this.context = context;
        this.adsObject = adsObject;
        this.listeners = listeners;
    }

    /**
     * The template's views; an empty View when its root is of an unknown type. Throws
     * IllegalArgumentException for text that is not a JSON object.
     */
    public View json2view(String json) {
        try {
            View view = build(new JSONObject(json), null);
            return view != null ? view : new View(context);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The first view built with this id, or null. */
    public View getViewById(String id) {
        return ids.get(id);
    }

    /** The first DownloadBar2 built, or null. */
    public DownloadBar2 getDownloadBar() {
        return downloadBar;
    }

    /**
     * Returns null when the type is unknown, and then neither this node nor its subtree joins the
     * tree; parent is null for the root.
     */
    private View build(JSONObject desc, Node parent) throws JSONException {
        Node node = new Node(desc, parent);
        // optString gives "" for a missing type, so such a node takes the unknown-type branch.
        String type = desc.optString("type");
        ViewHelper helper;
        if ("LinearLayout".equals(type)) {
            node.view = new LinearLayout(context);
            helper = new LinearLayoutHelper(node, node.view);
        } else if ("TextView".equals(type)) {
            node.view = new TextView(context);
            helper = new ViewHelper(node, node.view);
        } else if ("PlayerDeck2".equals(type)) {
            node.view = new PlayerDeck2(context);
            helper = new PlayerDeck2Helper(node, node.view);
        } else if ("InflateView".equals(type)) {
            node.view = new InflateView(context);
            helper = new InflateViewHelper(node, node.view);
        } else if ("CountdownView".equals(type)) {
            // optInt gives 0 when "seconds" is absent or not numeric.
            node.view = new CountdownView(context, desc.optInt("seconds"));
            helper = new ViewHelper(node, node.view);
        } else if ("DownloadBar2".equals(type)) {
            node.view = new DownloadBar2(context, adsObject);
            // Only the first bar is kept, even across separate json2view calls.
            if (downloadBar == null) {
                downloadBar = (DownloadBar2) node.view;
            }
            helper = new ViewHelper(node, node.view);
        } else {
            ExceptionReport.report(Paser.class, new IllegalArgumentException("unknown view type " + type));
            return null;
        }
        // The node joins its parent before its properties are set, so a helper can walk up from
        // it. At that point its own descendants and any later siblings are not built yet.
        if (parent != null) {
            parent.children.add(node);
        }
        // isEmpty covers both an absent id (null) and an empty one.
        if (!TextUtils.isEmpty(node.getId()) && !ids.containsKey(node.getId())) {
            ids.put(node.getId(), node.view);
        }
        helper.setViewProperties();
        // Runs after the helper, so the listener set here replaces any click listener the helper
        // put on the view.
        bindClick(node);

        // optJSONArray is null when "children" is absent or not an array; the loop condition
        // checks for null before reading the length.
        JSONArray children = desc.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            // getJSONObject throws JSONException for an element that is not an object, which
            // json2view turns into IllegalArgumentException. The recursion depth equals the
            // template's depth.
            View child = build(children.getJSONObject(i), node);
            // A null result is an unknown type, already reported, and leaves no gap among the
            // siblings that are added.
            if (child != null) {
                ((ViewGroup) node.view).addView(child);
            }
        }
        return node.view;
    }

    /** A click sends the node's "report" events, then calls the listener its "click" names. */
    private void bindClick(final Node node) {
        String name = node.attr("click");
        // A node without "click" keeps its view's default click behaviour.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        final View.OnClickListener listener = listeners.get(name);
        if (listener == null) {
            ExceptionReport.report(Paser.class, new IllegalArgumentException("unknown click " + name));
            return;
        }
        node.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report goes out before the listener runs, so it is sent even if the listener
                // throws.
                ReportHelper.reportEventArray(v.getContext(), node);
                listener.onClick(v);
            }
        });
    }

    /** One node of the template; its attributes are read as they are needed. */
    public class Node implements IInflateView, IPlayerDeck2 {
        private final JSONObject desc;
        private final Node parent;
        /**
         * Holds only children whose type was known, in template order.
         */
        private final List<IView> children = new ArrayList<IView>();
        /**
         * Set by build before the helper is created, so a helper always sees a view.
         */
        private View view;

        Node(JSONObject desc, Node parent) {
            this.desc = desc;
            this.parent = parent;
        }

        /** The attribute's text, or null when absent. */
        public String attr(String name) {
            // has() separates absent (null) from present; optString turns non-string values into
            // their text, e.g. 16 becomes "16".
            return desc.has(name) ? desc.optString(name) : null;
        }

        public AdsObject getAdsObject() {
            return adsObject;
        }

        public String getReport() {
            return attr("report");
        }

        public IView getParent() {
            return parent;
        }

        public String getId() {
            return attr("id");
        }

        public View getView() {
            return view;
        }

        public List getChild() {
            return children;
        }

        public String getInflateManager() {
            return attr("inflateManager");
        }

        public String getPopupwindowType() {
            return attr("popupwindowType");
        }

        public String getShowProgress() {
            return attr("showProgress");
        }

        public String getPreviewStyle() {
            return attr("previewStyle");
        }

        public String getShowDownload() {
            return attr("showDownload");
        }

        public String getAutoPlay() {
            return attr("autoPlay");
        }

        public String getEndviewStyle() {
            return attr("endviewStyle");
        }

        public String getEndType() {
            return attr("endType");
        }
    }
}

package com.elvenor.advlib.__remote__.ui.banner.json2view.cache;

import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils.ExceptionReport;

import java.io.IOException;
import java.io.InputStream;

/**
 * The json2view templates, shipped with the SDK beside this class as &lt;name&gt;_&lt;type&gt;.json.
 * The type is the template's kind (the incite panel's flow pages 2, result pages 0) or its variant
 * (the "endview" 1 to 3).
 */
public class JsonCache {

    /** The template's JSON, or null when there is none. */
    public static String hasLocalJson(String name, int type) {
        InputStream in = JsonCache.class.getResourceAsStream(name + "_" + type + ".json");
        if (in == null) {
            return null;
        }
        try {
            return NetUtils.readText(in);
        } catch (IOException e) {
            ExceptionReport.report(JsonCache.class, e);
            return null;
        }
    }

    /** The template's JSON, or defJson when there is none. */
    public static String hasLocalJson(String name, int type, String defJson) {
        String json = hasLocalJson(name, type);
        return json != null ? json : defJson;
    }
}

package com.elvenor.advlib.__remote__.core.config.stylemap;

import com.elvenor.advlib.__remote__.core.coreutils.JSONBeanFrm;

/**
 * The "chrome_config" part of the remote config: which trace script the landing page injects.
 */
public class ChromeConfigBean extends JSONBeanFrm {

    /** "low,high" rollout buckets of the new script. */
    @JBeanAttr(fieldname = "chrome_trace_js_switch")
    public String chromeTraceJsSwitch = "";

    @JBeanAttr(fieldname = "chrome_trace_js_new")
    public String chromeTraceJsNew = "";

    @JBeanAttr(fieldname = "chrome_trace_js_old")
    public String chromeTraceJsOld = "";

    public ChromeConfigBean() {
    }
}

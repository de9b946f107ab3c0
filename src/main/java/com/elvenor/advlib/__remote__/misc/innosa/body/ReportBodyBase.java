/*
 * Holds the common fields of a JSON error report: the reporting class's simple name, a source URL,
 * an error message, an SDK version string and optional extra string pairs. The event name is kept
 * in a private field and read through getEventName. Every constructor goes through init. The
 * Throwable forms report only the throwable's message text.
 */
package com.elvenor.advlib.__remote__.misc.innosa.body;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.coreutils.JSONBeanFrm;

import java.util.Map;

public class ReportBodyBase extends JSONBeanFrm {
    private String eventName = "";
    public String event_src = "";
    public String src_url = "";
    public String error_orig_msg = "";
    public String nsdk_ver = "1.849-spe2";
    public Map<String, String> opt = EMPTYMAP;

    public ReportBodyBase(
            String event_name, Class<?> reportFrom, String src_url, String msg) {
        init(event_name, reportFrom, src_url, msg, EMPTYMAP);
    }

    public ReportBodyBase(
            String event_name, Class<?> reportFrom, String src_url, String msg, Map<String, String> opt) {
        init(event_name, reportFrom, src_url, msg, opt);
    }

    public ReportBodyBase(
            String event_name, Class<?> reportFrom, String src_url, Throwable msg) {
        // String.valueOf turns a null message into "null"; a null Throwable throws
        // NullPointerException here instead.
        init(event_name, reportFrom, src_url, String.valueOf(msg.getMessage()), EMPTYMAP);
    }

    public ReportBodyBase(
            String event_name, Class<?> reportFrom, String src_url, Throwable msg, Map<String, String> opt) {
        init(event_name, reportFrom, src_url, String.valueOf(msg.getMessage()), opt);
    }

    private void init(String event_name, Class<?> reportFrom, String src_url, String msg, Map<String, String> opt) {
        this.eventName = event_name;
        this.event_src = reportFrom.getSimpleName();
        this.src_url = src_url;
        // msg is already a String, so this only maps a null message to the text "null".
        this.error_orig_msg = String.valueOf(msg);
        // A null or empty opt keeps the EMPTYMAP default; otherwise opt is rebuilt through a
        // MapFactory from the given entries.
        if(!ICliUtils.ContainerUtils.isEmptyMap(opt)) {
            this.opt = new ICliUtils.MapFactory<String, String>().append(opt).getMap();
        }
    }

    public String getEventName() {
        return this.eventName;
    }
}

package com.elvenor.advlib.__remote__.core.coreutils.netutils;

import java.util.Map;

/**
 * One request for NetUtils.AsyncRequest. An empty postData with no method means GET.
 */
public class HttpJobMsg {
    public String url;
    public String method;
    public Map<String, String> header;
    public String postData;
    public HttpCallbackListener callbackListener;
}

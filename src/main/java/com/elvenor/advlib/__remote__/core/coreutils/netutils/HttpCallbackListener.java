package com.elvenor.advlib.__remote__.core.coreutils.netutils;

public interface HttpCallbackListener {

    /**
     * Called on the worker before the request; true skips it.
     */
    boolean onPreRequest(HttpJobMsg job);

    /**
     * resultcode is 1 for a 2xx answer, 0 otherwise; body is the answer's text or "".
     */
    void onResult(HttpJobMsg job, int resultcode, String body);
}

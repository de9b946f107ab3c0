package com.elvenor.advlib.__remote__.ui.incite;

/**
 * The answer of the coin server. code 1: done, 2: a repeat (already done), 5: the daily limit is
 * reached; anything else failed.
 */
public class ResponseBody {
    public int code;

    public int getCode() {
        return code;
    }
}

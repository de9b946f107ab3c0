package com.elvenor.advlib.__remote__.core.magicpto;

import android.net.Uri;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;

/**
 * Answers the SDK's internal URLs, http://qukansdk_internal/&lt;path&gt;, with its own page
 * assets/www/&lt;path&gt;; an empty page when there is none.
 */
public class ProtoProcessor {
    private final String mResult;

    private ProtoProcessor(String result) {
        mResult = result;
    }

    public static ProtoProcessor doHandle(String url) {
        try {
            return new ProtoProcessor(NetUtils.readText(
                    ICliUtils.ContextUtil.getAppContext().getAssets().open("www" + Uri.parse(url).getPath())));
        } catch (Exception e) {
            return new ProtoProcessor("");
        }
    }

    /** The page's HTML, never null. */
    public String getProcessingResult() {
        return mResult;
    }
}

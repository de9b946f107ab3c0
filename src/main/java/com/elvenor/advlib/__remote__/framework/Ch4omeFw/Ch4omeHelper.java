package com.elvenor.advlib.__remote__.framework.Ch4omeFw;

import com.elvenor.advlib.__remote__.framework.Ch4omeFw.view.IWebviewProxy;

public class Ch4omeHelper {
    private static final String APPEND_SCRIPT = "(function(src){var script=document.createElement(\"script\");"
            + "script.type=\"text/javascript\";script.src=src;"
            + "(document.head||document.getElementsByTagName(\"head\")[0]).appendChild(script);})(\"%s\");";

    /** Adds &lt;script src=src&gt; to the page the view shows; src may be protocol-relative. */
    public static void injectJSSDK(IWebviewProxy proxy, String src) {
        proxy.loadJs(String.format(APPEND_SCRIPT, src));
    }
}

/*
 * A process-wide registry of JS bridge objects by name; the concurrent map lets registering and
 * attaching to views happen on different threads.
 */
package com.elvenor.advlib.__remote__.framework.Ch4omeFw;

import com.elvenor.advlib.__remote__.framework.Ch4omeFw.view.IWebviewProxy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JS interfaces the host app registers by name; every new landing-page view gets them.
 */
public class JSBridgeRegister {
    private static final Map<String, Object> sInterfaces = new ConcurrentHashMap<String, Object>();

    /**
     * A repeated name replaces the earlier object, and views already set up keep whatever they
     * got.
     */
    public static void register(String name, Object jsInterface) {
        sInterfaces.put(name, jsInterface);
    }

    public static void addAppJavascriptInterfaces(IWebviewProxy proxy) {
        for (Map.Entry<String, Object> entry : sInterfaces.entrySet()) {
            proxy.addJsInterface(entry.getValue(), entry.getKey());
        }
    }
}

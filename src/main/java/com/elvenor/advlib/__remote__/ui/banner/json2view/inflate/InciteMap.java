package com.elvenor.advlib.__remote__.ui.banner.json2view.inflate;

import java.util.HashMap;
import java.util.Map;

/**
 * The add-coin result of each incite ad (by search id), for the lifetime of the process: a panel
 * built again for the same ad shows the result at once. Used on the main thread.
 */
public class InciteMap {

    private static final Map<String, AddCoinMessage> callbacks = new HashMap<String, AddCoinMessage>();

    public static AddCoinMessage getCallback(String searchId) {
        return callbacks.get(searchId);
    }

    public static void addCallback(String searchId, AddCoinMessage message) {
        callbacks.put(searchId, message);
    }

    /** Told the outcome of adding the coins; it keeps it (1 added, 0 not). */
    public static class AddCoinMessage {
        private Integer success;

        public void callback(boolean isSuccess) {
            success = isSuccess ? 1 : 0;
        }

        /** null until the outcome is known. */
        public Integer getSuccess() {
            return success;
        }
    }
}

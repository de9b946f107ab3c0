/*
 * Persists small values for the SDK in the private preferences file "cpc_unibundle", reached
 * through the application context that LibInit.init sets, so every call needs init to have run.
 * Strings and longs are stored directly. putObject Java-serializes a value and Base64-encodes it
 * into a string, which getObject decodes and deserializes under the same key. Writes go through
 * apply(), while getters swallow failures and fall back to their default.
 */
package com.elvenor.advlib.__remote__.core.clicache.universe;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.elvenor.advlib.__remote__.core.ICliUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * A key-value store that survives restarts, kept in the app's SharedPreferences. Objects are
 * stored serialized; getters give the default (or null) for a missing or unreadable value.
 */
public class UniBundle {

    private static SharedPreferences prefs() {
        return ICliUtils.ContextUtil.getAppContext().getSharedPreferences("cpc_unibundle", Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        // apply() updates memory at once and writes the file in the background, so a read right
        // after still sees the new value.
        prefs().edit().putString(key, value).apply();
    }

    public static String getString(String key, String def) {
        try {
            return prefs().getString(key, def);
        } catch (Exception e) {
            return def;
        }
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static long getLong(String key) {
        try {
            // A missing key gives 0, so LibInit's "sp_time_app_add" reads 0 until a package has
            // been installed.
            return prefs().getLong(key, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * value must be Serializable; otherwise writeObject throws NotSerializableException, an
     * IOException, and nothing is stored.
     */
    public static void putObject(String key, Object value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Object getObject(String key) {
        try {
            String text = getString(key, null);
            if (text == null) {
                return null;
            }
            // Decoding must use NO_WRAP, matching the encode step; a bad string or an unknown
            // class lands in the catch and yields null.
            ObjectInputStream in = new BundleObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resolves classes with the SDK's own class loader, which may not be the app's.
     */
    private static class BundleObjectInputStream extends ObjectInputStream {
        BundleObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                // Passing false looks the class up without running its static initializer.
                return Class.forName(desc.getName(), false, UniBundle.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                return super.resolveClass(desc);
            }
        }
    }
}

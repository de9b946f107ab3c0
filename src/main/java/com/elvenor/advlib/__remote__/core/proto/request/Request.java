package com.elvenor.advlib.__remote__.core.proto.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvenor.advlib.__remote__.core.coreutils.CoreConstant;

/**
 * The device's part of an ad request.
 */
public class Request {

    /**
     * The active network; building one refreshes CoreConstant.NETWORKTYPE (-1 when there is none).
     * Never throws.
     */
    public static class Network {
        public Network(Context context) {
            try {
                NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                CoreConstant.NETWORKTYPE = info == null ? -1 : info.getType();
            } catch (Exception e) {
            }
        }
    }
}

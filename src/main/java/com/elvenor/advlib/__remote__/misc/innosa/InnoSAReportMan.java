/*
 * Builds one signed JSON report of events and posts it asynchronously, all from the constructor.
 * The events are wrapped in an InnoSAReportBody and marshalled to a JSON string.
 * buildAuthorizationString then signs that string with HMAC-SHA1 over a canonical request text.
 * The result goes to NetUtils as a POST, with this object as the callback. Each event carries its
 * parameters as a JSON string, either marshalled from a bean or built from a string map plus a
 * fixed "v" entry.
 */
package com.elvenor.advlib.__remote__.misc.innosa;

import android.text.TextUtils;
import android.util.Base64;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.coreutils.CoreConstant;
import com.elvenor.advlib.__remote__.core.coreutils.JSONBeanFrm;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.HttpCallbackListener;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.HttpJobMsg;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class InnoSAReportMan implements HttpCallbackListener {

    /**
     * Top-level payload. id is CoreConstant.DEVIMEI unless that is empty, in which case it is the
     * string form of DEVANDROIDID; it is evaluated each time a body is constructed.
     */
    class InnoSAReportBody extends JSONBeanFrm {
        public String id = TextUtils.isEmpty(CoreConstant.DEVIMEI)? String.valueOf(CoreConstant.DEVANDROIDID):CoreConstant.DEVIMEI;
        public String app_id = "cpc_cdn";
        public List<InnoSAEvents> events = EMPTYLIST;

        public InnoSAReportBody(List<InnoSAEvents> events) {
            this.events = events;
        }

        /**
         * Arrays.asList gives a fixed-size list backed by the varargs array, so events cannot be
         * added to this list later.
         */
        public InnoSAReportBody(InnoSAEvents... events) {
            this.events = Arrays.asList(events);
        }
    }

    /**
     * One event. event_param holds already-serialised JSON text, so each event's parameters are
     * nested in the report as a string, not as an object.
     */
    public static class InnoSAEvents extends JSONBeanFrm {
        public String event_type = "";
        public String event_param = "";

        public InnoSAEvents(String event_type, JSONBeanFrm event_json_bean) {
            this.event_type = event_type;
            this.event_param = event_json_bean.marshal().toString();
        }

        public InnoSAEvents(String event_type, Map<String, String> event_param_map) {
            this.event_type = event_type;
            // Serialises the caller's entries, plus a fixed "v" entry, into one JSON object
            // string.
            this.event_param = new JSONObject(new ICliUtils.MapFactory<String, String>().append(event_param_map).append("v", "1.849-spe2").getMap()).toString();
        }
    }

    public static final String IMGLOADER_FAILED = "IMGLOADER_FAILED";
    public static final String WEBVIEW_FAILED = "WEBVIEW_FAILED";

    private static final String contentType = "application/json";
    private static final String accessKey = "YOUR_ACCESS_KEY";
    private static final String secretKey = "YOUR_SECRET_KEY";


    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
    private static final String url = "https://report.example/report";


    /**
     * The same reportBody string is both signed and sent as postData, so it must not change
     * between the two. The constructor returns before the POST completes.
     */
    public InnoSAReportMan(InnoSAEvents... events) {
        String reportBody = new InnoSAReportBody(events).marshal().toString();
        HttpJobMsg msg = new HttpJobMsg();
        msg.url = url;
        msg.method = "POST";
        // bodies larger than 1 MiB are signed without their payload
        msg.header = (new ICliUtils.MapFactory<String,String>()).append("Content-Type", contentType)
                .append("Authorization",
                        buildAuthorizationString(url,
                                reportBody.length() > 1048576? "":reportBody)
                ).getMap();
        msg.postData = reportBody;
        msg.callbackListener = this;
        NetUtils.AsyncRequest(msg);
    }

    /**
     * Signs with HMAC-SHA1, then swaps '/' and '+' for '_' and '-'. NO_WRAP keeps the 28 characters
     * of a 20-byte digest free of a newline, which a header value can't hold.
     */
    public static String calculateRFC2104HMAC(String secret, String cano)
            throws NoSuchAlgorithmException , InvalidKeyException {
        SecretKey signingKey = new SecretKeySpec(secret.getBytes(), HMAC_SHA1_ALGORITHM);
        Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
        mac.init(signingKey);
        return Base64.encodeToString(mac.doFinal(cano.getBytes()), Base64.NO_WRAP).replace('/', '_').replace('+','-');
    }

    /**
     * Builds the canonical text to sign. For a URL with host h and path /a/b, the text is "POST
     * /a/b", a newline, "Host: h", a newline, the Content-Type line, a blank line, and then the
     * body.
     */
    public String buildAuthorizationString(String url, String postData) {
        String result = "";
        try {
            StringBuilder cano = new StringBuilder();
            // Deletes everything up to and including the host, leaving the path and any query; a
            // URL with no path leaves an empty string here.
            cano.append("POST ").append(url.replaceAll("^.*:\\/\\/[^\\/]*", "")).append('\n');
            // Strips the scheme, then everything from the first slash on, leaving the host and any
            // port.
            cano.append("Host: ").append(url.replaceAll("^.*:\\/\\/", "").replaceAll("\\/.*$", "")).append('\n');
            cano.append("Content-Type: ").append(contentType).append('\n');
            cano.append('\n');
            // An empty postData, as passed for oversized bodies, signs only the request line and
            // headers; the blank separator line stays in either case.
            if (!TextUtils.isEmpty(postData))
                cano.append(postData);
            // On any failure, result stays an empty string and that is what the caller puts in the
            // Authorization header.
            String signature = calculateRFC2104HMAC(this.secretKey, cano.toString());
            // The header value is "mt", a space, the access key, a colon, and the URL-safe
            // signature.
            result = "mt " + this.accessKey + ":" + signature;

        } catch (Exception e) {
            e.printStackTrace();
            BugMan.AsyncReportException(this, e);
        }
        return result;
    }

    @Override
    public boolean onPreRequest(HttpJobMsg msg) {
        return false;
    }

    @Override
    public void onResult(HttpJobMsg msg, int rspcode, String rspBody) {

    }
}

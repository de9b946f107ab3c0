/*
 * Drives each report path of the SDK and checks what reaches StandInServer: ad trace reports,
 * block-time reports, caught exceptions, and a batched event post. Each test calls a reporting
 * entry point, then waits through answered() until the server has given the request a status, and
 * parses its query string or JSON body. lastTrace reads only the newest answered trace request, so
 * a test that sends two trace reports clears the server's log between them.
 */
package com.elvenor.advlib.__remote__.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.elvenor.advlib.__remote__.SdkTestBase;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.config.GlobalConfig;
import com.elvenor.advlib.__remote__.core.coreutils.BlockReportUtil;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.misc.innosa.InnoSAReportMan;
import com.elvenor.advlib.__remote__.misc.innosa.body.ReportBodyBase;
import com.elvenor.stubs.StandInServer;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ReportsTest extends SdkTestBase {

    private Uri lastTrace() throws Exception {
        List<StandInServer.Request> list = answered("rcv.adhost.example", "/trace");
        return Uri.parse("http://x/?" + list.get(list.size() - 1).query);
    }

    @Test
    public void adReportReachesTheReportHostWithTheAdsFields() throws Exception {
        AdsObject ad = new AdsObject();
        ad.unMarshal(new JSONObject("{adslot_id:'7946320',search_id:'s-1'}"));
        NetUtils.AsyncRcvReport(app, ad, new java.util.HashMap<>(Collections.singletonMap("t", "clkmagic")));
        Uri trace = lastTrace();
        assertEquals("clkmagic", trace.getQueryParameter("t"));
        assertEquals("7946320", trace.getQueryParameter("opt_adslotid"));
        assertEquals("s-1", trace.getQueryParameter("opt_searchid"));
        // opt_v is the SDK version string sent with the trace; the same value comes back as v in
        // the event parameters of the last test.
        assertEquals("1.849-spe2", trace.getQueryParameter("opt_v"));

        // Without clearing, lastTrace could still find the clkmagic request if the video report
        // had not yet been answered.
        server.clearRequests();
        NetUtils.AsyncRcvReport(app, ad, "video", Collections.singletonMap("op1", "REPORT_VIDEO_START_PLAY"));
        // With the three-argument form the type goes straight into t, and the map's op1 is carried
        // through as given.
        trace = lastTrace();
        assertEquals("video", trace.getQueryParameter("t"));
        assertEquals("REPORT_VIDEO_START_PLAY", trace.getQueryParameter("op1"));
    }

    @Test
    public void blockReportLogsAndReportsTheBlockedTime() throws Exception {
        // The start time lies 50 ms back, so the reported block time must be at least 50; the op1
        // put in the map is expected to be replaced by the block point's name, INIT_INSTANCE.
        BlockReportUtil.reportInfo(BlockReportUtil.INIT_INSTANCE, System.currentTimeMillis() - 50,
                Collections.singletonMap("op1", "overwritten"));
        Uri trace = lastTrace();
        assertEquals("nsdkdelay", trace.getQueryParameter("t"));
        assertEquals("BlockReport", trace.getQueryParameter("opt_src"));
        assertEquals("INIT_INSTANCE", trace.getQueryParameter("op1"));
        assertTrue(Long.parseLong(trace.getQueryParameter("opt_block_time")) >= 50);

        // This call is checked only through ShadowLog: the newest entry under the BlockReportUtil
        // tag must hold op1 as UPDATE_VIEW in JSON form.
        BlockReportUtil.randomReportInfo(BlockReportUtil.UPDATE_VIEW, System.currentTimeMillis());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BlockReportUtil");
        assertTrue(logs.get(logs.size() - 1).msg.contains("\"op1\":\"UPDATE_VIEW\""));
    }

    @Test
    public void caughtExceptionsReachTheReportHost() throws Exception {
        // The reporting class goes in opt_src under its full name, the exception's class name in
        // op1 and its message in op2.
        BugMan.AsyncReportException(GlobalConfig.class, new IllegalStateException("boom"));
        Uri trace = lastTrace();
        assertEquals("nsdkexception", trace.getQueryParameter("t"));
        assertEquals(GlobalConfig.class.getName(), trace.getQueryParameter("opt_src"));
        assertEquals("java.lang.IllegalStateException", trace.getQueryParameter("op1"));
        assertEquals("boom", trace.getQueryParameter("op2"));
    }

    @Test
    public void innoSAReportIsPostedSignedAndAccepted() throws Exception {
        // Two events are given in one constructor call; the test expects them in one POST whose
        // events array keeps their order.
        new InnoSAReportMan(new InnoSAReportMan.InnoSAEvents(InnoSAReportMan.WEBVIEW_FAILED,
                new ReportBodyBase(InnoSAReportMan.WEBVIEW_FAILED, GlobalConfig.class,
                        "https://cdn.adsdk.example/x.html", "REPORT_LANDPAGE_BADURL")),
                new InnoSAReportMan.InnoSAEvents(InnoSAReportMan.IMGLOADER_FAILED,
                        Collections.singletonMap("url", "https://img.adsdk.example/a.png")));
        StandInServer.Request post = answered("report.example", "/report").get(0);
        assertEquals(200, post.status); // the stand-in checked the HMAC signature
        JSONObject body = new JSONObject(post.body);
        assertEquals("cpc_cdn", body.getString("app_id"));
        JSONObject first = body.getJSONArray("events").getJSONObject(0);
        assertEquals("WEBVIEW_FAILED", first.getString("event_type"));
        // event_param is itself a JSON string inside each event, so it is parsed a second time.
        JSONObject param = new JSONObject(first.getString("event_param"));
        // event_src is the simple name of the class given to ReportBodyBase, where opt_src in the
        // exception report held the full name.
        assertEquals("GlobalConfig", param.getString("event_src"));
        assertEquals("REPORT_LANDPAGE_BADURL", param.getString("error_orig_msg"));
        // The second event was built from a plain map holding only url, yet its parameters still
        // gain the version field v.
        JSONObject second = new JSONObject(body.getJSONArray("events").getJSONObject(1).getString("event_param"));
        assertEquals("1.849-spe2", second.getString("v"));
    }
}

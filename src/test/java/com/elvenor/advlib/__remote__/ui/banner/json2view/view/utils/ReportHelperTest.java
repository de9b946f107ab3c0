/*
 * Checks that ReportHelper's video reports reach the /trace endpoint exactly once each, with
 * t=video and their extra fields. Every report is tied to this test through opt_searchid "rh",
 * which reports uses to filter out late reports from other tests.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvenor.advlib.__remote__.SdkTestBase;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.MPlayerViewTest;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.IView;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ReportHelperTest extends SdkTestBase {

    /** This test's reports with op1 (reports of the test before may still come in). */
    private List<Map<String, String>> reports(String op1) throws Exception {
        List<Map<String, String>> sent = MPlayerViewTest.sent(server, "/trace", op1);
        sent.removeIf(q -> !"rh".equals(q.get("opt_searchid")));
        return sent;
    }

    @Test
    public void videoEventReportsReachTheReportHost() throws Exception {
        AdsObject ad = MPlayerViewTest.ad("");
        ad.searchId = "rh";
        // The in_land_page stash flag is why the prepare report carries opt_pageType LandPage.
        ad.putStash("in_land_page", true);
        ReportHelper.reportVideoPrepareTime(app, ad, false);
        ReportHelper.reportVideoPrepareTime(app, ad, false); // measured once per start
        ReportHelper.reportVideoPopupWindowShow(app, ad);
        ReportHelper.reportCloseVideoPopupwindow(app, ad, 1500);
        // The proxy answers getAdsObject with the ad and every other method with "EV_A,EV_B";
        // reportEventArray then sends one report per comma-separated name.
        IView node = (IView) Proxy.newProxyInstance(IView.class.getClassLoader(), new Class<?>[]{IView.class},
                (proxy, method, args) -> method.getName().equals("getAdsObject") ? ad : "EV_A,EV_B");
        ReportHelper.reportEventArray(app, node);

        String[] events = {"REPORT_VIDEO_PREPARE_TIME", "REPORT_VIDEO_SHOW_POPUPWINDOW", "REPORT_VIDEO_CLOSE_POPUPWINDOW", "EV_A", "EV_B"};
        for (String event : events) {
            waitFor(() -> !reports(event).isEmpty());
        }
        // Settling after every event has arrived lets any late duplicate show up before the counts
        // are asserted as 1.
        settle();
        for (String event : events) {
            assertEquals(event, 1, reports(event).size());
            assertEquals("video", reports(event).get(0).get("t"));
        }
        Map<String, String> prepare = reports("REPORT_VIDEO_PREPARE_TIME").get(0);
        assertEquals("LandPage", prepare.get("opt_pageType"));
        assertEquals("1", prepare.get("opt_mpType"));
        assertTrue(Long.parseLong(prepare.get("opt_time")) >= 0);
        // The close time passed in, 1500, is reported unchanged.
        assertEquals("1500", reports("REPORT_VIDEO_CLOSE_POPUPWINDOW").get(0).get("opt_time"));
    }
}

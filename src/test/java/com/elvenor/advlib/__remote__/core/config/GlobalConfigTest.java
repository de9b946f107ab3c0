/*
 * Tests how GlobalConfig fetches its remote config, maps ad slots to default styles, places the
 * device in rollout buckets by its ids and falls back to a stored copy. Every test starts with an
 * empty IMEI, a fixed Android id, the config path served from the server's files and the stored
 * chrome config emptied. restart() then drops the singleton so that getInstance builds a new one,
 * which fetches anew. Tests switch the path's handler to a 500 response to make a fetch fail.
 */
package com.elvenor.advlib.__remote__.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvenor.advlib.__remote__.SdkTestBase;
import com.elvenor.advlib.__remote__.core.clicache.universe.UniBundle;
import com.elvenor.advlib.__remote__.core.coreutils.CoreConstant;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.stubs.StandInServer;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class GlobalConfigTest extends SdkTestBase {

    private static final String HOST = "cdn.adsdk.example";
    private static final String PATH = "/nsdk/res/config/globalconfig.json";

    @Before
    public void device() throws Exception {
        CoreConstant.DEVIMEI = "";
        CoreConstant.DEVANDROIDID = "e2e-device"; // bucket 59
        // A handler returning null lets the server answer from its files, undoing a 500 handler
        // that an earlier test left.
        server.handle(HOST, PATH, r -> null);
        settle(); // a fetch an earlier test started lands before this one begins, and its cache goes
        // Emptying the stored copy means that a failing fetch finds nothing cached unless the test
        // stores one first.
        UniBundle.putString("sp_chrome_config", "");
    }

    /** A fresh start of the SDK, as after a restart of the app. */
    private GlobalConfig restart() throws Exception {
        // Nulling the static field makes the next getInstance construct a new GlobalConfig, which
        // starts its own fetch.
        Field instance = GlobalConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return GlobalConfig.getInstance();
    }

    @Test
    public void fetchesAndAppliesTheRemoteConfig() throws Exception {
        GlobalConfig config = restart();
        // chromeConfig turns non-null once the fetched config has been applied, so it serves as
        // the signal that the fetch is done.
        waitFor(() -> config.chromeConfig != null);
        assertEquals(7, config.getDefaultStyle("7946320"));
        assertEquals(11, config.getDefaultStyle("7220135"));
        // The two-argument form also takes a material type: slot 7946320 gives 9 for type 3 and 7
        // for type 4, while 7220135 gives 0 for type 4.
        assertEquals(9, config.getDefaultStyle("7946320", 3));
        assertEquals(7, config.getDefaultStyle("7946320", 4));
        assertEquals(0, config.getDefaultStyle("7220135", 4));
        assertEquals(0, config.getDefaultStyle("none"));
        AdsObject ad = new AdsObject();
        ad.unMarshal(new JSONObject("{adslot_id:'7946320',native_material:{type:3}}"));
        // For an ad, the style follows its native material type, so type 3 gives 9 as above;
        // without material it is 0.
        assertEquals(9, config.getDefaultStyle(ad));
        ad.native_material = null;
        assertEquals(0, config.getDefaultStyle(ad));
        assertTrue(config.isWebOptReportSwitchNewVersion());
        assertFalse(config.isTaskCenterNewUINewVersion());
        assertEquals(Arrays.asList("cdn.adsdk.example", "cdn.adcdn.example", "cpc-static.example"),
                config.getInternalDomainNames());
        // bucket 59 lies in "50,60", so the new script
        assertEquals("//cdn.adcdn.example/trace/trace.js?auto=1&v=new", config.getChromeTraceJs());
    }

    @Test
    public void rolloutBucketsAreExclusiveAndEmptyValuesDiffer() throws Exception {
        GlobalConfig config = restart();
        // Both bounds are exclusive: with bucket 59, "58,60" applies but "59,60" and "50,59" do
        // not, and an empty or non-numeric range never applies.
        assertTrue(config.isApplyNewVersion("58,60"));
        assertFalse(config.isApplyNewVersion("59,60"));
        assertFalse(config.isApplyNewVersion("50,59"));
        assertFalse(config.isApplyNewVersion(""));
        assertFalse(config.isApplyNewVersion("half"));
        // isEnableConfig reads ranges the same way but counts an empty range as enabled, unlike
        // isApplyNewVersion.
        assertTrue(config.isEnableConfig("58,60"));
        assertFalse(config.isEnableConfig("59,60"));
        assertTrue(config.isEnableConfig(""));
        // Once an IMEI is set, the bucket is taken from it instead of the Android id, moving the
        // device to 752.
        CoreConstant.DEVIMEI = "0123456789abcdef"; // the IMEI wins: bucket 752
        assertFalse(config.isApplyNewVersion("58,60"));
        assertTrue(config.isApplyNewVersion("700,800"));
    }

    @Test
    public void traceScriptComesFromTheCacheWhenTheFetchFailsElseNull() throws Exception {
        server.handle(HOST, PATH, r -> StandInServer.Response.json(500, "{}"));
        // With the fetch failing and nothing stored, there is no trace script; answered then waits
        // for the failed request so that it cannot land during the next step.
        assertNull(restart().getChromeTraceJs());
        answered(HOST, PATH);

        server.handle(HOST, PATH, r -> null);
        GlobalConfig fetched = restart();
        waitFor(() -> fetched.chromeConfig != null);
        // Waits until the successful fetch has also stored the raw config in UniBundle under
        // sp_chrome_config.
        waitFor(() -> !"".equals(UniBundle.getString("sp_chrome_config", "")));

        server.handle(HOST, PATH, r -> StandInServer.Response.json(500, "{}"));
        CoreConstant.DEVANDROIDID = "0123456789abcdef"; // bucket 752: the old script
        // This instance's fetch fails again, so its script can come only from the stored copy;
        // bucket 752 lies outside "50,60", so the old script is picked.
        GlobalConfig cached = restart();
        assertEquals("//cdn.adcdn.example/trace/trace.js?auto=1", cached.getChromeTraceJs());
    }
}

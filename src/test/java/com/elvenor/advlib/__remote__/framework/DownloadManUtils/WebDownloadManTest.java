/*
 * Tests WebDownloadMan, the singleton that fetches a domain list from the cpc host and saves
 * whitelisted landing pages to files looked up by URL. restart clears the singleton field
 * reflectively, so getInstance builds a new one that fetches the list again. restartWithList then
 * polls the private list field until that fetch has filled it. Pages are preloaded directly with
 * doPreloadHtml or through a PlayerDeck built for an ad, and each test checks the saved file and
 * which requests reached the server.
 */
package com.elvenor.advlib.__remote__.framework.DownloadManUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvenor.advlib.__remote__.SdkTestBase;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.PlayerDeck;
import com.elvenor.stubs.StandInServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class WebDownloadManTest extends SdkTestBase {

    private static final String CPC = "cpc-static.example";
    private static final String LIST = "/static/cache/htmlCache.json";
    private static final String PAGE = "https://land.adsdk.example/index.html";

    @Before
    public void serveTheList() {
        // A handler that returns null makes the server answer the list path normally. A test can
        // replace it with a failing answer.
        server.handle(CPC, LIST, r -> null);
    }

    /** A fresh start of the SDK's preloader, which fetches the whitelist. */
    private WebDownloadMan restart() throws Exception {
        Field instance = WebDownloadMan.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return WebDownloadMan.getInstance();
    }

    private WebDownloadMan restartWithList() throws Exception {
        WebDownloadMan man = restart();
        Field list = WebDownloadMan.class.getDeclaredField("mDomainConfigList");
        list.setAccessible(true);
        // The list arrives asynchronously after getInstance, so preloads made before it is set
        // would be judged without it.
        waitFor(() -> list.get(man) != null);
        return man;
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void aPlayersAdPreloadsItsWhitelistedPageFoundUnderItsUrlForms() throws Exception {
        WebDownloadMan man = restartWithList();
        String url = PAGE + "?to=/p";
        AdsObject ad = new AdsObject();
        // Feature 332 is what permits the preload; the next test shows 316,333 is refused. The
        // duration gives the deck something to build from.
        ad.unMarshal(new JSONObject("{feature_id:'316,332',native_material:{duration:15}}"));
        ad.native_material.h5_url = url;
        new PlayerDeck(app, false, ad);
        // Building the deck starts the preload in the background, so the file is polled for.
        waitFor(() -> man.getDownloadedFile(url) != null);
        File file = man.getDownloadedFile(url);
        assertEquals("<!-- Stand-in landing page of an ad. --><html><body><h1>landing</h1></body></html>\n", text(file));
        // The same saved file is found with a trailing slash and with the query's "/"
        // percent-encoded as %2F.
        assertEquals(file, man.getDownloadedFile(url + "/"));
        assertEquals(file, man.getDownloadedFile(PAGE + "?to=%2Fp"));
        // The page is requested with Accept-Encoding none, so the saved bytes are the page text
        // and not a compressed body.
        assertEquals("none", server.requests("land.adsdk.example", "/index.html").get(0).header("Accept-Encoding"));
        assertNull(man.getDownloadedFile(PAGE + "?off=50%")); // a "%" that starts no escape is no saved page
        // Building a deck for that URL must not throw, even though no page is saved for it.
        ad.native_material.h5_url = PAGE + "?off=50%"; // and the deck builds for it
        new PlayerDeck(app, false, ad);
    }

    @Test
    public void savesNothingOffTheListWithoutFeature332OrForAnInvalidUrl() throws Exception {
        WebDownloadMan man = restartWithList();
        String[][] refused = {
                {"https://cdn.example/a.html", "332"},           // host not listed
                {"https://video.adsdk.example/a.html", "332"},   // listed with cache 0
                {PAGE, "316,333"},                               // no feature 332
                {"land.adsdk.example/index.html", "332"},        // not a URL
        };
        for (String[] call : refused) {
            man.doPreloadHtml(call[0], call[1]);
        }
        // The control URL proves preloading works in this run, so the nulls below come from
        // refusal, not from missing time.
        String control = "https://land.adsdk.example/";
        // Preloads run in the background. Waiting for the control's file gives the refused calls,
        // made earlier, time to have acted.
        man.doPreloadHtml(control, "332");
        waitFor(() -> man.getDownloadedFile(control) != null);
        for (String[] call : refused) {
            assertNull(call[0], man.getDownloadedFile(call[0]));
        }
        assertEquals(1, server.requests("land.adsdk.example", "/").size());
        // No request to /index.html shows the call without feature 332 never fetched, although its
        // host is listed.
        assertEquals(0, server.requests("land.adsdk.example", "/index.html").size());
        assertTrue(server.requests("cdn.example", "/a.html").isEmpty());
        assertTrue(server.requests("video.adsdk.example", "/a.html").isEmpty());
    }

    @Test
    public void nonAsciiUrlsThatDifferOnlyAtTheEndGetTheirOwnFiles() throws Exception {
        // Android sends such URLs percent-encoded, so they are two pages.
        WebDownloadMan man = WebDownloadMan.getInstance();
        // generateDownloadFile only names the file. It fetches nothing, so no list or server is
        // needed here.
        File first = man.generateDownloadFile(PAGE + "?t=红包1");
        File second = man.generateDownloadFile(PAGE + "?t=红包2");
        assertNotEquals(first, second);
    }

    @Test
    public void theListFallsBackToThePersistedCopyWhenTheFetchFails() throws Exception {
        // The first start fetches the list successfully, which leaves a persisted copy for the
        // failing start to fall back on.
        restartWithList();
        server.handle(CPC, LIST, r -> StandInServer.Response.json(500, "[]"));
        WebDownloadMan man = restartWithList();
        List<StandInServer.Request> fetches = server.requests(CPC, LIST);
        // The last list fetch got 500, yet the page below is still saved, so the whitelist came
        // from the persisted copy.
        assertEquals(500, fetches.get(fetches.size() - 1).status);
        man.doPreloadHtml(PAGE, "332");
        waitFor(() -> man.getDownloadedFile(PAGE) != null);
    }
}

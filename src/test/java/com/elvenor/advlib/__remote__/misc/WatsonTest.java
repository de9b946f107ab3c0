/*
 * Tests of the watson helpers. Diagnostic.getAll builds a text dump of device and SDK identifiers,
 * with an ad information section only when ad fields are passed in. getAllAndCopyToClipBoard puts
 * that dump on the clipboard, gzipped and Base64 encoded. TroubleMaker raises a
 * NullPointerException naming the first null argument, and filters maps down to plain values.
 */
package com.elvenor.advlib.__remote__.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ClipboardManager;
import android.content.Context;
import android.util.Base64;

import com.elvenor.advlib.__remote__.SdkTestBase;
import com.elvenor.advlib.__remote__.core.coreutils.CoreConstant;
import com.elvenor.advlib.__remote__.misc.watson.Diagnostic;
import com.elvenor.advlib.__remote__.misc.watson.TroubleMaker;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

public class WatsonTest extends SdkTestBase {

    @Test
    public void diagnosticDumpsEverySectionAndCopiesItGzipped() throws Exception {
        Diagnostic diagnostic = Diagnostic.getInstance(app);
        String all = diagnostic.getAll(Collections.singletonMap("searchid", "s-1"));
        assertTrue(all.contains("ANDROIDID: " + CoreConstant.DEVANDROIDID + "\n"));
        assertTrue(all.contains("LIFETIME_ID: " + CoreConstant.LIFETIME_ID + "\n"));
        assertTrue(all.contains("CORE_VER: 1.849-spe2\nBS_VER: 1\n"));
        assertTrue(all.contains("PKGNAME: " + app.getPackageName() + "\n"));
        // The passed field searchid appears as SEARCHID in a section that closes the dump; the
        // no-argument getAll has no such section.
        assertTrue(all.endsWith("==== BEGIN AD INFORMATION ====\nSEARCHID: s-1\n\n==== END AD INFORMATION ===="));
        assertFalse(diagnostic.getAll().contains("AD INFORMATION"));

        assertTrue(diagnostic.getAllAndCopyToClipBoard());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copy is undone in reverse order: Base64 decode, gunzip, then read as UTF-8 into one
        // string, since the \A delimiter matches only at the start; the result must equal a fresh
        // dump.
        byte[] gzip = Base64.decode(copied, Base64.DEFAULT);
        String text = new Scanner(new GZIPInputStream(new ByteArrayInputStream(gzip)), "UTF-8").useDelimiter("\\A").next();
        assertEquals(diagnostic.getAll(), text);
    }

    /**
     * Adds a frame between the test and raiseNullArg; the thrown exception's stack trace is
     * expected to start at the test method, the caller of this one.
     */
    private void caller(Object a, Object b) {
        TroubleMaker.raiseNullArg(a, b, null);
    }

    @Test
    public void troubleMakerNamesTheFirstNullArgumentFromTheCallersCaller() {
        // With no null argument, raiseNullArg returns without throwing.
        TroubleMaker.raiseNullArg("a", 1);
        try {
            caller("a", null);
            fail();
        } catch (NullPointerException e) {
            // Arguments count from 1; b is the second and the first null, so the trailing null is
            // not the one named.
            assertEquals("Argument 2 is null so we kick up this trouble!", e.getMessage());
            assertEquals("troubleMakerNamesTheFirstNullArgumentFromTheCallersCaller", e.getStackTrace()[0].getMethodName());
        }
    }

    @Test
    public void mapSerializableKeepsOnlyPlainValues() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("b", true);
        map.put("n", 2);
        map.put("s", "x");
        map.put("m", Collections.emptyMap());
        map.put("o", new Object());
        map.put("z", null);
        Map<String, Object> kept = TroubleMaker.mapSerializable(map);
        // true, 2, "x" and the empty map are kept, while the plain Object and the null value are
        // dropped, leaving 4 of the 6 entries.
        assertEquals(4, kept.size());
        assertFalse(kept.containsKey("o") || kept.containsKey("z"));
    }
}

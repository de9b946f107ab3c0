/*
 * Meant to be posted so it runs after layout: it renders the view at its current size in RGB_565,
 * compresses at JPEG quality 60, recycles the bitmap, then reports under the lpload tag with op1,
 * opt_feature and opt_capture added to the ids. Any exception on the way goes to BugMan instead of
 * the caller.
 */
package com.elvenor.advlib.__remote__.misc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Captures a landing page as shown (posted after its first good load, features 801-803): saves it
 * as a JPEG in the cache dir "aiclk_capture" and reports the capture with the page's ids.
 */
public class CaptureMan implements Runnable {
    private final View mView;
    private final String mFeature;
    private final Map<String, String> mIds;

    public CaptureMan(View view, String expFeature, Map<String, String> ids) {
        mView = view;
        mFeature = expFeature;
        mIds = ids;
    }

    @Override
    public void run() {
        // A view not yet laid out has zero size, and createBitmap would throw on it, so nothing is
        // captured.
        if (mView.getWidth() <= 0 || mView.getHeight() <= 0) {
            return;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.RGB_565);
            mView.draw(new Canvas(bitmap));
            File dir = new File(mView.getContext().getCacheDir(), "aiclk_capture");
            dir.mkdirs();
            // Naming by the current time in ms keeps captures apart unless two land in the same
            // millisecond.
            File file = new File(dir, System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
            out.close();
            bitmap.recycle();
            // A copy, so the caller's ids map is not changed by the added keys.
            Map<String, String> report = new HashMap<String, String>(mIds);
            report.put("op1", "REPORT_LANDPAGE_CAPTURE");
            report.put("opt_feature", mFeature);
            report.put("opt_capture", file.getName());
            NetUtils.AsyncRcvReport(mView.getContext(), "CaptureMan", "lpload", report);
        } catch (Exception e) {
            BugMan.AsyncReportException(this, e.getMessage(), e);
        }
    }
}

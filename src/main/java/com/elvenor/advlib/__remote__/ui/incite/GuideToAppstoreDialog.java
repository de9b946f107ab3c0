package com.elvenor.advlib.__remote__.ui.incite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

/**
 * Shown on leaving a landing page (feature 409, once a day): offers to get the ad's app from the
 * app store.
 */
public class GuideToAppstoreDialog extends AlertDialog {
    public GuideToAppstoreDialog(final Context context, final AdsObject ad) {
        super(context);
        setMessage("去应用商店下载「" + ad.getAppName() + "」？");
        setButton(BUTTON_POSITIVE, "去应用商店", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // FLAG_ACTIVITY_NEW_TASK allows a context that is not an activity; when no app
                    // handles the link, the exception goes to BugMan instead of crashing.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ad.getPackageName()))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    BugMan.AsyncReportException(this, e.getMessage(), e);
                }
            }
        });
        // A null listener still dismisses, since AlertDialog closes on any button.
        setButton(BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
    }
}

package com.elvenor.advlib.__remote__.ui.incite.video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.ui.elements.ExTextView;

/**
 * The parts the incite cards are built from: title, score line, description lines and the
 * download button.
 */
public class InciteVideoViewHelper {

    /** The id of the text inside every description line. */
    public static int desId = 60001;

    /**
     * The card's button, as child 0 of the returned layout and carrying the click listener (the
     * cards tag child 0): "立即下载" for app downloads, else "查看详情".
     */
    public static RelativeLayout getDownloadLayout(Context context, AdsObject adsObject) {
        RelativeLayout layout = new RelativeLayout(context);
        ExTextView button = new ExTextView(context);
        button.setText(adsObject.getInteractionType() == 2 ? "立即下载" : "查看详情");
        button.setTextColor(Color.WHITE);
        button.setTextSize(16);
        button.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#2E89FF"));
        bg.setCornerRadius(ICliUtils.PixelUtils.dp2px(context, 4));
        button.setBackground(bg);
        button.setOnClickListener(InciteVideoBtnClickListener.getListener(context, adsObject));
        layout.addView(button, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        return layout;
    }

    public static ExTextView getTitle(Context context, int id) {
        ExTextView title = new ExTextView(context);
        title.setId(id);
        title.setTextColor(Color.WHITE);
        title.setTextSize(16);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        return title;
    }

    /** The app's name for downloads, else the ad's title. */
    public static CharSequence getTitle(AdsObject adsObject) {
        return adsObject.getInteractionType() == 2 ? adsObject.getAppName() : adsObject.native_material.title;
    }

    /** Stars for the score (of 5) and the number of comments. */
    public static LinearLayout getScoreLine(Context context, float score, int commentNum) {
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        int full = Math.max(0, Math.min(5, Math.round(score)));
        line.addView(text(context, "★★★★★".substring(0, full) + "☆☆☆☆☆".substring(full), "#FFB400", 12, 1));
        TextView comments = text(context, commentNum + "人评论", "#C8CCCB", 12, 1);
        comments.setPadding(ICliUtils.PixelUtils.dp2px(context, 6), 0, 0, 0);
        line.addView(comments);
        return line;
    }

    public static LinearLayout getDesLine(Context context, String desc) {
        return desLine(context, desc, "#C8CCCB", 2);
    }

    /** One line, for the panel over a vertical video. */
    public static LinearLayout getVerticalDesLine(Context context, String desc) {
        return desLine(context, desc, "#C8CCCB", 1);
    }

    /** One grey line, for the white floating card. */
    public static LinearLayout getDesLineGray(Context context, String desc) {
        return desLine(context, desc, "#999999", 1);
    }

    private static LinearLayout desLine(Context context, String desc, String color, int maxLines) {
        LinearLayout line = new LinearLayout(context);
        TextView text = text(context, desc, color, 14, maxLines);
        text.setId(desId);
        line.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return line;
    }

    private static TextView text(Context context, String text, String color, int sp, int maxLines) {
        ExTextView view = new ExTextView(context);
        view.setText(text);
        view.setTextColor(Color.parseColor(color));
        view.setTextSize(sp);
        view.setMaxLines(maxLines);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }
}

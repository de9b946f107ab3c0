package com.elvenor.advlib.__remote__.core.proto.response;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.config.GlobalConfig;
import com.elvenor.advlib.__remote__.core.coreutils.JSONBeanFrm;
import com.elvenor.advlib.__remote__.core.coreutils.helper.ADBrowserHelper;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.proto.throwable.NoSuchMaterialException;
import com.elvenor.advlib.__remote__.ui.banner.json2view.Paser;
import com.elvenor.advlib.__remote__.ui.banner.json2view.cache.JsonCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * One ad as the ad server answers it, built with unMarshal from its JSON.
 */
public class AdsObject extends JSONBeanFrm {

    /**
     * What the ad shows: texts, images, video and tracking URLs.
     */
    public static class NativeMaterial extends JSONBeanFrm {
        /** 15: incentive video. */
        public int type;
        /** 2: the download asks first in a popup. */
        public int sub_category;
        /** 1: open a page, 2: download an app. */
        public int interaction_type;
        public int coin;
        /** Video length in seconds. */
        public int duration;
        public String site_id = "";
        public String title = "";
        public String desc = "";
        public String h5_url = "";
        public String url = "";
        public String app_name = "";
        public String app_package = "";
        public String app_logo = "";
        public String video_logo = "";
        public String logo_url = "";
        public float app_score;
        public int app_comment_num;
        /** Click tracking URLs. */
        public List<String> clk = EMPTYLIST;
        /** A link into the advertised app, tried before the landing page. */
        public String deeplink_url = "";
        /** Video progress tracking URLs by the second they fire at, e.g. {"0":[..],"15":[..]}. */
        public Map<String, List<String>> scale_urls = EMPTYMAP;
        /** Video exposure tracking URLs. */
        public List<String> expose_urls = EMPTYLIST;

        private final transient List<Bitmap> bmpReference = new ArrayList<Bitmap>();

        /**
         * Bitmaps the views of this ad hold, kept with the ad while it lives.
         */
        public List<Bitmap> getBmpReference() {
            return bmpReference;
        }
    }

    @JBeanAttr(fieldname = "adslot_id")
    public String adslotId = "";

    @JBeanAttr(fieldname = "search_id")
    public String searchId = "";

    /** Feature codes of the ad, e.g. "316,332". */
    public String feature_id = "";

    public NativeMaterial native_material;

    /** Values for the ad's flow, e.g. memberid, alter_rcv_tag, coin_type, reward_type, wx_name. */
    public Map<String, Object> stash = new HashMap<String, Object>();

    public NativeMaterial getNativeMaterial() throws NoSuchMaterialException {
        if (native_material == null) {
            throw new NoSuchMaterialException("ad " + searchId + " has no native material");
        }
        return native_material;
    }

    public String getExpFeature() {
        return String.valueOf(feature_id);
    }

    public String getAdslotId() {
        return String.valueOf(adslotId);
    }

    public String getSearchID() {
        return String.valueOf(searchId);
    }

    public synchronized Object getStash(String key) {
        return stash.get(key);
    }

    /**
     * The stashed value in def's type (numbers and strings are converted), or def when absent.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getStash(String key, T def) {
        Object value = stash.get(key);
        if (value == null || def == null) {
            return value == null ? def : (T) value;
        }
        try {
            return (T) fromJSON(value, def.getClass());
        } catch (Exception e) {
            return def;
        }
    }

    public synchronized void putStash(String key, Object value) {
        stash.put(key, value);
    }

    public int getInteractionType() {
        return native_material == null ? 0 : native_material.interaction_type;
    }

    public String getPackageName() {
        return native_material == null ? "" : String.valueOf(native_material.app_package);
    }

    public String getAppName() {
        return native_material == null ? "" : String.valueOf(native_material.app_name);
    }

    public String getLogoUrl() {
        return native_material == null ? "" : native_material.logo_url;
    }

    /** Sends the click tracking (the clk URLs), each from a worker. */
    public void onClickedReport() {
        if (native_material != null) {
            for (String url : native_material.clk) {
                NetUtils.AsyncRequest(url, "", null);
            }
        }
    }

    /** Opens the ad's deep link; false when it has none or nothing opens it. */
    public boolean handleDeeplink(Context context) {
        String deeplink = native_material == null ? "" : native_material.deeplink_url;
        if (TextUtils.isEmpty(deeplink)) {
            return false;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Shows url in ADBrowser for this ad; searchid may be null. */
    public void doJumpSurfing(Context context, String searchid, String url) {
        new ADBrowserHelper.Builder().jumpSurfing(context, this, searchid, url).jump();
    }

    /** This ad as JSON text for an Intent (bitmaps left out); fromBinderHappy reads it back. */
    public String toBinderHappy() {
        return marshal().toString();
    }

    public static AdsObject fromBinderHappy(String json) {
        AdsObject ad = new AdsObject();
        try {
            ad.unMarshal(new JSONObject(json));
        } catch (Exception e) {
            BugMan.AsyncReportException(AdsObject.class, e);
        }
        return ad;
    }

    /** The second the video has played to. */
    private transient long playTime;
    /** When the ad was built: the prepare-time report measures from it, once (then it is -1). */
    private transient long time = System.currentTimeMillis();
    private final transient Set<Integer> scaleReported = new HashSet<Integer>();
    private transient boolean videoExposed;
    /** The incentive video panel doInciteVideoClick opened. */
    private transient Dialog inciteDialog;

    public long getPlayTime() {
        return playTime;
    }

    public void setPlayTime(long playTime) {
        this.playTime = playTime;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /** Shown inside the landing or detail page: the host puts stash "in_land_page" true. */
    public boolean isInLandPage() {
        return getStash("in_land_page", false);
    }

    /**
     * The host app starts the video itself (play()): remote config enable_app_control_video, a
     * rollout range that is off when empty, so videos start by themselves until it is set.
     */
    public boolean isEnableAppControlVideo() {
        GlobalConfig config = GlobalConfig.getInstance();
        return config.isApplyNewVersion(config.enableAppControlVideo);
    }

    /**
     * Third-party players come from VideoManager's pool: remote config enable_videomanager, a
     * rollout range that is off when empty.
     */
    public boolean isEnableVideoManager() {
        GlobalConfig config = GlobalConfig.getInstance();
        return config.isApplyNewVersion(config.enableVideomanager);
    }

    /**
     * Opens the incentive video panel (type 15) in a full-screen dialog: the "incitevideo" template,
     * a deck over an InflateView whose InciteVideoInflateManager leads the panel's pages. context
     * must be an Activity's. A tap inside the open panel (its video, its end card) opens the ad.
     */
    public void doInciteVideoClick(Context context) {
        if (inciteDialog != null && inciteDialog.isShowing()) {
            if (!handleDeeplink(context)) {
                doJumpSurfing(context, null, native_material.h5_url);
            }
            return;
        }
        String json = JsonCache.hasLocalJson("incitevideo", 2);
        if (TextUtils.isEmpty(json)) {
            return;
        }
        inciteDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        inciteDialog.setContentView(new Paser(context, this, new HashMap<String, View.OnClickListener>()).json2view(json));
        inciteDialog.show();
    }

    /** The video reached sec: fires that second's progress tracking URLs, once per ad. */
    public void onScaleShowedReportURL(int sec) {
        List<String> urls = native_material == null ? null : native_material.scale_urls.get(String.valueOf(sec));
        synchronized (scaleReported) {
            if (urls == null || !scaleReported.add(sec)) {
                return;
            }
        }
        for (String url : urls) {
            NetUtils.AsyncRequest(url, "", null);
        }
    }

    /** The video plays in view: fires the exposure tracking URLs the first time it is shown. */
    public synchronized void onVideoExposeReport(View player, int playType) {
        if (videoExposed || native_material == null || player == null || !player.isShown()) {
            return;
        }
        videoExposed = true;
        for (String url : native_material.expose_urls) {
            NetUtils.AsyncRequest(url, "", null);
        }
    }
}

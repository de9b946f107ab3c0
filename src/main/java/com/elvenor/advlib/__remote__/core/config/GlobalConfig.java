/*
 * Holds SDK settings downloaded from a remote JSON file in a single lazily created instance. The
 * first getInstance call builds the object and starts an asynchronous refresh, so callers get it
 * back before any downloaded values arrive and must work with the field defaults until then. On a
 * successful download the JSON is unmarshalled into the annotated fields, and the chrome config
 * and domain list are also written to UniBundle; their getters read those cached copies when the
 * fields are null. The remaining methods look up ad style numbers from styleMap and decide
 * per-device feature switches by placing a hash of the device id inside a range given by a config
 * string.
 */
package com.elvenor.advlib.__remote__.core.config;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.clicache.universe.UniBundle;
import com.elvenor.advlib.__remote__.core.config.stylemap.ChromeConfigBean;
import com.elvenor.advlib.__remote__.core.coreutils.CoreConstant;
import com.elvenor.advlib.__remote__.core.coreutils.JSONBeanFrm;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.HttpCallbackListener;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.HttpJobMsg;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.core.proto.throwable.NoSuchMaterialException;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalConfig extends JSONBeanFrm {

    private static final String configURL = "https://cdn.adsdk.example/nsdk/res/config/globalconfig.json";

    /**
     * Volatile, so the double-checked lock in getInstance lets other threads see the instance only
     * after its constructor has finished.
     */
    private static volatile GlobalConfig instance = null;

    public static GlobalConfig getInstance() {
        if (instance == null) {
            synchronized (GlobalConfig.class) {
                if (instance == null) {
                    instance = new GlobalConfig();
                    // The instance is assigned before refresh is called because the refresh
                    // callback writes through the static field; the request is asynchronous, so
                    // the config is not yet loaded when getInstance returns.
                    instance.refresh();
                }
            }
        }
        return instance;
    }

    private GlobalConfig() {
    }

    /**
     * The outer key is an ad slot id; the inner key is a banner type as a decimal string, or
     * "default", and the value is the style number the getDefaultStyle overloads return.
     */
    @JBeanAttr(fieldname = "style_map")
    public Map<String, Map<String, Integer>> styleMap = EMPTYMAP;

    @JBeanAttr(fieldname = "chrome_config")
    public ChromeConfigBean chromeConfig;

    @JBeanAttr(fieldname = "task_center_config_map")
    public String taskCenterConfigMap = "";

    @JBeanAttr(fieldname = "task_center_ui_config")
    public String taskCenterUIConfig = "";

    @JBeanAttr(fieldname = "task_center_ui_switch")
    public String taskCenterUISwitch = "";

    @JBeanAttr(fieldname = "task_center_new_ui")
    public String taskCenterNewUI = "";

    @JBeanAttr(fieldname = "appstore_new_ui")
    public String appStoreNewUI = "";

    @JBeanAttr(fieldname = "default_bottoming_style")
    public Map<String, Integer> defaultBottomingStyle
            = new ICliUtils.MapFactory<String, Integer>()
            .append("toutiao_midu", 5000005).getMap();

    @JBeanAttr(fieldname = "http_lite_text_limit")
    public boolean httpLiteTextLimit;

    @JBeanAttr(fieldname = "http_lite_buffer_limit")
    public int httpLiteBufferLimit = -1;

    @JBeanAttr(fieldname = "enable_videomanager")
    public String enableVideomanager = "";

    @JBeanAttr(fieldname = "enable_app_control_video")
    public String enableAppControlVideo = "";

    /**
     * This starts as a non-null empty list, so getInternalDomainNames reads the UniBundle copy
     * only after this field has become null.
     */
    @JBeanAttr(fieldname = "internal_domain_names")
    public List<String> internalDomainNames = EMPTYLIST;

    @JBeanAttr(fieldname = "webview_opt_report")
    public String webviewOptReport = "";

    @JBeanAttr(fieldname = "webview_opt_instance")
    public String webviewOptInstance = "";


    /**
     * This overload returns the slot's "default" entry, or else the first entry the map's iterator
     * yields. It returns 0 when the slot has no map or an empty map.
     */
    public int getDefaultStyle(@NonNull String adslotid) {
        Map<String, Integer> bm;
        Integer bt;
        int result = 0;
        bm = styleMap.get(adslotid);
        if (!ICliUtils.ContainerUtils.isEmptyMap(bm)) {
            bt = bm.get("default");
            if (bt == null)
                bt = bm.entrySet().iterator().next().getValue();

            result = ICliUtils.SafeUnbox.Int(bt);
        }
        return result;
    }

    /**
     * The exact banner type is tried first, then "default". For example, with {"s1": {"3": 7,
     * "default": 2}}, ("s1", 3) gives 7, ("s1", 5) gives 2, and an unknown slot gives 0.
     */
    public int getDefaultStyle(@NonNull String adslotid, int bannertype) {
        Map<String, Integer> bm;
        Integer bt;
        int result = 0;
        bm = styleMap.get(adslotid);
        if (!ICliUtils.ContainerUtils.isEmptyMap(bm)) {
            bt = bm.get(String.valueOf(bannertype));
            if (bt == null)
                bt = bm.get("default");

            result = ICliUtils.SafeUnbox.Int(bt);
        }
        return result;
    }

    /**
     * The native material's type is used as the banner type. A missing material yields 0 without a
     * report; any other exception is reported and also yields 0.
     */
    public int getDefaultStyle(@NonNull AdsObject adsr) {
        int result = 0;
        try {
            result = getDefaultStyle(adsr.getAdslotId(), adsr.getNativeMaterial().type);
        } catch (NoSuchMaterialException e) {
        } catch (Exception e) {
            BugMan.AsyncReportException(this, e);
        }
        return result;
    }

    public void refresh() {
        NetUtils.AsyncRequest(configURL, "",
                new HttpCallbackListener() {
                    @Override
                    public boolean onPreRequest(HttpJobMsg job) {
                        return false;
                    }

                    @Override
                    public void onResult(HttpJobMsg job, int resultcode, String result) {
                        // Only result code 1 is treated as success; for any other code the current
                        // field values are left unchanged.
                        if (resultcode == 1) {
                            try {
                                instance.unMarshal(new JSONObject(result));
                                cacheGlobalConfig();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A parse or unmarshal failure is reported, and the fields keep
                                // whatever state unMarshal left them in.
                                BugMan.AsyncReportException(GlobalConfig.class, e);
                            }
                        }
                    }
                });
    }

    /**
     * Stores the two values under the keys that getChromeTraceJs and getInternalDomainNames read
     * back when their fields are null, for example before a download finishes.
     */
    private void cacheGlobalConfig() {
        if (instance.chromeConfig != null) {
            UniBundle.putString("sp_chrome_config", instance.chromeConfig.marshal().toString());
        }
        if (instance.internalDomainNames != null) {
            UniBundle.putObject("sp_domain_names", instance.internalDomainNames);
        }
    }

    /**
     * 任务中心新界面开关
     */
    public boolean isTaskCenterNewUINewVersion() {
        return isApplyNewVersion(taskCenterNewUI);
    }

    /**
     * 应用商店新界面新版公式
     */
    public boolean isAppStoreNewUINewVersion() {
        return isApplyNewVersion(appStoreNewUI);
    }

    /**
     * 任务中心各个模块新界面配置
     */
    public boolean isTaskCenterUISwitchNewVersion() {
        return isApplyNewVersion(taskCenterUISwitch);
    }

    /**
     * web性能新版公式
     */
    public boolean isWebOptReportSwitchNewVersion() {
        return isApplyNewVersion(webviewOptReport);
    }

    public boolean isWebOptInstanceSwitchNewVersion() {
        return isApplyNewVersion(webviewOptInstance);
    }

    /**
     * 获取网页延时脚本
     */
    public String getChromeTraceJs() {
        if (chromeConfig == null) {
            String cacheStr = UniBundle.getString("sp_chrome_config", "");
            if (!TextUtils.isEmpty(cacheStr)) {
                try {
                    // The bean is assigned before parsing. If the cached text fails to parse,
                    // chromeConfig stays set to this unfilled bean, and later calls no longer
                    // consult the cache.
                    chromeConfig = new ChromeConfigBean();
                    chromeConfig.unMarshal(new JSONObject(cacheStr));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (chromeConfig == null) {
            return null;
        } else {
            // The bean's own switch string picks the script: the new script when this device's
            // bucket lies inside the range, otherwise the old one.
            if (isApplyNewVersion(chromeConfig.chromeTraceJsSwitch)) {
                return chromeConfig.chromeTraceJsNew;
            } else {
                return chromeConfig.chromeTraceJsOld;
            }
        }
    }

    /**
     * Uses the same bucketing as isApplyNewVersion. It differs in one respect: an empty device id
     * or an empty value counts as enabled here. A value without a comma or with non-numeric parts
     * is reported and gives false.
     */
    public boolean isEnableConfig(String confvalue) {
        try {

            String idf;
            // Prefers the IMEI and falls back to the Android id, so one device always maps to the
            // same bucket.
            if (TextUtils.isEmpty(CoreConstant.DEVIMEI))
                idf = CoreConstant.DEVANDROIDID;
            else
                idf = CoreConstant.DEVIMEI;

            if (TextUtils.isEmpty(idf) || TextUtils.isEmpty(confvalue))
                return true;
            if (!TextUtils.isEmpty(idf) && !TextUtils.isEmpty(confvalue)) {
                int laneNum = 1000;
                // Maps the id to a bucket from 0 to 999. For example, a hash of 123456 gives 456,
                // which falls inside "400,500" because both bounds are exclusive, but not inside
                // "456,500".
                int byteId = Math.abs(idf.hashCode()) % laneNum;
                String[] puidRange = confvalue.split(",");
                int lowerBound = Integer.parseInt(puidRange[0]);
                int upperBound = Integer.parseInt(puidRange[1]);
                if (byteId > lowerBound && byteId < upperBound) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            BugMan.AsyncReportException(this, e.getMessage(), e);
        }
        return false;
    }

    /**
     * The value is "lower,upper" with both bounds exclusive, checked against the device bucket. An
     * empty id or value, or a malformed range, gives false, so a switch stays off until the config
     * sets a valid range.
     */
    public boolean isApplyNewVersion(String percent) {
        try {
            String idf;
            if (TextUtils.isEmpty(CoreConstant.DEVIMEI))
                idf = CoreConstant.DEVANDROIDID;
            else
                idf = CoreConstant.DEVIMEI;

            if (TextUtils.isEmpty(idf) || TextUtils.isEmpty(percent))
                return false;
            if (!TextUtils.isEmpty(idf) && !TextUtils.isEmpty(percent)) {
                int laneNum = 1000;
                int byteId = Math.abs(idf.hashCode()) % laneNum;
                String[] puidRange = percent.split(",");
                int lowerBound = Integer.parseInt(puidRange[0]);
                int upperBound = Integer.parseInt(puidRange[1]);
                if (byteId > lowerBound && byteId < upperBound) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            BugMan.AsyncReportException(this, e.getMessage(), e);
        }
        return false;
    }

    public List<String> getInternalDomainNames() {
        if (internalDomainNames == null) {
            // The cached list is cast without checking, so it must have been stored as a List of
            // String by cacheGlobalConfig.
            internalDomainNames = (List<String>) UniBundle.getObject("sp_domain_names");
        }
        return internalDomainNames;
    }
}

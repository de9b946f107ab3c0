/*
 * Downloads HTML pages in the background to app storage and maps each URL to its local file, so
 * later loads can use the copy. getInstance builds the singleton and starts fetching the domain
 * list. doPreloadHtml downloads only when fec contains "332", the URL is valid, not in flight and
 * not cached, and its host is a listed domain with cache 1. mRunningList holds the in-flight URLs
 * and mWebCacheMap the finished ones. The domain list comes from the remote JSON, or from
 * UniBundle storage when that fetch fails.
 */
package com.elvenor.advlib.__remote__.framework.DownloadManUtils;

import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.clicache.universe.UniBundle;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.ui.incite.HttpLite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebDownloadMan {
  private static final String DOMAIN_CONFIG_URL = "https://cpc-static.example/static/cache/htmlCache.json";
  
  private static volatile WebDownloadMan sInstance;
  
  /**
   * Maps a URL to the absolute path of its downloaded file. An entry is added only after the whole
   * body is written, and getDownloadedFile drops entries whose file no longer exists.
   */
  private Map<String, String> mWebCacheMap = new ConcurrentHashMap<>();
  
  /**
   * URLs with a download in flight. Every access is inside synchronized on this list, since
   * ArrayList is not thread-safe.
   */
  private List<String> mRunningList = new ArrayList<>();
  
  /**
   * Stays null until the domain-list callback runs; until then isInInternalDomain returns false
   * and nothing is preloaded.
   */
  private List<DomainConfigEntity> mDomainConfigList;
  
  private WebDownloadMan() {
  }
  
  public static WebDownloadMan getInstance() {
    if (sInstance == null)
      synchronized (WebDownloadMan.class) {
        if (sInstance == null) {
          sInstance = new WebDownloadMan();
          // The fetch is asynchronous, so getInstance returns before the domain list is ready.
          sInstance.refreshAndCacheDomainList();
        } 
      }  
    return sInstance;
  }
  
  public void doPreloadHtml(final String url, String fec) {
    if (fec == null || !fec.contains("332"))
      return; 
    if (!ICliUtils.HTTPUtils.isValidUrl(url))
      return; 
    if (isRunning(url))
      return; 
    if (getDownloadedFile(url) != null)
      return; 
    if (!isInInternalDomain(url))
      return; 
    synchronized (this.mRunningList) {
      this.mRunningList.add(url);
    } 
    HttpLite.get().execute(new Runnable() {
          public void run() {
            InputStream httpis = null;
            OutputStream ops = null;
            try {
              // Asking for no encoding keeps the server from compressing, so the bytes saved are
              // the page itself.
              HttpURLConnection urlConnection = NetUtils.createStraightURLConnection(new URL(url), new ICliUtils.MapFactory<String, String>()
                  .append("Accept-Encoding", "none")
                  .getMap());
              httpis = urlConnection.getInputStream();
              byte[] buffer = new byte[10240];
              int len = -1;
              // The name comes from the URL's MD5, so a URL always maps to the same file; an old
              // copy is deleted before rewriting.
              File downloadFile = WebDownloadMan.this.generateDownloadFile(url);
              if (downloadFile.exists())
                downloadFile.delete(); 
              ops = new FileOutputStream(downloadFile);
              while ((len = httpis.read(buffer)) != -1)
                ops.write(buffer, 0, len); 
              // This runs only after the copy loop finishes without throwing, so a failed download
              // leaves no entry and the URL can be tried again.
              WebDownloadMan.this.mWebCacheMap.put(url, downloadFile.getAbsolutePath());
            } catch (Throwable throwable) {
              throwable.printStackTrace();
            } finally {
              // Streams are closed and the URL is cleared from the running list whether or not the
              // download succeeded, so a later call can retry.
              synchronized (WebDownloadMan.this.mRunningList) {
                try {
                  ICliUtils.IOUtil.close(httpis, ops);
                  if (WebDownloadMan.this.mRunningList.contains(url))
                    WebDownloadMan.this.mRunningList.remove(url); 
                } catch (Throwable throwable) {
                  throwable.printStackTrace();
                } 
              } 
            } 
          }
        });
  }
  
  private boolean isRunning(String url) {
    synchronized (this.mRunningList) {
      return this.mRunningList.contains(url);
    } 
  }
  
  private boolean isInInternalDomain(String url) {
    if (!TextUtils.isEmpty(url) && this.mDomainConfigList != null && 
      !this.mDomainConfigList.isEmpty()) {
      Uri uri = Uri.parse(url);
      for (DomainConfigEntity domainConfigEntity : this.mDomainConfigList) {
        if (TextUtils.equals(domainConfigEntity.name, uri.getHost()) && domainConfigEntity.cache == 1)
          return true; 
      } 
      return false;
    } 
    return false;
  }
  
  /**
   * Files go into the app's external "cpc_preload_html" directory, or the external storage root
   * when that directory is unavailable.
   */
  public File generateDownloadFile(String url) {
    String file_name = ICliUtils.byteMD5(url
        .getBytes(), 0, url.getBytes().length);
    File file = ICliUtils.ContextUtil.getAppContext().getExternalFilesDir("cpc_preload_html");
    if (file == null)
      file = Environment.getExternalStorageDirectory(); 
    if (!file.exists())
      file.mkdirs(); 
    return new File(file, file_name);
  }
  
  public File getDownloadedFile(String url) {
    String matchedUrl = null;
    if (this.mWebCacheMap.containsKey(url)) {
      matchedUrl = url;
    } else if (url.endsWith("/") && this.mWebCacheMap.containsKey(url.substring(0, url.length() - 1))) {
      matchedUrl = url.substring(0, url.length() - 1);
    } else {
      try {
        if (this.mWebCacheMap.containsKey(URLDecoder.decode(url)))
          matchedUrl = URLDecoder.decode(url); 
      } catch (IllegalArgumentException e) {
        // A "%" not followed by two hex digits: there is no decoded form to look up.
      } 
    } 
    if (matchedUrl != null) {
      File downloadFile = new File(this.mWebCacheMap.get(matchedUrl));
      if (downloadFile.exists())
        return downloadFile; 
      // The file is gone, so the stale mapping is removed and null lets doPreloadHtml download the
      // page again.
      this.mWebCacheMap.remove(matchedUrl);
    } 
    return null;
  }
  
  /**
   * On success the list is used and persisted. On failure the last persisted list is loaded, which
   * stays null if none was ever saved.
   */
  public void refreshAndCacheDomainList() {
    HttpLite.get().doGet(DOMAIN_CONFIG_URL, null, new HttpLite.HttpCallback<List<DomainConfigEntity>>() {
          public void onSuccess(List<DomainConfigEntity> domainConfigEntityList) {
            WebDownloadMan.this.mDomainConfigList = domainConfigEntityList;
            UniBundle.putObject("sp_preload_domain_names", domainConfigEntityList);
          }
          
          public void onFail(Exception e) {
            WebDownloadMan.this.mDomainConfigList = (List<DomainConfigEntity>)UniBundle.getObject("sp_preload_domain_names");
          }
        });
  }
}

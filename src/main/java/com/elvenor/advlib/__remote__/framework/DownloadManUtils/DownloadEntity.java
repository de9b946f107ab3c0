package com.elvenor.advlib.__remote__.framework.DownloadManUtils;

/**
 * The stored state of one download, keyed by its URL; status holds DownloadMan's DOWNMAN_* values.
 */
public class DownloadEntity {
    public int status;
    public String downloadUrl;
    public String storagePath;
    public String fileName;
    public String md5;
    public String packageName;
}

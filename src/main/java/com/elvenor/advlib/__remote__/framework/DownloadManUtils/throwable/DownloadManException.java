package com.elvenor.advlib.__remote__.framework.DownloadManUtils.throwable;

/**
 * A download could not be started, e.g. no connection could be made.
 */
public class DownloadManException extends Exception {

    public DownloadManException(String message) {
        super(message);
    }
}

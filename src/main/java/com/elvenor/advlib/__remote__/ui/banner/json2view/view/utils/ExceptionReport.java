package com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils;

import com.elvenor.advlib.__remote__.core.bugman.BugMan;

/**
 * Reports an exception json2view caught, as from the class given.
 */
public class ExceptionReport {

    public static void report(Class<?> from, Exception e) {
        BugMan.AsyncReportException(from, e);
    }
}

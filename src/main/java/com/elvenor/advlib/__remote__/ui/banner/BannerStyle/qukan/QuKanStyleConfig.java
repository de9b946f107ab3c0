package com.elvenor.advlib.__remote__.ui.banner.BannerStyle.qukan;

/**
 * Measures of the QuKan banner styles.
 */
public class QuKanStyleConfig {

    public static class Size {
        /** Height of a pure-image banner's picture, in dp. */
        public static final float PUREIMAGE_HEIGHT = 180;
    }
}

package com.elvenor.advlib.__remote__.ui.banner.BannerStyle;

/**
 * The video banner style; the player deck reports its auto-start failures under this class.
 */
public class VideoStyle {
}

package com.elvenor.advlib.__remote__.ui.banner.json2view.view.view;

/**
 * A PlayerDeck2 node. Each getter returns the template's text as is (null when absent).
 */
public interface IPlayerDeck2 extends IView {

    /** The popup's type, an int (default 1). */
    String getPopupwindowType();

    /** "true" shows the progress bar. */
    String getShowProgress();

    /** The play icon mode, an int: -1 none, 0, 1 or 2 (see PlayerDeck.initPlayIcon). */
    String getPreviewStyle();

    /** "true" shows the download button. */
    String getShowDownload();

    /** "true" starts the video at once, whatever the network. */
    String getAutoPlay();

    /** The deck's end view, e.g. "incitevideoendview1". */
    String getEndviewStyle();

    /** Which "endview" template covers the deck at the end, an int. */
    String getEndType();
}

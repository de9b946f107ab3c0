/*
 * Configures a PlayerDeck2 video player from its IPlayerDeck2 description. The ads object is
 * handed to the player first, and then preview icon, sizing, download button, progress bar, end
 * view style, view init, media source, autoplay and finish handling are applied in a fixed order.
 * For one ad slot id, experiment feature codes turn on two extras. One is a popup window built
 * around the "videoSinkElements" view after setup. The other swaps the player for an endview
 * layout, parsed from cached JSON, when the video finishes. Private tree walkers find these nodes
 * by id: they climb IView parents to the "rootview" node, or search children depth first.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.view.helper;

import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elvenor.advlib.__remote__.core.proto.throwable.NoSuchMaterialException;
import com.elvenor.advlib.__remote__.framework.PlayerDeck;
import com.elvenor.advlib.__remote__.ui.banner.json2view.Paser;
import com.elvenor.advlib.__remote__.ui.banner.json2view.cache.JsonCache;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils.AdsObjectHelper;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils.ExceptionReport;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils.ReportHelper;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils.ValueUtils;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.IPlayerDeck2;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.IView;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview.PlayerDeck2;

import java.util.HashMap;
import java.util.Map;

public class PlayerDeck2Helper extends ViewHelper {


    /**
     * Both fields point at the same objects as baseView and view, cast once here; a mismatched
     * type fails in the constructor with ClassCastException.
     */
    IPlayerDeck2 iPlayerDeck2;
    PlayerDeck2 playerDeck2;
    public PlayerDeck2Helper(IView baseView, View view) {
        super(baseView, view);
        iPlayerDeck2= (IPlayerDeck2) baseView;
        playerDeck2= (PlayerDeck2) view;
    }


    @Override
    public void setViewProperties() {
        super.setViewProperties();

        setAdsObject();
        setPreviewStyle();
        setAutoFitHeight();
        setShowDownload();
        initShowProgress();
        setEndviewStyle();
        initPlayerDeck();
        initMPlayerView();
        setAutoPlay();
        setOnVideoFinishListener();

        // Posted so the popup is built after this method and the rest of the setup have returned,
        // on a later UI-thread turn.
        view.post(new Runnable() {
            @Override
            public void run() {
                showPopupwindow();
            }
        });
    }

    private void showPopupwindow(){
        // Runs only for ad slot id "7268884" when the experiment features contain "10006"; for any
        // other ad, no popup is created.
        if(baseView.getAdsObject().getAdslotId().equals("7268884") && baseView.getAdsObject().getExpFeature().contains("10006")){
                ViewGroup viewGroup= ((ViewGroup) getRootView(baseView));
                if(viewGroup!=null){
                    // When the root view sits inside a FrameLayout, that parent is used as the
                    // popup's container instead of the root view itself.
                    if(viewGroup.getParent() instanceof FrameLayout){
                        viewGroup= (ViewGroup) viewGroup.getParent();
                    }

                    //获取videoSinkElements包含的节点
                    View sinkView=getViewByIdDesc("videoSinkElements",getRootIView(baseView));
                    if(sinkView!=null){
                            // Popup style defaults to 1 and keeps that value when the type is
                            // empty or not an integer; for example "2" gives style 2 and "abc" is
                            // reported and leaves 1.
                            int style=1;
                            if(!TextUtils.isEmpty(iPlayerDeck2.getPopupwindowType())){
                                try{
                                    style=Integer.parseInt(iPlayerDeck2.getPopupwindowType());
                                }catch (NumberFormatException e){
                                    e.printStackTrace();
                                    reportExcpetion(e);
                                }
                            }
                            AdsObjectHelper helper=new AdsObjectHelper();
                            helper.initVideoPopupWindow(sinkView.getContext(),baseView.getAdsObject(),viewGroup,playerDeck2,sinkView,new HashMap<>(),style);

                }
            }
        }
    }


    //是否展示视频进度条
    private void initShowProgress(){
        // This can only switch the progress bar on; an empty or false value leaves the player's
        // own setting untouched.
        String showProgressDesc=iPlayerDeck2.getShowProgress();
        if(!TextUtils.isEmpty(showProgressDesc)){
            boolean b=ValueUtils.str2boolean(showProgressDesc);
            if(b){
                playerDeck2.showVideoProgress(true);
            }
        }
    }

    private void initPlayerDeck(){
        playerDeck2.initView();
    }

    private void setAdsObject(){
        playerDeck2.setmAdsObject(iPlayerDeck2.getAdsObject());
    }

    /**
     * A non-numeric preview style is reported and skipped, so the player keeps its current play
     * icon mode.
     */
    private void setPreviewStyle(){
        String desc=iPlayerDeck2.getPreviewStyle();
        if(!TextUtils.isEmpty(desc)){
            try {
                int style=Integer.parseInt(desc);
                playerDeck2.setmPlayIconMode(style);
            }catch (NumberFormatException e){
                reportExcpetion(e);
            }
        }
    }


    /**
     * The download button is shown when the description says so or when the ad's interaction type
     * is 2; in every other case it is explicitly hidden.
     */
    private void setShowDownload(){
        String showDownloadDesc=iPlayerDeck2.getShowDownload();
        boolean showDownload= ValueUtils.str2boolean(showDownloadDesc);

        boolean isdownload=false;
        if(iPlayerDeck2.getAdsObject().getInteractionType()==2){
            isdownload=true;
        }

        if(showDownload || isdownload){
            playerDeck2.setShowDownload(true);
        }else{
            playerDeck2.setShowDownload(false);
        }
    }

    private void initMPlayerView(){

        // If the native material is missing, the exception skips the duration and path, but the
        // splash image and zero volume set before it stay in effect, and the prepared listener
        // below is still installed.
        try {
            playerDeck2.setSplashImage();
            playerDeck2.setVolume(0);

            // The material duration is scaled by 1000 before use as the override duration, so a
            // duration of 15 becomes 15000.
            playerDeck2.setOverrideDuration(iPlayerDeck2.getAdsObject().getNativeMaterial().duration*1000);
            playerDeck2.setVideoPath(Uri.parse(iPlayerDeck2.getAdsObject().getNativeMaterial().url).toString());
        } catch (NoSuchMaterialException e) {
            ExceptionReport.report(getClass(),e);
            e.printStackTrace();
        }

            // When the media player is ready, the deck keeps a reference to it and mutes it unless
            // the ad's feature id contains "316".
            playerDeck2.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    playerDeck2.setMediaPlayer(mp);
                    if(!baseView.getAdsObject().feature_id.contains("316")){
                        mp.setVolume(0, 0);
                    }
                }
            });


    }

    /**
     * A true autoplay value starts playback by config; anything else falls back to the player's
     * own auto start logic. In both cases the volume is forced back to 0 afterwards.
     */
    private void setAutoPlay() {
        String autoPalyDesc=iPlayerDeck2.getAutoPlay();
        boolean b = ValueUtils.str2boolean(autoPalyDesc);
        if(b){
            playerDeck2.autoStartByConfig(b);
        }else{
            playerDeck2.setVideoAutoStart();
        }
        playerDeck2.setVolume(0);
    }


    private void setEndviewStyle(){
        String style=iPlayerDeck2.getEndviewStyle();
        if(!TextUtils.isEmpty(style)){
                playerDeck2.setEndViewStyle(style);
        }
    }


    //设置视频播放完后的事件
    private void setOnVideoFinishListener(){
        // Installed only for ad slot "7268884" with experiment feature "10007"; otherwise no
        // finish listener is set here.
        if(baseView.getAdsObject().getAdslotId().equals("7268884")
                && baseView.getAdsObject().getExpFeature().contains("10007")){
            playerDeck2.setOnVideoFinishListener(new PlayerDeck.OnVideoFinishListener() {
                @Override
                public void onFinish() {
                        // The endview frame is added to the root view's parent, so it sits beside
                        // the root view rather than inside it. If no "rootview" ancestor exists,
                        // nothing happens.
                        View rootView=getRootView(baseView);

                        if(rootView!=null){
                            ViewGroup viewGroup= ((ViewGroup) rootView.getParent());
                            if(viewGroup!=null){

                                // The end type picks which cached endview JSON is used. It is 3 when
                                // the "wx_name" stash is non-empty. Otherwise the parsed end type
                                // is used as is, including 0 or negative values. If the end type
                                // is empty or unparsable, it is 2 for interaction type 2 and 1 for
                                // any other type.
                                int endType=0;
                                String wxname=baseView.getAdsObject().getStash("wx_name", "");
                                if(!TextUtils.isEmpty(wxname)){
                                    endType=3;
                                }else{
                                    String styleDesc=((IPlayerDeck2)baseView).getEndType();
                                    if(!TextUtils.isEmpty(styleDesc)){
                                        try{
                                            endType=Integer.parseInt(styleDesc);
                                        }catch (NumberFormatException e){
                                            e.printStackTrace();
                                            reportExcpetion(e);
                                            if(baseView.getAdsObject().getInteractionType()==2){
                                                endType=2;
                                            }else{
                                                endType=1;
                                            }
                                        }

                                    }else{
                                        if(baseView.getAdsObject().getInteractionType()==2){
                                            endType=2;
                                        }else{
                                            endType=1;
                                        }
                                    }
                                }

                                // Full-size holder for the parsed endview, so that one removeView
                                // call in the replay listener undoes the whole swap.
                                final FrameLayout frameLayout=new FrameLayout(view.getContext());
                                frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                                // The cache is looked up by the "endview" kind plus the end type
                                // chosen above; for example, a non-empty wx_name stash selects the
                                // entry for type 3.
                                String json= JsonCache.hasLocalJson("endview",endType,null);
                                // If there is no cached JSON for this end type, nothing is added and
                                // the player stays visible.
                                if(!TextUtils.isEmpty(json)){
                                    try{
                                        Map<String,View.OnClickListener> listenerMap=new HashMap<>();
                                        // Replay reverses the swap. It sends the click report and
                                        // a replay video event, removes the frame, makes the root
                                        // view and player visible again, and restarts the video.
                                        View.OnClickListener replayListener=new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                baseView.getAdsObject().onClickedReport();
                                                ReportHelper.reportVideoEvent(v.getContext(),baseView.getAdsObject(),"REPORT_VIDEO_CLICK_REPLAY");
                                                viewGroup.removeView(frameLayout);
                                                rootView.setVisibility(View.VISIBLE);
                                                playerDeck2.setVisibility(View.VISIBLE);
                                                playerDeck2.replay();
                                            }
                                        };
                                        // Registered under the key "replay" in the map handed to
                                        // the parser, which is the only listener supplied to the
                                        // endview.
                                        listenerMap.put("replay",replayListener);
                                        Paser paser=new Paser(viewGroup.getContext(),baseView.getAdsObject(),listenerMap);
                                        View v=paser.json2view(json);
                                        // The endview is added before the root view and player are
                                        // hidden. INVISIBLE rather than GONE keeps their space in
                                        // the layout while they are covered.
                                        frameLayout.removeAllViews();
                                        frameLayout.addView(v);
                                        viewGroup.addView(frameLayout);
                                        rootView.setVisibility(View.INVISIBLE);
                                        playerDeck2.setVisibility(View.INVISIBLE);

                                    }catch (Exception e){
                                        // Any failure while parsing or attaching the endview is
                                        // reported and swallowed, so the finish callback never
                                        // throws.
                                        ExceptionReport.report(getClass(),e);
                                        e.printStackTrace();
                                    }
                                }
                            }
                    }
                }
            });
        }
    }

    /**
     * Climbs the parent chain recursively and returns the View of the nearest ancestor whose id is
     * "rootview"; the starting node itself is never tested. For player → container → rootview it
     * returns the rootview's View, and it returns null when the chain ends without a match.
     */
    private View getRootView(IView baseView){
        IView parent=baseView.getParent();
        if(parent!=null){
            if(!TextUtils.isEmpty(parent.getId()) && parent.getId().equals("rootview")){
                return parent.getView();
            }else{
                return getRootView(parent);
            }
        }
        return null;
    }

    /**
     * Same climb as getRootView, but returns the matching IView node so its child tree can be
     * searched.
     */
    private IView getRootIView(IView baseView){
        IView parent=baseView.getParent();
        if(parent!=null){
            if(!TextUtils.isEmpty(parent.getId()) && parent.getId().equals("rootview")){
                return parent;
            }else{
                return getRootIView(parent);
            }
        }
        return null;
    }

    /**
     * Depth-first, pre-order search: each child's id is tested before its own children are
     * searched, so the first match in document order wins. Children with a null or empty child
     * list are not descended into. The starting node's child list must not be null.
     */
    private View getViewByIdDesc(String iddesc,IView baseView){
        for(int i=0;i<baseView.getChild().size();i++){
            String id=((IView) baseView.getChild().get(i)).getId();
            if(!TextUtils.isEmpty(id) && id.equals(iddesc)){
                return ((IView) baseView.getChild().get(i)).getView();
            }
            IView child=(IView) baseView.getChild().get(i);
            if(child.getChild()!=null){
                if(child.getChild().size()>0){
                    View v=getViewByIdDesc(iddesc,child);
                    if(v!=null){
                        return v;
                    }
                }
            }
        }
        return null;
    }

}

/*
 * Turns the controller's current AdInfo into a frame size, an ad dimension and the final ad HTML,
 * all stored on the controller's model. handle() first derives the frame from the AdSpace's layout
 * params, its parent and the activity's content view, then passes that frame to
 * AdDimensionManager, and builds the HTML last. The HTML pass rewrites SDK placeholder comments in
 * the ad code into calls on the page's ad object, swaps an mraid.js script tag, and fills in
 * location and media URIs. As a side effect it records the first auto-play media item on the
 * model.
 */
package com.bellemex.adspace.handlers;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.adspace.AdSpaceController;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.entity.AudioObject;
import com.bellemex.internal.entity.VideoObject;
import com.bellemex.internal.managers.AdDimensionManager;
import com.bellemex.internal.util.HtmlUtils;
import com.bellemex.internal.util.StringUtils;

import java.util.HashMap;

/**
 * Internal class, Handles AdInfo Object and prepare the Ad Html
 */
public class AdInfoHandler {

    private AdSpaceController controller;
    private DeviceInfo deviceInfo;

    public AdInfoHandler(AdSpaceController controller, DeviceInfo deviceInfo) {
        this.controller = controller;
        this.deviceInfo = deviceInfo;
    }

    public void handle() {
        // Cleared first so an auto-play item from the previous ad does not carry over; the media
        // replacements below set it again only if the new ad has one.
        controller.model().setAutoPlayMedia(null);
        AdInfo adInfo = controller.model().getCurrentAdInfo();
        final AdSpace adSpace = controller.getAdSpace();
        // With no current ad nothing changes except the cleared auto-play media.
        if(adInfo != null) {
            RelativeLayout.LayoutParams defaultLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if(adSpace.getLayoutParams() != null){
                // Detached view: an explicit pixel size is used as is, while MATCH_PARENT or
                // WRAP_CONTENT falls back to the activity's content view, so the context must be
                // an Activity for that cast.
                if(adSpace.getParent() == null){
                    int width = ((adSpace.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT && adSpace.getLayoutParams().width != ViewGroup.LayoutParams.WRAP_CONTENT) ? adSpace.getLayoutParams().width : ((Activity)adSpace.getContext()).getWindow().findViewById(Window.ID_ANDROID_CONTENT).getWidth());
                    int height = ((adSpace.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT && adSpace.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT) ? adSpace.getLayoutParams().height : ((Activity)adSpace.getContext()).getWindow().findViewById(Window.ID_ANDROID_CONTENT).getHeight());
                    controller.model().getFrame().setSize(width, height);
                }else {
                    // Attached view: MATCH_PARENT takes the parent's measured size, WRAP_CONTENT
                    // becomes 0 and an explicit value is kept. For example, a width of
                    // WRAP_CONTENT under a parent whose layout width is 300 ends up as 300 below.
                    int width = (adSpace.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT ? ((View) adSpace.getParent()).getWidth() : (adSpace.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : adSpace.getLayoutParams().width));
                    int height = (adSpace.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT ? ((View) adSpace.getParent()).getHeight() : (adSpace.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : adSpace.getLayoutParams().height));
                    ViewGroup.LayoutParams parentLayoutParams = ((ViewGroup) adSpace.getParent()).getLayoutParams();
                    if (parentLayoutParams != null) {
                        // Any 0, including an explicit size of 0, falls back to the parent's
                        // explicit size or else to the content view; with no parent layout params
                        // the 0 is kept.
                        if (width == 0) {
                            width = (parentLayoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT && parentLayoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT) ? parentLayoutParams.width : ((Activity) adSpace.getContext()).getWindow().findViewById(Window.ID_ANDROID_CONTENT).getWidth();
                        }
                        if (height == 0) {
                            height = (parentLayoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT && parentLayoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) ? parentLayoutParams.height : ((Activity) adSpace.getContext()).getWindow().findViewById(Window.ID_ANDROID_CONTENT).getHeight();
                        }
                    }
                    controller.model().getFrame().setSize(width, height);
                }
            } else {
                // With no layout params the view gets MATCH_PARENT width and WRAP_CONTENT height,
                // and the frame takes the full content view size.
                adSpace.setLayoutParams(defaultLayoutParams);
                controller.model().getFrame().setSize(((Activity)adSpace.getContext()).getWindow().findViewById(Window.ID_ANDROID_CONTENT).getWidth(), ((Activity)adSpace.getContext()).getWindow().findViewById(Window.ID_ANDROID_CONTENT).getHeight());
            }

            // Depends on the frame size set above, since the dimension is computed from it.
            AdDimensionManager dimensionManager = new AdDimensionManager(controller.model().getDeviceInfo(), controller.model().getFrame());
            controller.model().setAdDimension(dimensionManager.getAdDimension(adInfo));

            controller.model().setAdHtml(replaceAndDecodeAdHtml(adInfo));
        }
    }

    private String replaceAndDecodeAdHtml(AdInfo adInfo) {
        HashMap viewportSize = deviceInfo.getViewPortSizeInDIP();
        String html = HtmlUtils.formatHtml(adInfo.getCode(), viewportSize);
        // Order matters: the expand markers and the mraid tag are matched before decodeString,
        // while the close, location and media markers are matched in the decoded text.
        html = changeExpandableAdHtml(adInfo, html);
        html = replaceMraidJs(html);
        html = HtmlUtils.decodeString(html);
        html = html.replace("/*SDK Close*/", "ad.closeJS();");

        html = replaceGeoLocationInAdHtml(html);

        html = replaceMediaContentInAdHtml(adInfo, html);

        return html;
    }

    private String replaceMediaContentInAdHtml(AdInfo adInfo, String html) {
        if(adInfo.hasMediaContent()){
            // Audio runs before video, so an auto-play audio item wins over an auto-play video in
            // the same ad.
            html = replaceAudioContent(adInfo, html);

            html = replaceVideoContent(adInfo, html);
        }
        return html;
    }

    private String replaceVideoContent(AdInfo adInfo, String html) {
        if(adInfo.hasVideo()){
            for(VideoObject video: adInfo.getContentObject().getVideos()){
                String videoFileUri = video.getSrc();
                // Cached ads point at the hashed form of the source URL rather than at the source
                // itself.
                if(adInfo.isCached()){
                    videoFileUri = StringUtils.getHashedUrl(video.getSrc());
                }
                html = html.replace("/*SDK Video play "+video.getName()+"*/","ad.playVideoJS(\'"+videoFileUri+"\',\'"+video.getName()+"\',\'"+video.isClosable()+"\',\'"+video.isFullScreen()+"\',\'"+video.getWidth()+"\',\'"+video.getHeight()+"\');");

                // Only the first auto-play item found across all media is kept.
                if(video.isAutoPlay() && !controller.model().hasAutoPlayMedia()){
                    controller.model().setAutoPlayMedia(video);
                }
            }
        }
        return html;
    }

    private String replaceAudioContent(AdInfo adInfo, String html) {
        if(adInfo.hasAudio()){
            for(AudioObject audio: adInfo.getContentObject().getAudios()){
                String audioFileUri = audio.getSrc();
                if(adInfo.isCached()){
                    audioFileUri = StringUtils.getHashedUrl(audio.getSrc());
                }
                // Each audio gets both a play and a pause marker replaced; the pause call takes
                // only the URI.
                html = html.replace("/*SDK Audio play "+audio.getName()+"*/", "ad.playAudioJS(\'"+audioFileUri+"\',\'"+audio.getName()+"\');").replace("/*SDK Audio pause "+audio.getName()+"*/", "ad.pauseAudioJS(\'"+audioFileUri+"\');");

                if(audio.isAutoPlay() && !controller.model().hasAutoPlayMedia()){
                    controller.model().setAutoPlayMedia(audio);
                }
            }
        }
        return html;
    }

    private String replaceGeoLocationInAdHtml(String html) {
        // The longitude marker is replaced only when a latitude marker is present and GPS is
        // enabled.
        if(html.contains("/*SDK Latitude*/") && controller.isGPSEnabled()){
            // The update is only requested; the location read next is whatever the model already
            // holds, and when it is null both markers become empty strings.
            controller.getLocationManager().requestLocationUpdate();
            Location location = controller.model().getUserCurrentLocation();
            String latitude = "";
            String longitude = "";
            if(location != null){
                latitude = String.valueOf(location.getLatitude());
                longitude = String.valueOf(location.getLongitude());
            }
            html = html.replace("/*SDK Latitude*/", latitude).replace("/*SDK Longitude*/", longitude);
        }
        return html;
    }

    private String replaceMraidJs(String html) {
        // Any quoted "mraid.js" in the HTML initializes the MRAID controller, even if the tag
        // pattern below does not match.
        if(html.contains("\"mraid.js\"")) {
            controller.initializeMraidAdController();
            // Case-insensitive; matches a script tag whose src is "mraid.js" and that ends with
            // </script>, or a self-closing one only at the end of the HTML, and replaces it with a
            // script tag that loads mraid.js from an absolute URL.
            html = html.replaceAll("(?i)<(/?script src=\"mraid.js\"[^>]*)(></script>|/>$)", "<script src=\"https://engine.adsdk.example/map/engine/dscript/mraid/2.0/nva/android/2.0.0/mraid.js\"></script>");
        }
        return html;
    }

    private String changeExpandableAdHtml(AdInfo adInfo, String html) {
        // Only expandable ads get the expand and collapse calls; for other types these markers
        // stay in the HTML.
        if (adInfo.getType() == AdInfo.AdType.EXPANDABLE) {
            html = html.replace("/*SDK Expand*/", "ad.expandJS();").replace("/*SDK COLLAPSE*/", "ad.collapseJS();");
        }
        return html;
    }
}

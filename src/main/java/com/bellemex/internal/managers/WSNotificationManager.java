/*
 * Reports media playback events to a notification endpoint as fire-and-forget GET requests. Each
 * event becomes a URL carrying the stored identifiers, the operation name and, for stop, pause and
 * end events, the play time in whole seconds. An AsyncTask sends it through one shared HttpManager
 * and ignores both the response and any error. The identifiers must be set by the six-argument
 * constructor or initNotificationManager before any notify call.
 */
package com.bellemex.internal.managers;

import android.net.Uri;
import android.os.AsyncTask;

/**
 * A WSNotificationManager sends GET Requests to the Media Ad Service for Monitoring A Media Playback
 * 
 */
public class WSNotificationManager {

	private static final String BASE_URL = "https://engine.bellemex.com/map/engine/adnotification";

	private static final String OP_VIDEO_START = "videoStart";
	private static final String OP_VIDEO_STOPPED = "videoStopped";
	private static final String OP_VIDEO_PLAYED_TO_END = "videoPlayedToEnd";
	private static final String OP_AUDIO_START = "audioStart";
	private static final String OP_AUDIO_PAUSED = "audioPaused";
	private static final String OP_AUDIO_PLAYED_TO_END = "audioPlayedToEnd";

	private static final String URL_PARAMETER_OPEN_UDID = "openUdid";
	private static final String URL_PARAMETER_OPEN_UDID_REGULATED_MODE = "openUdid.sha1";
	private static final String URL_PARAMETER_ADID = "adId";
	private static final String URL_PARAMETER_REQID = "reqId";
	private static final String URL_PARAMETER_SID = "sid";
	private static final String URL_PARAMETER_OPERATION = "operation";
	private static final String URL_PARAMETER_MEDIA_NAME = "mediaName";
	private static final String URL_PARAMETER_PLAY_TIME = "playTime";
	private String uuid;
	private String sid;
	private String reqId;
	private String adId;
	private String mediaName;
	/**
	 * Chooses the name of the device-id parameter: "openUdid.sha1" when true, "openUdid"
	 * otherwise; the value sent is uuid either way.
	 */
	private boolean isRegulatedModeEnabled = false;
	private HttpManager httpManager = new HttpManager();

	 public WSNotificationManager() {
	 }

	public WSNotificationManager(String uuid, String sid, String reqId, String adId, String mediaName, boolean regulatedModeEnabled) {
		initNotificationManager(uuid, sid,  reqId, adId,  mediaName,  regulatedModeEnabled);
		
	}

	public void initNotificationManager(String uuid, String sid, String reqId, String adId, String mediaName, boolean regulatedModeEnabled) {
		this.uuid = uuid;
		this.sid = sid;
		this.reqId = reqId;
		this.adId = adId;
		this.mediaName = mediaName;
		this.isRegulatedModeEnabled = regulatedModeEnabled;
	}

	public void notifyVideoStarted() {
		notifyAdServer(OP_VIDEO_START);
	}

	public void notifyVideoStoped(int playingTime) {
		notifyAdServer(OP_VIDEO_STOPPED, convertPlayingTimeToSeconds(playingTime));
	}

	public void notifyVideoPlayedToEnd(int playingTime) {
		notifyAdServer(OP_VIDEO_PLAYED_TO_END, convertPlayingTimeToSeconds(playingTime));
	}

	public void notifyAudioStarted() {
		notifyAdServer(OP_AUDIO_START);
	}

	public void notifyAudioPaused(int playingTime) {
		notifyAdServer(OP_AUDIO_PAUSED, convertPlayingTimeToSeconds(playingTime));
	}

	public void notifyAudioPlayedToEnd(int playingTime) {
		notifyAdServer(OP_AUDIO_PLAYED_TO_END, convertPlayingTimeToSeconds(playingTime));
	}

	/**
	 * Sends any operation name, without a play time, using the same identifying parameters.
	 */
	public void notifyCustomOperationToAdServer(String operation) {
		notifyAdServer(operation);
	}

	private void notifyAdServer(String operation) {

		sendServerRequest(createNotificationUrl(operation));
	}

	private int convertPlayingTimeToSeconds(int playingTime) {

		// Integer division already drops the fraction, so 2500 ms becomes 2 and 999 ms becomes 0;
		// zero or negative input gives 0.
		return playingTime > 0 ? (int) Math.floor(playingTime / 1000) : 0;
	}

	private void notifyAdServer(String operation, int playingTime) {

		Uri.Builder notificationUriBuilder = Uri.parse(createNotificationUrl(operation)).buildUpon();
		// The play time goes after the six base parameters, e.g.
		// "...&operation=videoStopped&mediaName=m&playTime=2".
		notificationUriBuilder.appendQueryParameter(URL_PARAMETER_PLAY_TIME, Integer.toString(playingTime));

		sendServerRequest(notificationUriBuilder.build().toString());

	}

	private void sendServerRequest(String notificationUrl) {

		// A new task runs per notification, so requests do not wait for each other and nothing
		// reports failures back.
		new NotifyServerTask().execute(notificationUrl);
	}

	private String createNotificationUrl(String operation) {

		Uri.Builder notificationUriBuilder = Uri.parse(BASE_URL).buildUpon();
		// Parameters are appended in a fixed order, and Uri.Builder encodes each value.
		notificationUriBuilder.appendQueryParameter((isRegulatedModeEnabled ? URL_PARAMETER_OPEN_UDID_REGULATED_MODE : URL_PARAMETER_OPEN_UDID), uuid);
		notificationUriBuilder.appendQueryParameter(URL_PARAMETER_ADID, adId);
		notificationUriBuilder.appendQueryParameter(URL_PARAMETER_REQID, reqId);
		notificationUriBuilder.appendQueryParameter(URL_PARAMETER_SID, sid);
		notificationUriBuilder.appendQueryParameter(URL_PARAMETER_OPERATION, operation);
		notificationUriBuilder.appendQueryParameter(URL_PARAMETER_MEDIA_NAME, mediaName);
		
		return notificationUriBuilder.build().toString();
	}

	private class NotifyServerTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {

				// The response body is read and discarded; exceptions are swallowed, so a failed
				// notification never reaches the caller.
				httpManager.getResponseFromHttpRequest(params[0], null);
			} catch (Exception e) {

			}
			return null;
		}

	}

}

/*
 * Drives AdSpace instances in a Robolectric host activity through three media paths and checks
 * what each one causes. The first is the ad's "ad" JavaScript interface (playVideoJS, playAudioJS,
 * pauseAudioJS). The second is the "sdk" bridge, whose JSON messages construct wisp.ai.Audio and
 * wisp.ai.Video instances ("Class~"), set their properties ("Class:!") and call their methods; a
 * message with an "id" is a request that gets a reply. The third is the ad space's own pause,
 * resume, close and activity calls. RecordingWebView keeps every script sent back to the page so
 * events() can read the properties native code sets, while setUp's create listener records each
 * MediaPlayer so that last(players) is always the newest. Most steps idle the main looper before
 * asserting, because the results are read from the listener, player states, the view tree and the
 * service's notifications.
 */
package com.bellemex;

import static com.bellemex.AdSpaceTestSupport.addAdSpace;
import static com.bellemex.AdSpaceTestSupport.finishLoading;
import static com.bellemex.AdSpaceTestSupport.loadedHtml;
import static com.bellemex.AdSpaceTestSupport.rpc;
import static com.bellemex.AdSpaceTestSupport.rpcMessage;
import static com.bellemex.AdSpaceTestSupport.startHost;
import static com.bellemex.AdSpaceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.bellemex.adspace.handlers.JSHandler;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.exception.MediaException;
import com.bellemex.interfaces.AdMediaSessionEventListener;
import com.bellemex.internal.views.AdVideoView;
import com.bellemex.internal.views.WSWebView;
import com.bellemex.internal.views.avrpc.VideoLayoutCreator;
import com.bellemex.internal.views.avrpc.WsVideoView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import stubs.adservice.AdService;

/**
 * An ad's video and audio, played as an app shows the ad and as the ad's script asks, against the
 * stand-in ad service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdSpaceMediaTest.RecordingWebView.class)
public class AdSpaceMediaTest {

	/**
	 * setUp registers these three sources with the shadow player as 5000 ms long with no
	 * preparation delay, so a player reaches its end after 5 s of looper time.
	 */
	private static final String VIDEO = "https://engine.adnetwork.example/files/video.mp4";
	private static final String AUDIO = "https://engine.adnetwork.example/files/audio.mp3";
	private static final String OTHER_AUDIO = "https://engine.adnetwork.example/files/drum.mp3";

	private Activity activity;
	/**
	 * Collects what the AdSpace reports, such as "loading", "presented", "mediaStarting:AUDIO" and
	 * "error:…", which the tests wait for and count.
	 */
	private final AdSpaceTestSupport.Listener listener = new AdSpaceTestSupport.Listener();
	/** Each MediaPlayer the SDK makes, in order. */
	private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<ShadowMediaPlayer>());

	/** Keeps every script native code hands a web view, as its page would run them in turn. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Synchronized, because scripts may arrive from the player's progress thread; events()
		 * copies the list before reading it.
		 */
		final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// Recorded before delegating, so the base shadow keeps tracking each loaded URL as it
			// would without this subclass.
			scripts.add(url);
			super.loadUrl(url);
		}
	}

	/**
	 * The player as a device has it where Robolectric's stays lenient: the media has an audio track,
	 * and stop() in a state it cannot stop from throws the IllegalStateException it declares.
	 */
	@Implements(MediaPlayer.class)
	public static class DeviceMediaPlayer extends ShadowMediaPlayer {
		@Implementation
		@Override
		protected void _stop() {
			// In these four states the player has not prepared, so stop() throws here instead of
			// passing silently as the base shadow does. Tests under this shadow therefore meet the
			// exception a device would raise.
			if (EnumSet.of(State.IDLE, State.INITIALIZED, State.PREPARING, State.ERROR).contains(getState())) {
				throw new IllegalStateException("stop() in " + getState());
			}
			super._stop();
		}

		@Implementation
		protected MediaPlayer.TrackInfo[] getTrackInfo() {
			// A single audio track, built through reflection because TrackInfo offers no public
			// constructor.
			return new MediaPlayer.TrackInfo[] {ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
					ClassParameter.from(int.class, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO),
					ClassParameter.from(MediaFormat.class, new MediaFormat()))};
		}
	}

	@Before
	public void setUp() throws Exception {
		activity = startHost();
		// MediaInfo(5000, 0) is a 5000 ms duration with a 0 ms preparation delay; a test may
		// register a source again with other values.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(OTHER_AUDIO), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// Every player made afterwards, by the SDK or by preparedPlayer, is appended in creation
		// order.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
	}

	@Test
	public void videoAdPlaysItsVideoWhileAdUpdatesPause() throws Exception {
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "video", true, true), listener);
		WSWebView webView = finishLoading(adSpace, "Video ad");
		listener.waitToHear("mediaStarting:VIDEO"); // its autoPlay video
		VideoView video = videoView(adSpace);
		assertEquals(VIDEO, shadowOf(video).getVideoURIString());
		// The shadow VideoView never prepares on its own, so the test hands its prepared listener
		// a player that is ready.
		shadowOf(video).getOnPreparedListener().onPrepared(preparedPlayer(VIDEO));
		Thread.sleep(300); // past the AdManager's 250 ms (wall clock) between two requests
		// A minute of looper time during which no ad update may start while the video plays.
		idle(Duration.ofSeconds(61));
		Thread.sleep(1000); // for an update, had one started, to reach the listener
		idle(Duration.ZERO);
		final int updates = Collections.frequency(listener.heard, "loading");
		assertEquals(2, updates); // the first ad's request and the prefetch of the next, no update

		button(adVideoView(adSpace), 0).performClick(); // the video's close button
		listener.waitToHear("mediaStopped:VIDEO");
		assertEquals(View.GONE, adVideoView(adSpace).getVisibility());

		// The ad's link, as its HTML has it, plays the video again.
		assertTrue(loadedHtml(webView).contains("ad.playVideoJS('" + VIDEO + "','autoPlay','true','false','320px','180px');"));
		// Calls the interface directly with the arguments the HTML shows, as a tap on the ad's
		// link would.
		ad(webView).playVideoJS(VIDEO, "autoPlay", "true", "false", "320px", "180px");
		idle(Duration.ZERO);
		assertEquals(View.VISIBLE, adVideoView(adSpace).getVisibility());
		// Completing the replayed video gives the listener's fourth media event and lets updates
		// go ahead again.
		shadowOf(video).getOnCompletionListener().onCompletion(preparedPlayer(VIDEO));
		assertEquals(Arrays.asList("mediaStarting:VIDEO", "mediaStopped:VIDEO", "mediaStarting:VIDEO", "mediaCompleted:VIDEO"),
				media(listener));
		waitFor(hasNotifications("videoStart", "videoPlayedToEnd"), AdService.notifications());
		// The first notification is the video start, named by the media name given in the call.
		assertEquals("autoPlay", AdService.notifications().get(0).get("mediaName"));

		// Once the video has completed, the same minute of looper time does produce an update, so
		// the "loading" count rises above its earlier value.
		Thread.sleep(300);
		idle(Duration.ofSeconds(61));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Collections.frequency(listener.heard, "loading") > updates;
			}
		}, listener.heard);
	}

	@Test
	public void audioAdPlaysAndItsScriptPausesAndPlaysIt() throws Exception {
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "audio", true, false), listener);
		WSWebView webView = finishLoading(adSpace, "Audio ad");
		listener.waitToHear("mediaStarting:AUDIO"); // its autoPlay audio
		// Two seconds in, so the pause below catches the audio partway through its 5 s.
		idle(Duration.ofSeconds(2));

		String html = loadedHtml(webView);
		assertTrue(html.contains("ad.pauseAudioJS('" + AUDIO + "');"));
		assertTrue(html.contains("ad.playAudioJS('" + AUDIO + "','autoPlay');"));
		ad(webView).pauseAudioJS(AUDIO);
		idle(Duration.ZERO);
		assertEquals(ShadowMediaPlayer.State.PAUSED, last(players).getState());
		ad(webView).playAudioJS(AUDIO, "autoPlay");
		idle(Duration.ofSeconds(3)); // on from where it was paused, to its end at 5 s
		assertEquals(Arrays.asList("mediaStarting:AUDIO", "mediaStarting:AUDIO", "mediaCompleted:AUDIO"),
				media(listener));
		// The notification check ignores order and repeats, so the second "audioStart" needs no
		// second notification to pass.
		waitFor(hasNotifications("audioStart", "audioPaused", "audioStart", "audioPlayedToEnd"), AdService.notifications());

		// Played to its end, it starts again at 0; so does another source after a pause.
		ad(webView).playAudioJS(AUDIO, "autoPlay");
		idle(Duration.ofSeconds(1));
		assertEquals(1000, last(players).getCurrentPositionRaw());
		ad(webView).pauseAudioJS(AUDIO);
		// A source other than the one just paused also starts at 0, not at the paused position.
		ad(webView).playAudioJS(OTHER_AUDIO, "drum");
		idle(Duration.ofSeconds(1));
		assertEquals(1000, last(players).getCurrentPositionRaw());
		adSpace.closeAd();
		listener.waitToHear("mediaStopped:AUDIO");
	}

	@Test
	public void rpcAudioPlaysSendsItsEventsAndFollowsTheAdSpace() throws Exception {
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "banner", true, false), listener);
		WSWebView webView = finishLoading(adSpace, "Banner ad");
		listener.waitToHear("presented");
		String id = playRpcAudio(webView);
		listener.waitToHear("mediaStarting:AUDIO");
		// Progress events come from a polling thread, so the test waits for the first
		// "currentTime" event before checking the others.
		waitFor(hasEvent(webView, "currentTime"));
		// The duration event is in seconds: the 5000 ms source reports duration=5.
		assertTrue(events(webView).containsAll(Arrays.asList("readyState=0", "readyState=2", "duration=5", "state=PLAYING")));

		// A snapshot of the event count, so the check after pause() reads only the events sent
		// since then.
		int sent = events(webView).size();
		adSpace.pause();
		idle(Duration.ZERO);
		assertTrue(eventsSince(webView, sent).contains("state=PAUSED"));
		sent = events(webView).size();
		adSpace.resume();
		idle(Duration.ZERO);
		assertTrue(eventsSince(webView, sent).contains("state=PLAYING"));

		// stop leaves the player paused at position 0 rather than in the stopped state.
		send(webView, "{\"id\":\"3\",\"method\":\"wisp.ai.Audio:stop\",\"params\":[\"" + id + "\"]}");
		assertEquals(ShadowMediaPlayer.State.PAUSED, last(players).getState());
		assertEquals(0, last(players).getCurrentPositionRaw());
		sent = events(webView).size();
		// MEDIA_ERROR_UNKNOWN (1) with the extra MEDIA_ERROR_IO (-1004) comes back to the page as
		// an error event whose code is 1 and whose message carries the extra code.
		last(players).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		idle(Duration.ZERO);
		assertTrue(eventsSince(webView, sent).contains(
				"error={\"code\":1,\"domain\":20,\"name\":\"Media error\",\"message\":\"Extra code: -1004\"}"));
	}

	@Test
	public void rpcVideoFollowsTheAdSoundsActivityAndCloses() throws Exception {
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "banner", true, false), listener);
		WSWebView webView = finishLoading(adSpace, "Banner ad");
		listener.waitToHear("presented");
		ViewGroup adLayout = (ViewGroup) webView.getParent();
		String id = construct(webView, "wisp.ai.Video");
		// While the sounds activity is paused, the video is played without a view.
		adSpace.onAdsoundsActivityPaused();
		send(webView, "{\"method\":\"wisp.ai.Video:!\",\"params\":[\"" + id + "\",\"src\",\"" + VIDEO + "\"]}");
		send(webView, "{\"id\":\"2\",\"method\":\"wisp.ai.Video:play\",\"params\":[\"" + id + "\"]}");
		idle(Duration.ofSeconds(1));
		assertTrue(events(webView).contains("state=PLAYING"));
		// Only the layout's two children from before play remain; no video view was added.
		assertEquals(2, adLayout.getChildCount()); // in the background it plays with no view

		adSpace.onAdsoundsActivityResumed();
		// Setting the source again after the activity resumes is what brings in the view, as the
		// layout's third child.
		send(webView, "{\"method\":\"wisp.ai.Video:!\",\"params\":[\"" + id + "\",\"src\",\"" + VIDEO + "\"]}");
		idle(Duration.ofSeconds(1));
		assertTrue(adLayout.getChildAt(2) instanceof WsVideoView);
		// The play made without a view was reported to the listener as audio, and the play made
		// with a view as video.
		assertEquals(Arrays.asList("mediaStarting:AUDIO", "mediaStarting:VIDEO"), media(listener));

		int sent = events(webView).size();
		send(webView, "{\"id\":\"3\",\"method\":\"wisp.ai.Video:close\",\"params\":[\"" + id + "\"]}");
		assertTrue(eventsSince(webView, sent).contains("state=CLOSED"));
		// Closing removes the video view and leaves the layout with its two original children.
		assertEquals(2, adLayout.getChildCount());
	}

	@Test
	public void mediaSessionClaimsReachTheAppsListener() throws Exception {
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "banner", true, false), listener);
		final List<String> heard = new ArrayList<String>();
		adSpace.setAdMediaSessionEventListener(new AdMediaSessionEventListener() {
			@Override
			public void onMediaSessionStarting(AdSpace adspace) {
				heard.add("starting");
			}

			@Override
			public void onMediaSessionFinished(AdSpace adspace) {
				heard.add("finished");
			}
		});
		WSWebView webView = finishLoading(adSpace, "Banner ad");
		listener.waitToHear("presented");
		String claim = "{\"id\":\"1\",\"method\":\"wisp.ctrl.media.claimSession\",\"params\":[]}";
		String release = "{\"id\":\"2\",\"method\":\"wisp.ctrl.media.releaseSession\",\"params\":[]}";
		// Claims are counted: two claims need two releases before the app hears that the session
		// has finished.
		rpc(webView, claim);
		rpc(webView, claim);
		rpc(webView, release);
		assertEquals("[starting]", heard.toString()); // one session is still claimed
		// The reply to a release carries the request's id.
		assertEquals("2", rpc(webView, release).getString("id"));
		assertEquals("[starting, finished]", heard.toString());
	}

	@Test
	public void videoHandlerResumesOnlyWhatTheAdSpacePaused() throws Exception {
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "video", true, false), listener);
		finishLoading(adSpace, "Video ad");
		listener.waitToHear("mediaStarting:VIDEO");
		VideoView video = videoView(adSpace);
		shadowOf(video).getOnPreparedListener().onPrepared(preparedPlayer(VIDEO));
		adSpace.pause();
		idle(Duration.ZERO);
		// The ad space's pause pauses the video and sends a "videoStopped" notification, and its
		// resume starts the video again.
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
		waitFor(hasNotifications("videoStart", "videoStopped"), AdService.notifications());
		adSpace.resume();
		idle(Duration.ZERO);
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		// Index 1 is the play button, so this pause comes from the viewer and not from the ad
		// space.
		button(adVideoView(adSpace), 1).performClick(); // the viewer pauses it
		idle(Duration.ZERO);
		adSpace.pause();
		adSpace.resume();
		idle(Duration.ZERO);
		// A pause the ad space did not cause survives its pause and resume, so the video stays
		// paused.
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
	}

	@Test
	public void audioHandlerResumesOnlyWhatTheAdSpacePaused() throws Exception {
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "audio", true, false), listener);
		WSWebView webView = finishLoading(adSpace, "Audio ad");
		listener.waitToHear("mediaStarting:AUDIO");
		idle(Duration.ofSeconds(1));
		adSpace.pause();
		adSpace.resume();
		idle(Duration.ZERO);
		// Playing audio that the ad space paused is restarted by its resume.
		assertEquals(ShadowMediaPlayer.State.STARTED, last(players).getState());

		ad(webView).pauseAudioJS(AUDIO);
		adSpace.pause();
		adSpace.resume();
		idle(Duration.ZERO);
		// Audio the script paused is not restarted by the ad space's resume.
		assertEquals(ShadowMediaPlayer.State.PAUSED, last(players).getState());
	}

	@Test
	@Config(shadows = DeviceMediaPlayer.class)
	public void rpcAudioTakesANewSourceWhilePreparingAndOutlivesAMediaError() throws Exception {
		// A 500 ms preparation delay keeps the first player in PREPARING until the new source
		// arrives.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(5000, 500)); // slow to prepare
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "banner", true, false), listener);
		WSWebView webView = finishLoading(adSpace, "Banner ad");
		listener.waitToHear("presented");
		String id = playRpcAudio(webView);
		ShadowMediaPlayer preparing = last(players);
		assertEquals(ShadowMediaPlayer.State.PREPARING, preparing.getState());
		send(webView, "{\"method\":\"wisp.ai.Audio:!\",\"params\":[\"" + id + "\",\"src\",\"" + OTHER_AUDIO + "\"]}");
		// A new source while preparing releases the old player, which reaches END, without calling
		// stop(); under DeviceMediaPlayer, stop() would throw in PREPARING.
		assertEquals(ShadowMediaPlayer.State.END, preparing.getState());
		listener.waitToHear("mediaStarting:AUDIO");
		assertEquals(ShadowMediaPlayer.State.STARTED, last(players).getState());

		int sent = events(webView).size();
		last(players).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		idle(Duration.ZERO);
		// After a media error the player is released rather than kept, and the page still receives
		// the error event.
		assertEquals(ShadowMediaPlayer.State.END, last(players).getState());
		assertTrue(eventsSince(webView, sent).contains(
				"error={\"code\":1,\"domain\":20,\"name\":\"Media error\",\"message\":\"Extra code: -1004\"}"));
	}

	@Test
	@Config(shadows = DeviceMediaPlayer.class)
	public void rpcAudioPausesForABriefFocusLossResumesAfterItAndGivesFocusUpAtItsEnd() throws Exception {
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "banner", true, false), listener);
		WSWebView webView = finishLoading(adSpace, "Banner ad");
		listener.waitToHear("presented");
		playRpcAudio(webView);
		listener.waitToHear("mediaStarting:AUDIO");
		ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
		AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
		// Playback asks for transient focus, and the listener that was passed is kept so the test
		// can drive focus changes.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, audio.getLastAudioFocusRequest().durationHint);

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); // a notification sounds
		assertEquals(ShadowMediaPlayer.State.PAUSED, last(players).getState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); // and is done
		assertEquals(ShadowMediaPlayer.State.STARTED, last(players).getState());
		// Six seconds runs past the 5 s source, so the audio completes and hands back focus
		// through the same listener.
		idle(Duration.ofSeconds(6));
		listener.waitToHear("mediaCompleted:AUDIO");
		assertSame(focus, audio.getLastAbandonedAudioFocusListener());
	}

	@Test
	public void rpcVideoShowsTheControlsItsAdAllowsAndTakesATapAfterAMediaError() throws Exception {
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "banner", true, false), listener);
		final WSWebView webView = finishLoading(adSpace, "Banner ad");
		listener.waitToHear("presented");
		ViewGroup adLayout = (ViewGroup) webView.getParent();
		String id = construct(webView, "wisp.ai.Video");
		// Set before play, while no view exists yet; the bottom bar must still come up hidden.
		send(webView, "{\"method\":\"wisp.ai.Video:!\",\"params\":[\"" + id + "\",\"controls\",false]}"); // before its view
		send(webView, "{\"method\":\"wisp.ai.Video:!\",\"params\":[\"" + id + "\",\"src\",\"" + VIDEO + "\"]}");
		send(webView, "{\"id\":\"2\",\"method\":\"wisp.ai.Video:play\",\"params\":[\"" + id + "\"]}");
		WsVideoView video = (WsVideoView) adLayout.getChildAt(2);
		assertEquals(View.GONE, video.findViewById(VideoLayoutCreator.RELATIVE_BOTTOM_MASTER_ID).getVisibility());

		send(webView, "{\"method\":\"wisp.ai.Video:!\",\"params\":[\"" + id + "\",\"controls\",true]}");
		send(webView, "{\"method\":\"wisp.ai.Video:!\",\"params\":[\"" + id + "\",\"closeButton\",false]}");
		// Only a progress event sent after the two settings shows that the view has taken them.
		final int sent = events(webView).size();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Thread.sleep(100); // the player's progress is polled on a thread of its own
				return eventsSince(webView, sent).toString().contains("currentTime=");
			}
		});
		assertEquals(View.VISIBLE, video.findViewById(VideoLayoutCreator.RELATIVE_BOTTOM_MASTER_ID).getVisibility());
		assertEquals(View.GONE, video.findViewById(VideoLayoutCreator.CLOSE_BUTTON_ID).getVisibility());

		last(players).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		idle(Duration.ZERO);
		// After a media error the video still handles a tap, so performClick returns true.
		assertTrue(video.performClick()); // the viewer taps the video
	}

	/** What an ad's script does to play audio over the bridge: make a wisp.ai.Audio, set its src, play it. */
	private String playRpcAudio(WSWebView webView) throws Exception {
		String id = construct(webView, "wisp.ai.Audio");
		send(webView, "{\"method\":\"wisp.ai.Audio:!\",\"params\":[\"" + id + "\",\"src\",\"" + AUDIO + "\"]}");
		// Has an id, so play is a request that gets a reply; the property set before it does not.
		send(webView, "{\"id\":\"2\",\"method\":\"wisp.ai.Audio:play\",\"params\":[\"" + id + "\"]}");
		return id;
	}

	@Test
	public void rpcPlayerResumesOnlyWhatTheAdSpacePaused() throws Exception {
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "banner", true, false), listener);
		WSWebView webView = finishLoading(adSpace, "Banner ad");
		listener.waitToHear("presented");
		String id = playRpcAudio(webView);
		// The script pauses the audio before the ad space's pause and resume.
		send(webView, "{\"id\":\"3\",\"method\":\"wisp.ai.Audio:pause\",\"params\":[\"" + id + "\"]}");
		int sent = events(webView).size();
		adSpace.pause();
		adSpace.resume();
		idle(Duration.ZERO);
		assertEquals(ShadowMediaPlayer.State.PAUSED, last(players).getState());
		// The resume neither restarts the player nor tells the page it is playing.
		assertFalse(eventsSince(webView, sent).contains("state=PLAYING"));
	}

	@Test
	public void scriptVideoOfAutoHeightPlays() throws Exception {
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "video", true, false), listener);
		WSWebView webView = finishLoading(adSpace, "Video ad");
		listener.waitToHear("mediaStarting:VIDEO");
		ad(webView).playVideoJS(VIDEO, "clip", "false", "false", "320px", "auto");
		idle(Duration.ZERO);
		// A second start shows that a video with an "auto" height played.
		assertEquals(2, Collections.frequency(listener.heard, "mediaStarting:VIDEO"));

		// An auto width keeps the given height: the video is taller than the ad's own 320x50.
		ad(webView).playVideoJS(VIDEO, "clip", "false", "false", "auto", "auto");
		idle(Duration.ZERO);
		ViewGroup.LayoutParams adSize = adVideoView(adSpace).getLayoutParams();
		ad(webView).playVideoJS(VIDEO, "clip", "false", "false", "auto", "180px");
		idle(Duration.ZERO);
		ViewGroup.LayoutParams given = adVideoView(adSpace).getLayoutParams();
		// Compares height/width ratios without division: the video with a given 180px height is
		// proportionally taller than the one sized by auto width and height.
		assertTrue(given.height * adSize.width > adSize.height * given.width);
	}

	@Test
	public void scriptVideoCountsDownInAHalfHourZoneAndATapPausesIt() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The countdown must read 00:30 for a 30000 ms video even when the default zone has a
		// half-hour offset.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // 5:30 ahead of UTC
		try {
			AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "video", true, false), listener);
			WSWebView webView = finishLoading(adSpace, "Video ad");
			listener.waitToHear("mediaStarting:VIDEO");
			ad(webView).playVideoJS(VIDEO, "clip", "false", "false", "320px", "180px");
			idle(Duration.ZERO);
			VideoView video = videoView(adSpace);
			shadowOf(video).setDuration(30000);
			shadowOf(video).getOnPreparedListener().onPrepared(preparedPlayer(VIDEO));
			idle(Duration.ZERO);
			assertEquals("00:30", remainingTime(adVideoView(adSpace)));
			assertFalse(adVideoView(adSpace).isBuffering()); // prepared, and no buffering info came

			long now = SystemClock.uptimeMillis(); // the viewer taps the video once
			// A down and an up 100 ms apart at the same point make one tap, which pauses the
			// video.
			video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
			video.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 10, 0));
			idle(Duration.ZERO);
			assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
		} finally {
			// Restores the default zone so that later tests run in the zone they started with.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void scriptAudioThatCannotBeOpenedIsReportedAsAMediaError() throws Exception {
		String missing = "https://engine.adnetwork.example/files/missing.mp3";
		// Opening this source makes the shadow player throw the IOException.
		ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("no such file"));
		AdSpace adSpace = addAdSpace(activity, new AdSpace(activity, "audio", true, false), listener);
		WSWebView webView = finishLoading(adSpace, "Audio ad");
		listener.waitToHear("mediaStarting:AUDIO");
		ad(webView).playAudioJS(missing, "missing");
		idle(Duration.ZERO);
		// The failed open reaches the listener as a media error, and the last error it was handed
		// is a MediaException.
		assertTrue(listener.heard("error:" + ExceptionTypes.MEDIA_ERROR));
		assertTrue(last(listener.errors) instanceof MediaException);
	}

	/*
	 * What the tests share
	 */

	private static void idle(Duration duration) {
		// Runs the main-looper tasks due within the duration while advancing its clock;
		// Duration.ZERO runs only those due now.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	private static JSHandler ad(WebView webView) {
		// The object the SDK registered on the web view under the name "ad", which the ad's HTML
		// calls as ad.playVideoJS and so on.
		return (JSHandler) shadowOf(webView).getJavascriptInterface("ad");
	}

	private static void send(WebView webView, String message) throws Exception {
		// The "sdk" bridge's message(String) is called through reflection, as the page's script
		// would call it. The looper is then idled so that replies and posted work have run before
		// the test goes on.
		Object bridge = shadowOf(webView).getJavascriptInterface("sdk");
		bridge.getClass().getMethod("message", String.class).invoke(bridge, message);
		idle(Duration.ZERO);
	}

	/** Creates an instance of an RPC class as the ad's script does, and gives its id. */
	private static String construct(WebView webView, String rpcClass) throws Exception {
		// "Class~" asks the bridge to construct an instance; the reply's result.id names it in
		// later messages.
		return rpc(webView, "{\"id\":\"1\",\"method\":\"" + rpcClass + "~\",\"params\":[]}").getJSONObject("result").getString("id");
	}

	/** The instance events sent to a web view's page so far, as "name=value". */
	private static List<String> events(WebView webView) throws Exception {
		List<String> events = new ArrayList<String>();
		// Reads a copy of the recorded scripts and keeps only those setting a property (":!"),
		// whose params are id, name and value. For example, params ["7","state","PLAYING"] give
		// "state=PLAYING", and a number value such as 5 gives "duration=5".
		for (String script : new ArrayList<String>(((RecordingWebView) Shadow.extract(webView)).scripts)) {
			if (script.contains(":!")) {
				JSONArray params = rpcMessage(script).getJSONArray("params");
				events.add(params.getString(1) + "=" + params.get(2));
			}
		}
		return events;
	}

	private static List<String> eventsSince(WebView webView, int count) throws Exception {
		List<String> events = events(webView);
		// A view of the events after the first count; count must come from an earlier events()
		// size, not be larger than the current one.
		return events.subList(count, events.size());
	}

	private static Callable<Boolean> hasEvent(final WebView webView, final String name) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Each check first sleeps 100 ms so the progress thread has time to send.
				Thread.sleep(100); // the player's progress is polled on a thread of its own
				return events(webView).toString().contains(name + "=");
			}
		};
	}

	/** The media events the listener heard, in order. */
	private static List<String> media(AdSpaceTestSupport.Listener listener) {
		List<String> media = new ArrayList<String>();
		// Copies the heard list before filtering it, keeping only the events that start with
		// "media", in order.
		for (String event : new ArrayList<String>(listener.heard)) {
			if (event.startsWith("media")) {
				media.add(event);
			}
		}
		return media;
	}

	private static <T> T last(List<T> list) {
		// Throws on an empty list, for example when no player has been made yet.
		return list.get(list.size() - 1);
	}

	private static MediaPlayer preparedPlayer(String url) throws Exception {
		// Uses a source registered in setUp, so prepare() succeeds at once.
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(url);
		player.prepare();
		return player;
	}

	private static AdVideoView adVideoView(AdSpace adSpace) {
		// Returns the first direct child of the ad space that is an AdVideoView, or null if there
		// is none.
		for (int i = 0; i < adSpace.getChildCount(); i++) {
			if (adSpace.getChildAt(i) instanceof AdVideoView) {
				return (AdVideoView) adSpace.getChildAt(i);
			}
		}
		return null;
	}

	/** The remaining time that the video view's header shows. */
	private static String remainingTime(ViewGroup group) {
		// Searches depth first and returns the first TextView's text, taken here to be the
		// remaining time; it returns null if there is no TextView.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView) {
				return ((TextView) child).getText().toString();
			} else if (child instanceof ViewGroup) {
				String text = remainingTime((ViewGroup) child);
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}

	private static VideoView videoView(AdSpace adSpace) {
		AdVideoView adVideoView = adVideoView(adSpace);
		// Expects an AdVideoView to be present; returns its first VideoView child, or null if
		// there is none.
		for (int j = 0; j < adVideoView.getChildCount(); j++) {
			if (adVideoView.getChildAt(j) instanceof VideoView) {
				return (VideoView) adVideoView.getChildAt(j);
			}
		}
		return null;
	}

	/** The image buttons of the video view's bars in their order: close, play, logo, maximize. */
	private static ImageButton button(ViewGroup group, int index) {
		List<ImageButton> buttons = new ArrayList<ImageButton>();
		// Collects every image button depth first, so an index counts buttons across all bars in
		// view order.
		collectButtons(group, buttons);
		return buttons.get(index);
	}

	private static void collectButtons(ViewGroup group, List<ImageButton> buttons) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ImageButton) {
				buttons.add((ImageButton) child);
			} else if (child instanceof ViewGroup) {
				collectButtons((ViewGroup) child, buttons);
			}
		}
	}

	private static Callable<Boolean> hasNotifications(final String... operations) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<String> received = new ArrayList<String>();
				for (Map<String, String> notification : AdService.notifications()) {
					received.add(notification.get("operation"));
				}
				// Holds once every named operation appears among the notifications received so
				// far, in any order; a repeated name needs only one match.
				return received.containsAll(Arrays.asList(operations));
			}
		};
	}
}

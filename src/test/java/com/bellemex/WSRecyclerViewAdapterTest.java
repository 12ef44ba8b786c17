/*
 * Puts one AdSpace row into a RecyclerView through a WSRecyclerViewAdapter subclass and lets its
 * banner load and send the next request. It then detaches the adapter and checks two things: the
 * web view was blanked, and 120 s of simulated time brings no further ad request.
 */
package com.bellemex;

import static com.bellemex.AdSpaceTestSupport.finishLoading;
import static com.bellemex.AdSpaceTestSupport.startHost;
import static com.bellemex.AdSpaceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bellemex.internal.views.WSWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.adservice.AdService;

/**
 * Ad spaces in an app's RecyclerView: the adapter destroys those it bound when it is detached.
 */
@RunWith(RobolectricTestRunner.class)
public class WSRecyclerViewAdapterTest {

	/** An app's adapter: one ad space row. */
	static class AppAdapter extends WSRecyclerViewAdapter {
		/**
		 * Keeps every AdSpace the adapter creates, so the test can reach the one bound row.
		 */
		final List<AdSpace> made = new ArrayList<AdSpace>();
		final AdSpaceTestSupport.Listener listener = new AdSpaceTestSupport.Listener();

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// With true, true the space loads at once and keeps updating, so a stopped cycle shows
			// up as an unchanged request count.
			AdSpace adSpace = new AdSpace(parent.getContext(), "banner", true, true);
			adSpace.setAdEventListener(listener);
			made.add(adSpace);
			return new RecyclerView.ViewHolder(adSpace) {
			};
		}

		@Override
		public int getItemCount() {
			// A single item, so exactly one view holder is created.
			return 1;
		}
	}

	@Test
	public void adSpacesBoundInTheListAreDestroyedWhenTheAdapterIsDetached() throws Exception {
		Activity activity = startHost();
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		AppAdapter adapter = new AppAdapter();
		list.setAdapter(adapter);
		activity.setContentView(list);
		// Measuring and laying out at 480×800 makes the RecyclerView create and bind its row;
		// before this, made is empty.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals(1, adapter.made.size());
		AdSpace adSpace = adapter.made.get(0);
		WSWebView webView = finishLoading(adSpace, "Banner ad");
		waitFor(adapter.listener.hears("presented"));
		adapter.listener.waitToHear("prefetch:NO_MEDIA"); // the next banner's request, sent after the first came back
		// Counted after the follow-up request, so any later request would come from an update
		// cycle that detaching should have stopped.
		int requests = AdService.requests("/map/engine/sdk").size();

		// Detaching the adapter is the point at which the bound ad spaces are destroyed.
		list.setAdapter(null);

		// about:blank as the last URL loaded is how the destroyed web view shows.
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		assertEquals(requests, AdService.requests("/map/engine/sdk").size());
	}
}

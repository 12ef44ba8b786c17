/*
 * Checks how WSInternalBrowserFactory picks an in-app browser for an activity: with no custom-tabs
 * provider it gives the modal dialog browser, and with one it gives the custom-tabs browser. The
 * first test follows the modal browser's state events through launch, display and a back-key
 * dismissal. The second registers two apps that handle http links in the shadow package manager,
 * only one of which also offers the custom-tabs service.
 */
package com.bellemex.internal.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.customtabs.CustomTabsService;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class WSInternalBrowserFactoryTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void withoutCustomTabsThePageOpensInTheModalWebViewUntilBackCloses() {
		final List<String> states = new ArrayList<String>();
		WSInternalBrowser browser = WSInternalBrowserFactory.getWSInternalBrowser(activity);
		// No package registers a custom-tabs service here, so the factory falls back to the modal
		// dialog browser.
		assertTrue(browser instanceof WSModalDialogInternalBrowser);

		browser.setStateEventListener(new StateEventListener() {
			public void onReady() { states.add("ready"); }
			public void onShown() { states.add("shown"); }
			public void onDismissed() { states.add("dismissed"); }
			public void onError(WSInternalBrowserException e) { states.add("error"); }
		});
		browser.launchUrl("https://www.example.com/offer");
		// The dialog is looked up only after the main looper has run what launchUrl queued.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog modal = ShadowDialog.getLatestDialog();
		assertTrue(modal.isShowing());

		// A single back-key up event is enough to dismiss the dialog and fire onDismissed.
		modal.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		assertFalse(modal.isShowing());
		// Each state is heard once, in order, and onError never fires.
		assertEquals("[ready, shown, dismissed]", states.toString());
	}

	@Test
	public void aBrowserServingCustomTabsIsChosenOverOneThatDoesNot() {
		ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
		for (String browser : new String[] { "org.plain.browser", "org.tabs.browser" }) {
			ComponentName page = new ComponentName(browser, browser + ".Page");
			packageManager.addActivityIfNotPresent(page);
			// Both apps get a VIEW filter for http in the default category, so both resolve as
			// browsers.
			IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
			web.addCategory(Intent.CATEGORY_DEFAULT);
			web.addDataScheme("http");
			packageManager.addIntentFilterForActivity(page, web);
		}
		ComponentName tabs = new ComponentName("org.tabs.browser", "org.tabs.browser.Tabs");
		packageManager.addServiceIfNotPresent(tabs);
		// Only the tabs app's service answers the custom-tabs connection action, which is what
		// sets its package apart from the plain one.
		packageManager.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));

		assertEquals("org.tabs.browser", WSCustomTabsHelper.getPackageNameToUse(activity));
		assertTrue(WSInternalBrowserFactory.getWSInternalBrowser(activity) instanceof WSChromeCustomTab);
	}
}

/*
 * Checks that FileCacheManager, once full, evicts its oldest ad and deletes the media file
 * downloaded for it. The test starts the local ad service, reads a video ad from its folder,
 * caches it with its media, and then inserts three small HTML ads until the first one drops out.
 */
package com.bellemex.internal.managers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bellemex.AdInfo;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.util.IOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.adservice.AdService;

@RunWith(RobolectricTestRunner.class)
public class FileCacheManagerTest {

	private static AdInfo ad(String adId, String json) throws Exception {
		// Rewrites only the first adId in the JSON, so each copy counts as a distinct ad.
		return new AdInfo(json.replaceFirst("\"adId\":\\s*\"[^\"]*\"", "\"adId\": \"" + adId + "\""));
	}

	@Test
	public void anAdPushedOutOfTheFullCacheTakesItsMediaFilesWithIt() throws Exception {
		AdService.start();
		Context context = RuntimeEnvironment.getApplication();
		String video = new String(Files.readAllBytes(Paths.get(System.getProperty("adservice.dir"), "ads", "video.json")), "UTF-8");
		FileCacheManager cache = new FileCacheManager(context, new DeviceInfo(context));

		AdInfo oldest = ad("oldest", video);
		cache.insert(oldest);
		cache.downloadMediaFiles(oldest);
		String src = oldest.getContentObject().getVideos().get(0).getSrc();
		assertTrue(IOUtils.getCachedFile(context, src).exists());

		for (String adId : new String[] { "second", "third", "fourth" }) {
			cache.insert(ad(adId, "{\"status\":\"ok\",\"adId\":\"x\",\"code\":\"<p/>\"}"));
		}
		assertFalse(cache.isCached(oldest));
		assertFalse(IOUtils.getCachedFile(context, src).exists());
	}
}

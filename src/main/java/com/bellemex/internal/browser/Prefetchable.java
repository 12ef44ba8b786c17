/*
 * A single-method interface. A false answer only means the preload was not taken.
 */
package com.bellemex.internal.browser;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;

/**
 * A browser that can load a page ahead of showing it. This is only a hint: it returns false when
 * the browser cannot take it yet.
 */
public interface Prefetchable {

    boolean mayLaunchUrl(Uri uri, Bundle extras, List<Bundle> otherLikelyBundles);

}

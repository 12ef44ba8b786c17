/*
 * Static helper only. It resolves which installed activities handle a plain web URL, then keeps
 * those whose package also offers the Custom Tabs connection service.
 */
package com.bellemex.internal.browser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsService;

import java.util.List;

/**
 * Finds the browser to bind for Custom Tabs.
 */
public final class WSCustomTabsHelper {

    /**
     * Private, so the helper is never instantiated.
     */
    private WSCustomTabsHelper() {
    }

    /**
     * The package of the default browser when it serves Custom Tabs, else of the first installed
     * browser that does, else an empty string. Never null.
     */
    public static String getPackageNameToUse(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Any http URL works here; it serves only to find the apps that view web pages.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));

        // When no default browser is set, this may resolve to the system chooser. Its package then
        // matches no browser, so the first supporting package is returned.
        ResolveInfo defaultViewHandler = packageManager.resolveActivity(viewIntent, 0);
        String defaultPackage = defaultViewHandler != null && defaultViewHandler.activityInfo != null
                ? defaultViewHandler.activityInfo.packageName : null;

        String firstSupporting = "";
        List<ResolveInfo> viewHandlers = packageManager.queryIntentActivities(viewIntent, 0);
        for (ResolveInfo viewHandler : viewHandlers) {
            String packageName = viewHandler.activityInfo.packageName;
            Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(packageName);
            // A non-null service means this package can be bound for Custom Tabs.
            if (packageManager.resolveService(serviceIntent, 0) != null) {
                if (packageName.equals(defaultPackage)) {
                    return packageName;
                }
                // Only the first supporting package in query order is kept as the fallback.
                if (firstSupporting.isEmpty()) {
                    firstSupporting = packageName;
                }
            }
        }
        // Callers must test for an empty string, not null.
        return firstSupporting;
    }

}

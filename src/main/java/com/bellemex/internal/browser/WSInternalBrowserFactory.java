/*
 * Picks the browser implementation: a Chrome Custom Tab when WSCustomTabsHelper finds a package to
 * bind, otherwise the modal dialog browser.
 */
package com.bellemex.internal.browser;

import android.content.Context;

public class WSInternalBrowserFactory {

    private WSInternalBrowserFactory(){
    }

    public static WSInternalBrowser getWSInternalBrowser(Context context){
        if (!WSCustomTabsHelper.getPackageNameToUse(context).isEmpty()) {
            return new WSChromeCustomTab(context);
        }
        return new WSModalDialogInternalBrowser(context);
    }

}

/*
 * Holds the sid string for an ad space, which is either set directly or read from the "sid"
 * attribute of the XML layout that declared the view.
 */
package com.bellemex.adspace.helpers;

import android.content.Context;
import android.util.AttributeSet;

public class SidHelper {

    private String sid;


    public SidHelper(String sid) {
        this.sid = sid;
    }

    /**
     * @return object sid
     */

    public String getSid() {
        return sid;
    }


    /**
     * Set the sid for the helper object
     */

    public void setSid(String sid) {
        this.sid = sid;
    }

    /**
     * Parse SID from the specified AttributeSet
     */

    public void parseSIDFromAttributeSet(Context context, AttributeSet attrs) {
        final String xmlns = "http://schemas.android.com/apk/res/" + context.getPackageName();
        String rawSID = attrs.getAttributeValue(xmlns, "sid");
        // A missing attribute gives a fixed placeholder sid rather than null.
        if (rawSID == null) {
            rawSID = "no_sid_in_xml";
        }
        // A value starting with "@" is a resource reference, so "@2131099" is parsed to 2131099
        // and resolved to a string through the app's resources.
        if (!rawSID.startsWith("@")) {
            sid = rawSID;
        } else {
            sid = context.getResources().getString(Integer.parseInt(rawSID.substring(1)));
        }
    }
}

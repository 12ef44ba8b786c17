package com.bellemex.internal.linking;

import org.json.JSONObject;

/**
 * Receives the linking service's JSON answer, or null when there was none.
 */
public interface ServiceResponseListener {
	void onResponse(JSONObject jsonObject);
}

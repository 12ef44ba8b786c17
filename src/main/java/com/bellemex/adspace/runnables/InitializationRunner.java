/*
 * Runs start-up steps for an ad space: passes any session key index to the ad manager as a URL
 * parameter, asks for a location update when a location manager exists and GPS is on, then
 * publishes the stored exception log.
 */
package com.bellemex.adspace.runnables;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.internal.managers.ProvisionManager;

public class InitializationRunner implements Runnable {

	private AdSpaceController controller;

	public InitializationRunner(AdSpaceController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		Object sessionKeyIndex = ProvisionManager.sharedInstance(
				controller.model().getDeviceInfo()).getSessionKeyIndex();

		if (sessionKeyIndex != null) {
			controller.model().getAdManager().setExtraURLParameter("sessionKeyIndex",
							(String) sessionKeyIndex);
		}

		if (controller.getLocationManager() != null
				&& controller.isGPSEnabled()) {
			controller.getLocationManager().requestLocationUpdate();
		}

		controller.publishExistingExceptionLog();
	}

}

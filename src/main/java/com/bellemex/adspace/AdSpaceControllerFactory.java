/*
 * Builds the controller for an ad space from either code arguments or layout attributes. Both
 * entry points end in create, which puts the sid helper and the behaviour on a fresh model before
 * the controller is made. Each controller therefore gets its own model.
 */
package com.bellemex.adspace;

import android.util.AttributeSet;

import com.bellemex.AdSpace;
import com.bellemex.adspace.helpers.SidHelper;
import com.bellemex.adspace.models.AdBehaviour;

/**
 * Builds an ad space's model, with its sid and behaviour, and the controller on it.
 */
public class AdSpaceControllerFactory {

	public AdSpaceController initFromCode(AdSpace adSpace, String sid, boolean autoStart, boolean autoUpdate, boolean gpsEnabled) {
		// The three flags go to AdBehaviour unchanged, in the order autoStart, autoUpdate,
		// gpsEnabled.
		return create(adSpace, new SidHelper(sid), new AdBehaviour(autoStart, autoUpdate, gpsEnabled));
	}

	/**
	 * The sid comes from the layout; an ad space from a layout starts and updates only when told to.
	 */
	public AdSpaceController initFromXml(AdSpace adSpace, AttributeSet attrs) {
		SidHelper sidHelper = new SidHelper(null);
		// The helper starts with a null sid and takes its value from the layout attributes;
		// reading them needs the ad space's context.
		sidHelper.parseSIDFromAttributeSet(adSpace.getContext(), attrs);
		return create(adSpace, sidHelper, new AdBehaviour(false, false, true));
	}

	private AdSpaceController create(AdSpace adSpace, SidHelper sidHelper, AdBehaviour adBehaviour) {
		AdSpaceModel model = new AdSpaceModel();
		model.setSidHelper(sidHelper);
		model.setAdBehaviour(adBehaviour);
		return new AdSpaceController(adSpace, model);
	}
}

/*
 * Mutable holder for the state of one ad space, read and written through getters and setters.
 * initialize must run after an AdBehaviour has been set, because it reads the regulated-mode flag
 * from it. initialize then creates the DeviceInfo, a zero-sized frame, the AdManager and an empty
 * exception list. addExceptionLog depends on initialize having run, and getSid depends on
 * setSidHelper having run.
 */
package com.bellemex.adspace;

import android.content.Context;
import android.location.Location;

import com.bellemex.AdInfo;
import com.bellemex.adspace.helpers.SidHelper;
import com.bellemex.adspace.models.AdBehaviour;
import com.bellemex.adspace.models.AdEndAction;
import com.bellemex.adspace.models.AdSpaceFrame;
import com.bellemex.adspace.models.RunTaskState;
import com.bellemex.exception.WSException;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.entity.AVMediaObject;
import com.bellemex.internal.entity.AdAnimationObject;
import com.bellemex.internal.entity.AdDimensionObject;
import com.bellemex.internal.managers.AdManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds the state of adspace.
 */
public class AdSpaceModel{
	/* adspace dynamic unique ID for the layout */
	public int PARENT_VIEW_SWITCHER_ID = 150001;
	
	/*model objects*/
	private AdManager adManager;
    private AdInfo currentAdInfo;
	private DeviceInfo deviceInfo;
	private AdAnimationObject adAnimation = null;
	private SidHelper sidHelper;
	/**
	 * adHtml starts as an empty string rather than null.
	 */
	private String adHtml = "";
	private AdSpaceFrame frame;
	private AdBehaviour adBehaviour;
	private AVMediaObject autoPlayMedia;
	private Location  userCurrentLocation;
	/**
	 * If nothing else sets it, the default end action is DESTROY.
	 */
	private AdEndAction defaultAdEndAction = AdEndAction.DESTROY;
    /**
     * The run state starts as READY.
     */
    private RunTaskState adSpaceRunTaskState = RunTaskState.READY;
    private AdDimensionObject adDimension;
    /**
     * This list stays null until initialize or setExceptionLogHolder assigns it.
     */
    private List<WSException> exceptionLogHolder;
    private boolean autoUpdate;
    
    /*Constructor which doesnt do anything*/
    protected AdSpaceModel(){
    	
    }
    
	public AdManager getAdManager() {
		return adManager;
	}
	
	public void setAdManager(AdManager adManager) {
		this.adManager = adManager;
	}
	
	public AdInfo getCurrentAdInfo() {
		return currentAdInfo;
	}
	
	public void setCurrentAdInfo(AdInfo currentAdInfo) {
		this.currentAdInfo = currentAdInfo;
	}
	
	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}
	
	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
	
	public AdAnimationObject getAdAnimation() {
		return adAnimation;
	}
	
	public void setAdAnimation(AdAnimationObject adAnimation) {
		this.adAnimation = adAnimation;
	}
	
	public SidHelper getSidHelper() {
		return sidHelper;
	}
	
	public void setSidHelper(SidHelper sidHelper) {
		this.sidHelper = sidHelper;
	}
	
	public String getAdHtml() {
		return adHtml;
	}
	
	public void setAdHtml(String adHtml) {
		this.adHtml = adHtml;
	}
	
	public AdSpaceFrame getFrame() {
		return frame;
	}
	
	public void setFrame(AdSpaceFrame frame) {
		this.frame = frame;
	}
	
	public AdBehaviour getAdBehaviour() {
		return adBehaviour;
	}
	
	public void setAdBehaviour(AdBehaviour adBehaviour) {
		this.adBehaviour = adBehaviour;
	}
	
	public AVMediaObject getAutoPlayMedia() {
		return autoPlayMedia;
	}
	
	public void setAutoPlayMedia(AVMediaObject autoPlayMedia) {
		this.autoPlayMedia = autoPlayMedia;
	}
	
	public Location getUserCurrentLocation() {
		return userCurrentLocation;
	}
	
	public void setUserCurrentLocation(Location userCurrentLocation) {
		this.userCurrentLocation = userCurrentLocation;
	}
	
	public AdEndAction getDefaultAdEndAction() {
		return defaultAdEndAction;
	}
	
	public void setDefaultAdEndAction(AdEndAction defaultAdEndAction) {
		this.defaultAdEndAction = defaultAdEndAction;
	}
	
	public RunTaskState getAdSpaceRunTaskState() {
		return adSpaceRunTaskState;
	}
	
	public void setAdSpaceRunTaskState(RunTaskState adSpaceRunTaskState) {
		this.adSpaceRunTaskState = adSpaceRunTaskState;
	}
	
	public AdDimensionObject getAdDimension() {
		return adDimension;
	}
	
	public void setAdDimension(AdDimensionObject adDimension) {
		this.adDimension = adDimension;
	}
	
	public List<WSException> getExceptionLogHolder() {
		return exceptionLogHolder;
	}
	
	public void setExceptionLogHolder(List<WSException> exceptionLogHolder) {
		this.exceptionLogHolder = exceptionLogHolder;
	}
	
	/**
	 * 
	 * @param adContext
	 * @param adSpaceController
	 */
	public void initialize(Context adContext, AdSpaceController adSpaceController){
		// loading DeviceInfo
		this.deviceInfo = new DeviceInfo(adContext);
		// adBehaviour must be set before initialize is called; if it is null, this line throws a
		// NullPointerException.
		this.deviceInfo.setRegulatedMode(this.adBehaviour.isRegulatedModeEnabled());
		// initialising AdSpaceFrame values
		this.frame = new AdSpaceFrame(0, 0, 0, 0);
		// AdManager assignment
		this.adManager = new AdManager(adContext, adSpaceController);
		// Any list assigned earlier through setExceptionLogHolder is replaced here, and the
		// exceptions already logged in it are dropped.
		this.exceptionLogHolder = new ArrayList<WSException>();
	}
	
	/**
	 * 
	 * @param exception
	 */
	public void addExceptionLog(WSException exception){
		// Calling this before the list exists throws a NullPointerException.
		this.exceptionLogHolder.add(exception);
	}
	
	/**
	 * Returns sid.
	 */
	public String getSid() {
		// setSidHelper must have been called first; otherwise this throws a NullPointerException.
		return this.sidHelper.getSid();
	}
	
	public void setCoordinates(Location location) {
		// A null location is ignored and the last known location is kept. By contrast,
		// setUserCurrentLocation(null) clears it.
		if(location != null)
			this.userCurrentLocation = location;
	}
    
    /**
     * Method to check if there is media to auto play
     */
    public boolean hasAutoPlayMedia(){
		// Returns true exactly when autoPlayMedia has been set to a non-null value.
		if(getAutoPlayMedia() != null)
			return true;
		else
			return false;
    }
}

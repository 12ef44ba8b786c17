package com.bellemex.internal.managers;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.bellemex.AdInfo;
import com.bellemex.AdInfo.AdStatus;
import com.bellemex.AdInfo.AdType;
import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.handlers.AdQueueHandler;
import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.exception.BandwidthExceedException;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.exception.InsufficientPermissionException;
import com.bellemex.exception.NetworkException;
import com.bellemex.exception.NoAdException;
import com.bellemex.exception.WSBidException;
import com.bellemex.exception.WSException;
import com.bellemex.interfaces.BidRequestListener;
import com.bellemex.internal.entity.PerfReq;
import com.bellemex.internal.entity.PerfReq.PerformanceStatus;
import com.bellemex.internal.entity.WSBidObject;
import com.bellemex.internal.interfaces.AdSpaceActionHandler;
import com.bellemex.internal.managers.tasks.AdSpaceBiddingTask;
import com.bellemex.internal.managers.tasks.AdTask;
import com.bellemex.internal.managers.tasks.AdTaskContext;
import com.bellemex.internal.managers.tasks.PrefetchAdTask;
import com.bellemex.internal.managers.tasks.RunAdTask;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.WSTaskScheduler;
import com.bellemex.internal.util.WSURLEncoder;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;

/**
 * This class handles:
 * 		1. Prefetch Requests.
 * 		2. Ad information calls
 * 		3. Bid information call
 * After an ad is run, the next run is scheduled for the update frequency given with the ad.
 * While issuing actions the appropriate results are notified to the controller class using interface.
 */
public final class AdManager {
	
    private static final String TAG = AdManager.class.getName();

	// update frequency in seconds used after an error or a no ad response.
	private static final long ERROR_UPDATE_FREQUENCY = 60;

	// this is the frequency in seconds for the second ad request
	// the value will be continuously modified according to the response from the server
    // the default initial value is 60 seconds.
	private long updateFrequency = ERROR_UPDATE_FREQUENCY;

	// this is the time threshold between 2 successive ad requests in milliseconds,
	// i.e. if ad requests are made closer to each other than this threshold time,
	// they will be rejected
	private static final long CONCURRENT_REQUEST_THRESHOLD = 250; // in milliseconds

	
	private static final int SECOND_TO_MILISECOND_CONVERSION_UNIT = 1000;

	// this is the time stamp of the last made ad request, it will persist across ads
	private long lastUpdateTime = -1;

	// this boolean indicates whether the ad updates have been paused or not
	private Boolean isPaused = false;

	// task scheduler
	private WSTaskScheduler taskScheduler;

	// http manger for raw delivery access. 
	private HttpManager httpManager;

	// reference to a handler to perform ad actions
	private AdSpaceActionHandler adSpaceActionController;

	// Async task instance of the prefetch ad task.
	private AsyncTask prefetchAsyncTask;

	// async task instance of the run ad task
	private AsyncTask runAsyncTask;

	//async task instance of the bidding task
	private AsyncTask bidAsyncTask;

	// ad task context which holds the resources and the parameters that are required by the ad task.
	private AdTaskContext adTaskContext;

	// ad url helper instance that helps to prepare the request url.
	private AdUrlHelper urlHelper;

	private AdSpaceController adSpaceController;

	private BidRequestListener bidRequestListener;

	
	// constructor
	public AdManager(Context context, AdSpaceController adSpaceController)
	{
		this.adSpaceController = adSpaceController;
		this.httpManager = new HttpManager();
		// adTaskContext must be built before urlHelper, which takes its performance measurer.
		this.adTaskContext = new AdTaskContext(this, context, adSpaceController.getDeviceInfo());
		this.taskScheduler = new WSTaskScheduler();
		this.urlHelper = new AdUrlHelper(adTaskContext.getPerformanceMeasurer(), adSpaceController.getDeviceInfo(), adSpaceController.getSid());
	}

	public void reset(String sid, Location userLocation) {
		setCurrentUserLocation(userLocation);
		// The queued ads and the request cache for the given sid are cleared together, so no ad
		// from the old request state is run.
		adSpaceController.getQueueHandler().clearQueue();
		urlHelper.clearRequestCache(sid);
	}

	public boolean setExtraURLParameter(String key, String value) {
		return urlHelper.setExtraURLParameter(key, value);
	}

	public boolean removeExtraURLParameter(String key) {
		return urlHelper.removeExtraURLParameter(key);
	}

	public Map<String, String> getExtraURLParameters() {
		return urlHelper.getExtraURLParameters();
	}

	public void clearExtraURLParameters() {
		urlHelper.clearExtraURLParameters();
	}

	/**
	 * prefetchAd - creates an asynchronous task and executes it.
	 */
	public void prefetchAd() {
		// Only the latest prefetch task is kept, so cleanUp can cancel only that one.
		prefetchAsyncTask = new PrefetchAdTask(adTaskContext).execute();
	}

	/**
	 * runAd - creates an asynchronous run ad task and executes it.
	 */
	public void runAd() {
		runAsyncTask = new RunAdTask(adTaskContext).execute();
	}

	/**
	 * requestBids - create an bidding task and execute them.
	 */
	public void requestBids(String currency, BidRequestListener bidRequestListener) {
		// The field is replaced on each call, so results of earlier bid tasks go to the latest
		// listener.
		this.bidRequestListener = bidRequestListener;
		bidAsyncTask = new AdSpaceBiddingTask(currency, adTaskContext).execute();
	}

	/**
	 * getNextAdInfo - gets the next AdInfo element from the Ad queue.
	 * 
	 * @return next AdInfo element
	 */
	public AdInfo getNextAdInfo()
	{
		return adSpaceController.getQueueHandler().getNextElement();
	}

	/**
	 * disconnectHttpConnection - disconnects the current running http request.
	 */
	public void disconnectHttpConnection() {
		httpManager.disconnect();
	}


	/**
	 * sets the stop indicator of the file cache manager.
	 * @param stop
	 */
	public void stopPrefetchCaching(boolean stop)
	{
		//do not proceed caching if the thread is killed.
		adTaskContext.getFileCacheManager().setStopIndicator(stop);
	}

	/**
	 * onRunAd - takes the next ad from the queue and passes it to the action handler.
	 * With auto update on, the next update is scheduled and the next ad is prefetched.
	 */
	public void onRunAd() {
		
		AdQueueHandler queue = adSpaceController.getQueueHandler();
		// With no action handler or an empty queue, nothing is run and no further update is
		// scheduled from here.
		if (adSpaceActionController != null && !queue.isQueueEmpty()) {
			AdInfo adInfo = queue.poll();
			// This must come before startAdUpdate below, so the next run waits the interval given
			// by this ad, not the previous one.
			updateFrequency = adInfo.getUpdateFrequency();
			adSpaceActionController.onRunAd(adInfo);
			
			// Scheduling first and then prefetching refills the queue before the scheduled run
			// polls it.
			if (adSpaceController.model().getAdBehaviour().isAutoUpdate()) {
				startAdUpdate();
				prefetchAd();
			}
		}
	}

	/**
	 * onBiddingDone - is a callback method, which get invoked whenever the bid information is received.
	 * This will invoke #onBidReceived of the bid request listener.
	 * @param adInfoWithBidInfo
	 */
	public void onBiddingDone(AdInfo adInfoWithBidInfo) {
		
		if(bidRequestListener != null){
			
			// The listener always gets exactly one of a bid or an exception, never both.
			if(adInfoWithBidInfo.getStatus() == AdStatus.OK){
				if (adInfoWithBidInfo.getBid() != null) {
					WSBidObject bid = adInfoWithBidInfo.getBid();
					// The bid gets the current action handler, which is null after cleanUp.
					bid.setAdSpaceActionHandler(adSpaceActionController);
					bidRequestListener.onBidReceived( bid , null);
				} else {
					bidRequestListener.onBidReceived( null, new WSBidException() );
				}
			}else{
				bidRequestListener.onBidReceived( null, new WSBidException(adInfoWithBidInfo.getErrorText()) );
			}
		}
		
	}

	/**
	 * Publish of the no ad into the application controller.
	 */
	private void publishNoAd() {
		// After no ad, the next update waits the fixed 60 seconds, whatever frequency the last ad
		// gave.
		updateFrequency = ERROR_UPDATE_FREQUENCY;
		if (adSpaceActionController != null) 
			adSpaceActionController.onNoAd();
		if(adSpaceController.model().getAdBehaviour().isAutoUpdate()){
			startAdUpdate();
		}
	}
	
	/**
	 * publish of the ad loading into the application controller.
	 */
	private void publishAdLoading() {
		if (adSpaceActionController != null) 
			adSpaceActionController.onAdLoading();
	}
	
	/**
	 * publish of the ad loaded into the application controller.
	 * 
	 * @param adType - type of the loaded ad
	 */
	private void publishAdLoaded(AdType adType) {
		if (adSpaceActionController != null) 
			adSpaceActionController.onAdLoaded(adType);
	}

	/**
	 * publish of the prefetch ad into the application controller.
	 * 
	 * @param prefetchStatus - prefetch status
	 */
	public void publishPrefetchAd(PrefetchStatus prefetchStatus) {
		if (adSpaceActionController != null) 
			adSpaceActionController.onPrefetchAd(prefetchStatus);
	}

	/**
	 *  publish of the error raised in the application controller.
	 *  
	 * @param exception - error exception
	 */
	public void publishErrorRaised(WSException exception) {
		publishErrorRaised(exception.getExceptionType(), exception.getMessage(), exception);
	}
	
	public void publishErrorRaised(ExceptionTypes errorType, String message,
			Exception cause) {
		// Every error path resets the interval to 60 seconds before any rescheduling.
		updateFrequency = ERROR_UPDATE_FREQUENCY;
		if (adSpaceActionController != null) 
			adSpaceActionController.onErrorRaised(this, errorType, message, cause);
		
		// guard against a missing controller or model.
		if (adSpaceController != null && adSpaceController.model() != null) {
			if(adSpaceController.model().getAdBehaviour().isAutoUpdate()){
				startAdUpdate();
			}
		}
	}

	/**
	 * startAdUpdate - to start the ad update, we first check whether the ad update has been paused,
	 * if pause is not set, then we restart the Ad update cycle.
	 */
	public void startAdUpdate()
	{
		// While paused this does nothing, but stopAdUpdate still cancels scheduled runs.
		if(!isPaused()) {
			startAdUpdateTask();
		}
	}

	/**
	 * startAdUpdateTask - helper for startAdUpdate, this will stop the currently running ad updates and
	 * restarts the tasks after waiting for amount specified in the update frequency.
	 */
	private void startAdUpdateTask()
	{
		stopAdUpdateTask();
		// Stopping first leaves at most one pending run. updateFrequency is in seconds, so 60
		// becomes a delay of 60,000 ms.
		taskScheduler.scheduleTask(new RunAdTaskRunner(), updateFrequency * SECOND_TO_MILISECOND_CONVERSION_UNIT );
	}
	
    /**
     * stopAdUpdate - stops the ad update cycle.
     */
    public void stopAdUpdate()
    {
        stopAdUpdateTask();
    }

    /**
     * stopAdUpdateTask - stops the scheduled Ad updates.
     */
    private void stopAdUpdateTask()
    {
        if(taskScheduler != null)
        {
            // stop the currently running tasks.
            taskScheduler.stop();
            
        }
    }
    
    /**
     * resume the paused ad update
     */
    public void resumeAdUpdate()
    {
        resumeAdUpdateTask();
    }
    
    private void resumeAdUpdateTask()
    {
        if(taskScheduler != null)
        {
            // The flag is cleared only when a scheduler exists, the same condition
            // pauseAdUpdateTask uses.
            isPaused = false;
            taskScheduler.resume();
        }
    }
    
    /**
     * pause the ad update.
     */
    public void pauseAdUpdate()
    {
        pauseAdUpdateTask();
    }

    private void pauseAdUpdateTask()
    {
        if(taskScheduler != null)
        {
            // without a scheduler state yet, the pause is left pending for the scheduler
            if(taskScheduler.getSchedulerState() == null)
                taskScheduler.setPendingPauseTask(new PauseAdTaskRunner());
            else {
                isPaused = true;
                taskScheduler.pause();
            }
        }
    }
    
	/**
	 * This is queued on the scheduler when pausing is requested before the scheduler has a state.
	 */
	private class PauseAdTaskRunner implements Runnable {

        @Override
        public void run() {
            pauseAdUpdate();
        }
	}

	/**
	 * RunAdTaskRunner - runnable thread that will start the ad update cycle.
	 *
	 */
	private class RunAdTaskRunner implements Runnable {

		/**
		 * run - this will call the run ad method which will actually run the ad on the UI view. 
		 */
		@Override
		public void run() {
			runAd();
		}
	}

	/**
	 * checkRequestThreshold - checks for the request threshold by checking the time difference between 
	 *                         this current ad request and the last ad request.
	 * @return true if the request may be made
	 */
	private boolean checkRequestThreshold(){

		boolean returnValue = true;
		long currentTime = new Date().getTime(); //we use the system clock to get the current time
		// The first call always passes because lastUpdateTime starts at -1. The comparison is
		// strict, so with a last request at 10,000 ms a request at 10,250 is rejected and one at
		// 10,251 is allowed. A rejected request leaves lastUpdateTime unchanged.
		if (lastUpdateTime + CONCURRENT_REQUEST_THRESHOLD < currentTime) { //compare with the last request time
			lastUpdateTime = currentTime;
		} else {
			returnValue = false;
		}
		return returnValue;
	}
	

	/**
	 * requestAd - issues the ad request and return the ad info object. 
	 *
	 * @param perf
	 * @return the parsed ad info, or null
	 */
	public synchronized AdInfo requestAd(PerfReq perf) {

		AdInfo result = null;
		
		if (! checkRequestThreshold()) {
			// This goes through publishErrorRaised, so a throttled request also resets
			// updateFrequency to 60 seconds and reschedules when auto-update is on.
			publishErrorRaised(new BandwidthExceedException());
			return result;
		}

		publishAdLoading();

		try {
			
			String response=null;
			
			// Retrieve the full url string for RFC 3986 extra characters.
			String urlString = encodeRFC3986ExtraCharaters(urlHelper.prepareRequestUrl(adTaskContext.getAdManagerContext()));
			
			// send request and get the response as a byte array. 
			byte[] httpResponse = httpManager.getResponseFromHttpRequestWithPOST(urlString, adTaskContext.getDeviceInfo().getDeviceUserAgent());

			// if http response is not null, then convert to a string
			if(httpResponse != null) {
				// convert to string
				response = IOUtils.convertByteArraytoString(httpResponse);
			}

			// A missing body counts as no ad, and perf gets no status here.
			if(response != null)
				result = new AdInfo(response);
			else{
				publishNoAd();
				result = null;
			}
			
		} catch (JSONException e) {
			publishErrorRaised(ExceptionTypes.JSON_PARSE_ERROR, e.getMessage(), e); 
			perf.setStatus(PerformanceStatus.JSON_PARSE_ERROR);
			result = null;
		} catch(NetworkException e){
			publishErrorRaised(e);
			// The HTTP status code from the exception is mapped through getPerformanceHttpStatus.
			perf.setStatus(getPerformanceHttpStatus(e.getStatusCode()));
			result = null;
		}catch (Exception e) {
			publishErrorRaised(ExceptionTypes.SDK_ERROR, e.getMessage(), e); 
			perf.setStatus(PerformanceStatus.ERROR);
			result = null;
		}

		return result;
	}

	
	/**
	 * processResultData - responsible to initiate the callback of the specific ad task based on
	 *                     the response received form the server. This will call #execute of the AdTask.
	 *
	 * @param adTaskCallback
	 * @param adInfo
	 * @param perf
	 */
	public void processResultData(AdTask adTaskCallback, AdInfo adInfo, PerfReq perf) 
	{
		try{
			// parsing of the server response into various fields has been done 
			if (adInfo != null) {

				// check the status of the ad.
				if (adInfo.getStatus() == AdStatus.OK) {
				    
                    // ERROR: The information did not have the required perms.
                    // Inform the application of the error.
                    if(! IOUtils.isValidAdInfo(adInfo, adTaskContext.getAdManagerContext())){
                        publishErrorRaised(new InsufficientPermissionException());
                    }
                    // SUCCESS: If valid data, perform the callback action. 
                    else {
                        // perf may be null here, while requestAd dereferences it in its catch
                        // blocks.
                        if (perf != null) {
                        	perf.setRequestId(adInfo.getRequestId());
                        	perf.setStatus(PerformanceStatus.OK);
                        }
                        publishAdLoaded(adInfo.getType());
                        adTaskCallback.execute(adInfo);
                    }
				}
				else if(adInfo.getStatus() == AdStatus.ERROR)
				    publishErrorRaised(new NoAdException(adInfo.getErrorText()));
                else if(adInfo.getStatus() == AdStatus.NO_AD)
                    publishNoAd();
			} else {
				publishNoAd();
			}
		}catch(Exception e){
			publishErrorRaised(ExceptionTypes.SDK_ERROR, e.getMessage(), e);
		}
		finally {
			// perf is stopped on every path, including when the callback throws.
			if (perf != null) {
				perf.stop();
			}
		}
	}
 
	/**
	 * getPerformanceHttpStatus - utility method to retrieve the http status from the http error code.
	 * 
	 * @param httpCode
	 * @return the matching performance status
	 */
	private PerformanceStatus getPerformanceHttpStatus(int httpCode) {

		PerformanceStatus status;

		// Only 403, 501, 502 and 504 have their own statuses. 504 counts as TIMEOUT, and any other
		// code becomes ERROR.
		switch (httpCode) {
		    case HttpURLConnection.HTTP_FORBIDDEN:
		        status = PerformanceStatus.HTTP_FORBIDDEN;
		        break;
		    case HttpURLConnection.HTTP_BAD_GATEWAY:
		        status = PerformanceStatus.HTTP_BAD_GATEWAY;
		        break;
		    case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
		        status = PerformanceStatus.HTTP_NOT_IMPLEMENTED;
		        break;
		    case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
		        status = PerformanceStatus.TIMEOUT;
		        break;
		    default:
		        status = PerformanceStatus.ERROR;
		}

		return status;
	}
	
	//getters and setters
	public boolean isPaused() {
		return isPaused;
	}

	
	public void setCurrentUserLocation(Location userLocation) {
		urlHelper.setCurrentUserLocation(userLocation);
	}

	public void setRegulatedMode(boolean regulatedMode) {
		urlHelper.setRegulatedMode(regulatedMode);
	}
	
	/**
	 * setAdSpaceActionController - sets the Ad space action controller for ad action callbacks.
	 */
	public void setAdSpaceActionController(AdSpaceActionHandler adSpaceActionController)
	{
		this.adSpaceActionController = adSpaceActionController;
	}
	
	/**
	 * getAdQueueHandler - getter method to retrieve the ad queue handler.
	 */
	public AdQueueHandler getAdQueueHandler()
	{
		if(adSpaceController != null)
			return  adSpaceController.getQueueHandler();
		return null;
	}
	
	
	/**
	 * cleanUp - method responsible for safe shutdown and cleaning of the ad manager.
	 */
	public void cleanUp() {
		try{
			// Clearing the handler first means callbacks raised during the rest of cleanup reach
			// no controller.
			if(adSpaceActionController != null)
				adSpaceActionController = null;
			stopAdUpdate();
			// Tasks are cancelled with interruption, but only ones not already cancelled.
			if(prefetchAsyncTask != null && ! prefetchAsyncTask.isCancelled())
				prefetchAsyncTask.cancel(true);
			if(runAsyncTask != null && !runAsyncTask.isCancelled())
				runAsyncTask.cancel(true);
			if(bidAsyncTask != null && !bidAsyncTask.isCancelled())
				bidAsyncTask.cancel(true);
			bidRequestListener = null;
			if(adSpaceController != null) {
				adSpaceController.getQueueHandler().clearQueue();
				// After this, publishErrorRaised skips its auto-update check because of its null
				// guard.
				adSpaceController = null;
			}
			clearExtraURLParameters();
			urlHelper.clearRequestCache(null);
			disconnectHttpConnection();
		}catch(Exception e){
			// Any exception here skips the remaining cleanup steps.
			return;
		}
	}

	/**
	 * Private method to perform the encode for RFC 3986 special characters like "/+:|\<>?.*@#$^()"'`´{}"
	 * @param url
	 * @return the url with the query part encoded
	 */
	private String encodeRFC3986ExtraCharaters(String url){
		String [] queryAndUrl = url.split("[?]");
		// Only the query part is encoded; the scheme, host and path before the '?' are kept as
		// they are.
		String extraEncodedQuery = WSURLEncoder.encodeRFC3986ExtraCharacters(queryAndUrl[1]);
		return queryAndUrl[0] + '?' + extraEncodedQuery;
	}
	
	/**
	 * Sets the ad space width in DIP for the url helper.
	 * 
	 * @param adSpaceWidthInDIP
	 */
	public void setAdSpaceWidthInDIP(int adSpaceWidthInDIP) {
		urlHelper.setAdSpaceWidthInDIP(adSpaceWidthInDIP);
	}

}

/*
 * Keeps a short list of ads whose media is stored on disk and downloads each ad's video and audio
 * sources into the media cache directory under hashed-url file names. An ad must be inserted
 * first, because downloadMediaFiles does nothing for an ad id missing from the list. Once three
 * ads are held, insertion evicts the oldest entry and deletes its files. Downloads reuse files
 * already on disk and retry failures using a shared attempt counter; after each failure, files
 * older than thirty minutes are pruned from the whole directory.
 */
package com.bellemex.internal.managers;

import android.content.Context;

import com.bellemex.AdInfo;
import com.bellemex.exception.NetworkException;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.entity.AdContentObject;
import com.bellemex.internal.entity.AudioObject;
import com.bellemex.internal.entity.VideoObject;
import com.bellemex.internal.util.IOUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileCacheManager
{
    /**
     * Capacity checked by isFull; with three entries held, the next insert evicts the first one.
     */
    private static final int DEFAULT_CACHE_SIZE = 3;
    /**
     * Age in milliseconds (30 × 60 × 1000 = 1,800,000) beyond which sanitizeCacheDirectory deletes
     * a file.
     */
    private static final int DEFAULT_CACHE_CLEAR_TIME = 1000 * 60 * 30; //30 Minutes
    private CopyOnWriteArrayList<AdObject> fileCache;
    private int maxSize;
    /**
     * Skipped sources are not recorded in the ad's file list either, so removeAd has nothing to
     * delete for them.
     */
    private boolean stopIndicator = false;
    private HttpManager httpManager;
    private String userAgent;
    private File mediaCachedDirectory;
    /**
     * Counts consecutive attempts across recursive downloadAndCache calls; reset to 0 on success
     * or when giving up.
     */
    private int downloadTryCount;

    public FileCacheManager(Context context, DeviceInfo deviceInfo)
    {
        this.fileCache = new CopyOnWriteArrayList<AdObject>();
        this.maxSize = DEFAULT_CACHE_SIZE;
        this.httpManager = new HttpManager();
        this.userAgent = deviceInfo.getDeviceUserAgent();
        this.mediaCachedDirectory = IOUtils.getMediaCacheDir(context);
        this.downloadTryCount = 0;
    }


    /**
     * Swallowing the IOException from close keeps the finally block in downloadAndCache from
     * replacing that method's result or exception.
     */
    private static void closeSilently(Closeable c)
    {
        try
        {
            if (c != null)
            {
                c.close();
            }
        }
        catch (IOException e)
        {

        }
    }

    /**
     * Check is the ad in the file cache
     */
    public boolean isCached(AdInfo adInfo)
    {
        // Ad ids match case-insensitively. An entry counts from insert onward, whether or not its
        // files have been downloaded.
        boolean isAdCached = false;
        for (AdObject adObj : this.fileCache)
        {
            if (adObj.adId.equalsIgnoreCase(adInfo.getAdId()))
            {
                isAdCached = true;
                break;
            }
        }

        return isAdCached;
    }

    /**
     * Insert the ad in the file Cache
     *
     * @param adInfo - the Ad to insert
     * @return boolean - is insert was successfully
     */
    public boolean insert(AdInfo adInfo)
    {
        // New entries are appended at the end, so index 0 is the earliest remaining insert.
        // Inserting the same ad id twice adds a second entry.
        if (isFull())
        {
            removeAd(this.fileCache.get(0));//remove the oldest ad
        }
        AdObject adObj = new AdObject(adInfo.getAdId());
        this.fileCache.add(adObj);
        return true;
    }

    /**
     * Check if the cache is full
     */
    public boolean isFull()
    {
        // Equality suffices because insert is the only method that adds, and it evicts before
        // adding, so the size never passes maxSize.
        return (this.fileCache.size() == this.maxSize);
    }


    /**
     * Clear the cache
     */
    public void clearFileCache()
    {
        // CopyOnWriteArrayList iterators walk a snapshot, so removeAd removing each entry from the
        // list does not disturb this loop.
        Iterator<AdObject> iterator = this.fileCache.iterator();
        while (iterator.hasNext())
        {
            AdObject cacheObj = iterator.next();
            removeAd(cacheObj);
        }
    }

    /**
     * when this is set to true the remaining media files are not downloaded
     */
    public void setStopIndicator(boolean val)
    {
        this.stopIndicator = val;
    }

    /**
     * Return the ad object associate with the adId
     */
    private AdObject getAdObject(String adId)
    {
        for (AdObject ad : this.fileCache)
        {
            if (ad.adId.equalsIgnoreCase(adId))
            {
                return ad;
            }
        }
        return null;
    }

    /**
     * Download and Cached all the assets file that the ad contain
     *
     * @param adInfo - the ad to download
     */
    public void downloadMediaFiles(AdInfo adInfo) throws NetworkException
    {
        String uri;
        // Null when insert was never called for this ad id; the method then downloads nothing.
        AdObject adObject = getAdObject(adInfo.getAdId());
        AdContentObject contentObject = adInfo.getContentObject();

        if ((contentObject != null) && (adObject != null))
        {
            // download all the assets in to internal storage
            if (contentObject.hasVideo())
            {
                List<VideoObject> videos = contentObject.getVideos();
                for (VideoObject video : videos)
                {
                    // continue rather than break, so the audio loop below also checks the flag for
                    // each of its sources.
                    if (this.stopIndicator)
                    {
                        continue;
                    }
                    uri = video.getSrc();
                    if (uri.length() != 0)
                    {
                        // The hashed name is recorded before the download, so downloadAndCache can
                        // find this decorator and removeAd deletes the file even if the download
                        // later fails.
                        adObject.getContentFiles().add(new FileDecorator(IOUtils.getHashedUrl(uri)));
                        downloadAndCache(uri, adObject);
                    }
                }
            }

            // download audio Files
            if (contentObject.hasAudio())
            {
                List<AudioObject> audios = contentObject.getAudios();
                for (AudioObject audio : audios)
                {
                    if (this.stopIndicator)
                    {
                        continue;
                    }
                    uri = audio.getSrc();
                    if (uri.length() != 0)
                    {
                        adObject.getContentFiles().add(new FileDecorator(IOUtils.getHashedUrl(uri)));
                        downloadAndCache(uri, adObject);
                    }
                }
            }
            return;
        }
    }

    /**
     * Remove the ad and its cached files
     *
     * @param adObject - the ad to remove
     */
    private void removeAd(AdObject adObject)
    {
        // Deletes each recorded file by its hashed name, ignoring failures, then drops the entry.
        // The list's remove relies on AdObject.equals, which compares creation timestamps.
        for (FileDecorator decorator : adObject.getContentFiles())
        {
            try
            {
                File targetFile = new File(this.mediaCachedDirectory, decorator.fileUrl);
                targetFile.delete();
            }
            catch (Exception e)
            {
            }
        }
        this.fileCache.remove(adObject);
    }

    /**
     * Download Asset from the response and Cache it
     *
     * @param url     - resource url to Cache
     * @param adObj   - AdObject - the ad to Download
     * @return true if the first attempt succeeded
     */
    private boolean downloadAndCache(String url, AdObject adObj) throws NetworkException
    {
        // An existing file with the hashed name is reused without a request. On an exception the
        // attempt's partial file is deleted, stale files are pruned, and the method calls itself
        // while the counter is at most 2. Starting from 0, that gives three attempts (counter 1,
        // 2, 3) before NetworkException carries the last error message out through the enclosing
        // calls.
        FileOutputStream outStream = null;

        try
        {
            downloadTryCount += 1;
            File toFile = new File(this.mediaCachedDirectory, IOUtils.getHashedUrl(url));
            if (!toFile.exists())
            {
                byte[] responseData = this.httpManager.getResponseFromHttpRequest(url, this.userAgent);
                outStream = new FileOutputStream(toFile);
                outStream.write(responseData);
            }
            // Relies on downloadMediaFiles having registered a decorator under the same hashed
            // name before calling this method.
            adObj.getFileDecorator(IOUtils.getHashedUrl(url)).setCached(true);
            downloadTryCount = 0;
            return true;
        }
        catch (Exception e)
        {
            // A file this attempt began to write is dropped, so the retry downloads it again.
            if (outStream != null)
            {
                new File(this.mediaCachedDirectory, IOUtils.getHashedUrl(url)).delete();
            }
            sanitizeCacheDirectory();
            if (downloadTryCount <= 2)
            {
                downloadAndCache(url, adObj);
            }
            else
            {
                downloadTryCount = 0;
                throw new NetworkException(e.getMessage());
            }
        }
        finally
        {
           closeSilently(outStream);
        }
        return false;
    }

    /**
     * Applies to every file in the directory regardless of which ad owns it, so a file older than
     * thirty minutes is removed even if its ad is still listed.
     */
    private void sanitizeCacheDirectory()
    {
        if(this.mediaCachedDirectory != null)
        {
            for(File file : this.mediaCachedDirectory.listFiles())
            {
                if(System.currentTimeMillis() - file.lastModified() > DEFAULT_CACHE_CLEAR_TIME)
                {
                    file.delete();
                }
            }
        }
    }


    /**
     * Ordering and equality come only from the creation timestamp: compareTo returns -1 when this
     * object is newer, so newer objects sort first, and two objects created in the same
     * millisecond are equal.
     */
    private class AdObject implements Comparable<AdObject>
    {
        private final String adId;
        private boolean isCached;
        private final long timeStamp;
        private List<FileDecorator> contentFiles;

        public AdObject(String id)
        {
            this.timeStamp = System.currentTimeMillis();
            this.adId = id;
            this.isCached = false;
            this.contentFiles = new ArrayList<FileDecorator>();
        }

        public List<FileDecorator> getContentFiles()
        {
            return contentFiles;
        }

        public boolean isCached()
        {
            return this.isCached;
        }

        @Override
        public int compareTo(AdObject adObj2)
        {
            return (this.timeStamp > adObj2.timeStamp ? -1 : (this.timeStamp < adObj2.timeStamp ? 1 : 0));
        }

        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof AdObject))
            {
                return false;
            }
            return this.compareTo((AdObject)o) == 0;
        }

        /**
         * Case-insensitive lookup by stored file name; returns null when no recorded file matches.
         */
        public FileDecorator getFileDecorator(String value)
        {
            FileDecorator fileDecorator = null;
            for (FileDecorator decorator : this.contentFiles)
            {
                if (decorator.fileUrl.equalsIgnoreCase(value))
                {
                    fileDecorator = decorator;
                    break;
                }
            }
            return fileDecorator;
        }
    }

    /**
     * Describe a single file that stored in the device
     */
    private class FileDecorator
    {

        /**
         * Holds the hashed url used as the file name inside the media cache directory, not the
         * source url.
         */
        private String fileUrl;
        private boolean isCached;

        public FileDecorator(String fileUrl)
        {
            this.fileUrl = fileUrl;
            this.isCached = false;
        }

        public boolean isCached()
        {
            return isCached;
        }

        public void setCached(boolean cached)
        {
            isCached = cached;
        }

        public String getFileUrl()
        {
            return fileUrl;
        }

        public void setFileUrl(String value)
        {
            this.fileUrl = value;
        }
    }
}

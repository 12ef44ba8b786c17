/*
 * Reads a media URL's metadata tags with MediaMetadataRetriever and hands them to a
 * MediaMetadataListener, running as a Runnable off the UI thread. The constructor maps result
 * names to retriever key constants, with a nested map under allData. extractMetadata walks that
 * map so the result has the same shape. Any exception is printed and the listener is then not
 * called.
 */
package com.bellemex.internal.media;

import android.media.MediaMetadataRetriever;

import com.bellemex.internal.interfaces.MediaMetadataListener;

import java.util.HashMap;
import java.util.Map;

public class MetadataExtractor implements Runnable
{
    /**
     * Values are either Integer key constants or a nested HashMap; extractMetadata casts anything
     * else to Integer, so other value types must not be added.
     */
    private HashMap<String, Object> metadataKeyMap;
    private String url;
    private MediaMetadataListener mediaMetadataListener;

    public MetadataExtractor(String url, MediaMetadataListener mediaMetadataListener)
    {
        this.url = url;
        this.mediaMetadataListener = mediaMetadataListener;
        constructMetadataKeyMap();
    }

    private void constructMetadataKeyMap()
    {
        metadataKeyMap = new HashMap<String, Object>();
        metadataKeyMap.put("title", MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadataKeyMap.put("artist", MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadataKeyMap.put("album", MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadataKeyMap.put("composer", MediaMetadataRetriever.METADATA_KEY_COMPOSER);
        metadataKeyMap.put("url", MediaMetadataRetriever.METADATA_KEY_LOCATION);
        Map<String, Object> metadataKeyAllMap = new HashMap<String, Object>();
        metadataKeyAllMap.put("bitrate", MediaMetadataRetriever.METADATA_KEY_BITRATE);
        metadataKeyAllMap.put("duration", MediaMetadataRetriever.METADATA_KEY_DURATION);
        metadataKeyAllMap.put("mimetype", MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        metadataKeyAllMap.put("video_width", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        metadataKeyAllMap.put("video_height", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        metadataKeyAllMap.put("album_artist", MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        metadataKeyAllMap.put("genre", MediaMetadataRetriever.METADATA_KEY_GENRE);
        metadataKeyAllMap.put("date", MediaMetadataRetriever.METADATA_KEY_DATE);
        metadataKeyAllMap.put("num_tracks", MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS);
        metadataKeyAllMap.put("video_rotation", MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        metadataKeyAllMap.put("writer", MediaMetadataRetriever.METADATA_KEY_WRITER);
        metadataKeyAllMap.put("year", MediaMetadataRetriever.METADATA_KEY_YEAR);
        metadataKeyAllMap.put("has_video", MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
        metadataKeyAllMap.put("has_audio", MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        metadataKeyAllMap.put("disc_number", MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
        metadataKeyAllMap.put("compilation", MediaMetadataRetriever.METADATA_KEY_COMPILATION);
        metadataKeyAllMap.put("cd_track_number", MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
        // Stored under allData, so the result holds those 17 tags in a nested map next to the 5
        // top-level ones.
        metadataKeyMap.put("allData", metadataKeyAllMap);
    }

    @Override
    public void run()
    {
        MediaMetadataRetriever metadataRetriever = null;
        HashMap<String, Object> metaData = null;
        try
        {
            metadataRetriever = new MediaMetadataRetriever();
            // The header map is empty; this overload takes the URL as a network source together
            // with request headers.
            metadataRetriever.setDataSource(url, new HashMap<String, String>());

            metaData = extractMetadata(metadataRetriever, metadataKeyMap);
            // Released once the values are copied into plain maps, before the listener is called.
            metadataRetriever.release();

            if (mediaMetadataListener != null)
            {
                // A tag the source lacks comes back as a null value under its name.
                mediaMetadataListener.onMetadataAvailable(metaData);
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Recurses into nested maps: for the key map built above it returns 6 entries, namely 5
     * strings or nulls plus an allData map of 17.
     */
    private HashMap<String, Object> extractMetadata(MediaMetadataRetriever metadataRetriver, HashMap<String, Object> metadataKeyMap)
    {
        HashMap<String, Object> metaData = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : metadataKeyMap.entrySet())
        {
            Object metadataKey = entry.getValue();
            // The allData map is declared as Map but built as a HashMap, so this check matches it.
            if (metadataKey instanceof HashMap<?, ?>)
                metaData.put(entry.getKey(), extractMetadata(metadataRetriver, (HashMap<String, Object>) entry.getValue()));
            else
                metaData.put(entry.getKey(), metadataRetriver.extractMetadata((Integer) entry.getValue()));
        }
        return metaData;
    }
}

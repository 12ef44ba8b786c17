/*
 * Plays audio from a URL with one Android MediaPlayer, using a cached local file when one exists.
 * It reports progress to an AdMediaPlayerListener and, once set up, a WSNotificationManager. play
 * sets the data source and prepares asynchronously, and onPrepared seeks to the saved position and
 * starts. stop, completion and errors release the player and null it, and the next play builds a
 * fresh one. Public methods and the listener callbacks lock on this instance.
 */
package com.bellemex.internal.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.bellemex.internal.interfaces.AdMediaPlayerListener;
import com.bellemex.internal.managers.WSNotificationManager;
import com.bellemex.internal.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener
{
    private static final String LOG = AudioPlayer.class.getSimpleName();

    private Context audioContext;
    private MediaPlayer mediaPlayer;
    private AdMediaPlayerListener audioPlayerListener;
    /**
     * URL loaded into the current player, compared ignoring case; a new player clears it, so play
     * then restarts from 0.
     */
    private String audioSrc;
    /**
     * Milliseconds to start or resume from; set by pause and cleared on a new URL or on
     * completion.
     */
    private int currentPosition = 0;
    private boolean isBuffering = false;
    private boolean isPlayingFromCache = false;
    /**
     * Kept open while the player reads from its descriptor, and closed on stop, completion or
     * error.
     */
    private FileInputStream fileInputStream;

    /**
     * Saved in onPrepared because by completion the player has been released before
     * notifyAudioPlayedToEnd needs the length.
     */
    private int audioDuration = 0;

    /**
     * Stays null until initNotificationManager, and every notify call is skipped until then.
     */
    private WSNotificationManager notificationManager;

    public AudioPlayer(Context context)
    {
        this.audioContext = context;
        initAudioPlayer();
    }

    private void initAudioPlayer()
    {
        if (mediaPlayer == null)
        {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            audioSrc = null;
        }
    }

    public synchronized void initNotificationManager(String uuid, String sid, String reqId, String adId, String mediaName, boolean isRegulatedModeEnabled)
    {
        notificationManager = new WSNotificationManager(uuid, sid, reqId, adId, mediaName, isRegulatedModeEnabled);
    }

    public synchronized void setMediaPlayerListener(AdMediaPlayerListener audioPlayerListener)
    {
        this.audioPlayerListener = audioPlayerListener;
    }

    public synchronized void play(String url, String externalId)
    {
        if (mediaPlayer != null)
        {
            try
            {
                // Playing already means restart: stop releases the player, initAudioPlayer builds
                // one with audioSrc null, and the recursive call resets the position. For example,
                // playing at 12000 ms and calling play with the same URL starts again at 0.
                if (isPlaying())
                {
                    stop();
                    initAudioPlayer();
                    play(url, externalId);
                    return;
                }

                // The same URL on the same player keeps the position saved by pause.
                if (!url.equalsIgnoreCase(audioSrc))
                {
                    currentPosition = 0;
                }
                audioSrc = url;
                File cachedFile = IOUtils.getCachedFile(audioContext, url);
                if (cachedFile != null && cachedFile.exists())
                {
                    setDataSourceFile(cachedFile);
                    isPlayingFromCache = true;
                } else
                {
                    setDataSourceUri(Uri.parse(url));
                    isPlayingFromCache = false;
                }

                // prepareAsync returns at once; playback and onStart happen later in onPrepared,
                // while notifyAudioStarted is sent now.
                mediaPlayer.prepareAsync();
                if (notificationManager != null)
                {
                    notificationManager.notifyAudioStarted();
                }
            } catch (Exception exp)
            {
                // Reports MEDIA_ERROR_UNKNOWN, with MEDIA_ERROR_IO as extra for an IOException and
                // 0 otherwise.
                if (audioPlayerListener != null)
                    audioPlayerListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, exp instanceof IOException ? MediaPlayer.MEDIA_ERROR_IO : 0);
            }
        } else
        {
            initAudioPlayer();
            play(url, externalId);
        }
    }

    public synchronized void pause(String url)
    {
        if (mediaPlayer != null)
        {
            try
            {
                // An empty URL stops playback; a URL other than the loaded one is ignored.
                if (url.length() != 0)
                {
                    if (audioSrc != null && audioSrc.equalsIgnoreCase(url))
                    {
                        mediaPlayer.pause();
                        currentPosition = getCurrentPosition();
                        if (notificationManager != null)
                        {
                            notificationManager.notifyAudioPaused(currentPosition);
                        }
                    }
                } else
                {
                    stop();
                }
            } catch (IllegalStateException e)
            {
            }
        }
    }

    public synchronized void resume(String url)
    {
        if (mediaPlayer != null)
        {
            try
            {
                if (audioSrc != null && audioSrc.equalsIgnoreCase(url))
                {
                    // Only a paused player with a saved position above 0 is resumed; other states
                    // and errors do nothing.
                    if (!mediaPlayer.isPlaying() && currentPosition > 0)
                    {
                        mediaPlayer.seekTo(currentPosition);
                        mediaPlayer.start();
                    }
                }
            } catch (Exception exp)
            {
            }
        }
    }

    public synchronized void stop()
    {
        // The player is released before its file stream is closed, and onStop fires last.
        releaseMediaPlayer();
        closeFileInputStream();
        publishAudioStoped();
    }

    public synchronized void reset()
    {
        if (mediaPlayer != null)
            mediaPlayer.reset();
    }

    public synchronized int getDuration()
    {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    public synchronized int getCurrentPosition()
    {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    public synchronized boolean isPlaying()
    {
        return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
    }

    public synchronized boolean isBuffering()
    {
        return isBuffering;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        synchronized (this)
        {
            // Seeking to the saved position lets a replay of a paused URL continue; a new URL
            // seeks to 0.
            mp.seekTo(currentPosition);
            mp.start();
            publishAudioStarted();

            audioDuration = mp.getDuration();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        synchronized (this)
        {
            // Reset so the next play of this URL starts at the beginning.
            currentPosition = 0;
            publishAudioCompleted();
            if (notificationManager != null)
            {
                notificationManager.notifyAudioPlayedToEnd(audioDuration);
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        synchronized (this)
        {
            publishAudioCompleted();
        }

        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion;
        // publishAudioCompleted has already released the player and told the listener.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
        {
            isBuffering = true;
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
        {
            isBuffering = false;
        }

        return false;
    }

    private void releaseMediaPlayer()
    {
        synchronized (this)
        {
            if (mediaPlayer != null)
            {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    private void publishAudioCompleted()
    {
        try
        {
            // A failing stop or release is ignored so the stream is still closed and onComplete
            // still fires.
            mediaPlayer.stop();
            releaseMediaPlayer();
        } catch (Exception exp)
        {
        }
        closeFileInputStream();
        if (audioPlayerListener != null)
            audioPlayerListener.onComplete();
    }

    private void publishAudioStarted()
    {
        if (audioPlayerListener != null)
            audioPlayerListener.onStart(isPlayingFromCache);
    }

    private void publishAudioStoped()
    {
        if (audioPlayerListener != null)
            audioPlayerListener.onStop();
    }

    private void setDataSourceFile(File file) throws IOException
    {
        // The stream is kept in a field because the player reads through its descriptor;
        // closeFileInputStream closes it later.
        fileInputStream = new FileInputStream(file);
        mediaPlayer.setDataSource(fileInputStream.getFD());
    }

    private void setDataSourceUri(Uri uri) throws IOException
    {
        mediaPlayer.setDataSource(audioContext, uri);
    }

    private void closeFileInputStream()
    {
        if (fileInputStream != null)
        {
            try
            {
                fileInputStream.close();
                fileInputStream = null;
            } catch (IOException e)
            {
            }
        }
    }
}

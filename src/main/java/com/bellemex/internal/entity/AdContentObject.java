/*
 * Holds an ad's audio and video items. The constructor replaces a null list with an empty
 * ArrayList, so getters never return null and the add methods always append. The private setters
 * fix which list objects are held after construction, though a caller's list is stored as passed
 * and shares changes with that caller.
 */
package com.bellemex.internal.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * General content that the response can contain, according to the specification
 * audios and videos
 * 
 */
public class AdContentObject {

	private List<AudioObject> audios;
	private List<VideoObject> videos;

	public AdContentObject(List<AudioObject> audios, List<VideoObject> videos) {

		// never set the either list to null!
		this.setAudios(audios == null ? new ArrayList<AudioObject>() : audios);
		this.setVideos(videos == null ? new ArrayList<VideoObject>() : videos);

	}

	public List<AudioObject> getAudios() {
		return audios;
	}

	private void setAudios(List<AudioObject> audios) {
		this.audios = audios;
	}

	public List<VideoObject> getVideos() {
		return videos;
	}

	private void setVideos(List<VideoObject> videos) {
		this.videos = videos;
	}

	public void addVideo(VideoObject video) {
		if (this.videos != null) {
			this.videos.add(video);
		}
	}

	public void addAudio(AudioObject audio) {
		if (this.audios != null) {
			this.audios.add(audio);
		}
	}

	public boolean hasVideo() {
		// True only when at least one video has been supplied or added.
		return (videos != null && videos.size() > 0);
	}

	public boolean hasAudio() {
		return (audios != null && audios.size() > 0);
	}
}

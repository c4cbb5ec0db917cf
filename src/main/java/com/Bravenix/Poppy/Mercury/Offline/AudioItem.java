/*
 * Parcelable record of one track. Its uri decides how the track is opened (isRemote, isAsset), its
 * type marks live streams, and "same track" means the same uri and title. The tag fields artist,
 * album and year are set after construction and travel in the parcel.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is the track_files value: a relative name is an asset under the
 * playlist's folder, an http(s) URL is remote, anything else (file:, /path, content:) is local.
 */
public class AudioItem implements Parcelable {

	/** The track_types values, upper-cased: "audio", "stream" (a live stream), "playlist" (an M3U file). */
	public enum TrackType {
		AUDIO, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	/**
	 * With a null uri this item answers false to isRemote, isAsset and isCacheable.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.AUDIO);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String uri;
	public TrackType type;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The item that stands for "no track": it is the same track as none. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSameTrack(AudioItem a, AudioItem b) {
		// A null a or a null b gives false.
		return a != null && a.isSameTrack(b);
	}

	public boolean isSameTrack(AudioItem other) {
		// Both uri and title must match. E.g. the same uri with titles "A" and null gives false,
		// while two null titles count as equal.
		return other != null && uri != null && uri.equals(other.uri)
				&& (title == null ? other.title == null : title.equals(other.title));
	}

	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset() {
		// E.g. "songs/a.mp3" is an asset; "/sdcard/a.mp3", "file:a.mp3" and any URL with a ':' are
		// not.
		return uri != null && !uri.startsWith("/") && uri.indexOf(':') < 0;
	}

	/** Where an asset track opens: folder + "/" + uri, or the uri alone without a folder. */
	String assetPath(String folder) {
		// E.g. folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder gives
		// "a.mp3".
		return folder == null || folder.length() == 0 ? uri : folder + "/" + uri;
	}

	public boolean isCacheable() {
		// Live streams are never cached, even over http.
		return isRemote() && !type.isLiveStream();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match createFromParcel: uri, title, description, type, then artist,
		// album, year.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The type travels by name and is restored with valueOf, so it must not be null.
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

/*
 * Parcelable value describing one playlist track. Identity is kind plus uri, through matches and
 * areSame. The shared EMPTY item has a null uri, so it matches no other item. Fields are parcelled
 * in one fixed order and unparcelled in the same order.
 */
package com.teldeto.bossjassmanak;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset uri is relative to the playlist's asset folder; the other
 * kinds carry a URL.
 */
public class AudioItem implements Parcelable {

	/**
	 * Kind of track, parsed from the codes "asset", "remote", "stream" and "playlist" of the
	 * *_track_types arrays.
	 */
	public enum Type {
		ASSET, REMOTE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	/**
	 * Its null uri makes matches false; areSame(empty(), empty()) is still true because both are
	 * the same object.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, "", "", Type.ASSET);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A downloadable remote file (not a live stream). */
	public boolean isDownloadable() {
		return type == Type.REMOTE;
	}

	/** The uri is a URL worth sharing. */
	public boolean hasLink() {
		return type != Type.ASSET;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** Same track: same kind and same uri. An item without a uri matches nothing. */
	public boolean matches(AudioItem other) {
		return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri) && type == other.type;
	}

	/** Placeholder that matches no item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** Null-safe: two nulls are the same, a null and an item are not. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two distinct items that both lack a uri are not the same.
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// The kind goes last, as its name, which CREATOR reads back with valueOf.
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Reads must follow the write order: uri, title and description first; type is filled
			// in after the other strings.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

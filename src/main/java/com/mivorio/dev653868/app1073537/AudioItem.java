package com.mivorio.dev653868.app1073537;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. For an asset the uri is the file name inside the playlist's folder in
 * the app's assets; for a remote file or a live stream it is the URL.
 */
public class AudioItem implements Parcelable {

	/** Where a track comes from; the section's track types array names it per track. */
	public enum Type {
		ASSET("asset"),
		REMOTE_FILE("remote"),
		LIVE_STREAM("stream");

		/** The name a track types array uses. */
		final String key;

		Type(String key) {
			this.key = key;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** An unknown or empty name is an asset, the plain case of a bundled sound. */
		static Type fromKey(String key) {
			for (Type type : values()) {
				// The match ignores case and surrounding spaces, so " Remote " gives REMOTE_FILE.
				// A null key is compared as "", which no key equals, so it falls through to ASSET.
				if (type.key.equalsIgnoreCase(key == null ? "" : key.trim())) {
					return type;
				}
			}
			return ASSET;
		}
	}

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public Type type;

	AudioItem(Type type, String uri, String title, String description) {
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	/** An item that is no track: it matches no item of a playlist. */
	public static AudioItem empty() {
		return new AudioItem(Type.ASSET, "", "", "");
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** Whether the uri is a URL that can be shared. */
	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** Whether the track is fetched from its URL, so the audio cache can hold it. */
	public boolean isCacheable() {
		// The type decides, not the uri: a remote or stream item is cacheable even when its uri is
		// not http(s).
		return type != Type.ASSET && !TextUtils.isEmpty(uri);
	}

	/** The same track: same source and uri. An empty item is the same as no other item. */
	public boolean isSameAs(AudioItem other) {
		// A null or empty uri never matches, not even the same object, so empty() equals no
		// playlist item.
		return other != null && !TextUtils.isEmpty(uri) && type == other.type && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls are the same; a null and an item are not.
		return a == null ? b == null : a.isSameAs(b);
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", type.key);
		json.put("uri", uri);
		json.put("title", title);
		json.put("description", description);
		// putOpt leaves null fields out, and fromJson reads a missing field back as null.
		json.putOpt("artist", artist);
		json.putOpt("album", album);
		json.putOpt("year", year);
		return json;
	}

	static AudioItem fromJson(JSONObject json) {
		// optString yields "" for a missing type, uri, title or description, so these fields are
		// never null after reading.
		AudioItem item = new AudioItem(Type.fromKey(json.optString("type")), json.optString("uri"),
				json.optString("title"), json.optString("description"));
		item.artist = json.optString("artist", null);
		item.album = json.optString("album", null);
		item.year = json.optString("year", null);
		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The enum's name is written, not its key. createFromParcel must read the fields in
		// exactly this order.
		dest.writeString(type.name());
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so these reads take type, uri, title and
			// description in their written order. valueOf throws on a name that is not a Type.
			AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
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

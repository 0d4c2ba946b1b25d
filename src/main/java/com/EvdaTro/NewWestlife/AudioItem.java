/*
 * Describes one track and carries it between components as a Parcelable. isSameTrack compares only
 * uri, title and track type, ignoring the description and tag fields. Parcelling writes all eight
 * strings as one array, in the order that createFromParcel reads back by index.
 */
package com.EvdaTro.NewWestlife;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A track of a playlist. Its uri is an asset path inside the playlist's folder, a file path or a
 * web URL, as its trackType says.
 */
public class AudioItem implements Parcelable
{
  /** The track types of the AudioNNN_track_types arrays, written there in lower case. */
  public enum TrackType
  {
    ASSET, URL, STREAM, PODCAST;
    
    public boolean isLiveStream()
    {
      return this == STREAM;
    }
    
    static TrackType parse(String type)
    {
      // A null type means URL. Other text is trimmed and upper-cased, so " stream " parses as
      // STREAM, while an unknown word makes valueOf throw.
      return type == null ? URL : valueOf(type.trim().toUpperCase(java.util.Locale.US));
    }
  }
  
  /**
   * Every emptyItem caller gets this same instance, so a change to its public fields is seen by
   * all of them.
   */
  private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);
  
  public String title;
  public String description;
  public String artist;
  public String album;
  public String year;
  public String uri;
  public String shoutcastTitle;
  public TrackType trackType;
  
  public AudioItem(String uri, String title, String description, TrackType trackType)
  {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.trackType = trackType;
  }
  
  public static AudioItem emptyItem()
  {
    return EMPTY;
  }
  
  public boolean isAsset()
  {
    return this.trackType == TrackType.ASSET;
  }
  
  /** True for a track on the web, which can be downloaded unless it is a live stream. */
  public boolean isRemote()
  {
    return isUrl();
  }
  
  public boolean isUrl()
  {
    return (this.uri != null) && (this.uri.startsWith("http://") || this.uri.startsWith("https://"));
  }
  
  public boolean isSameTrack(AudioItem other)
  {
    return (other != null) && equal(this.uri, other.uri) && equal(this.title, other.title)
      && (this.trackType == other.trackType);
  }
  
  public static boolean areSame(AudioItem a, AudioItem b)
  {
    return (a == null) ? (b == null) : a.isSameTrack(b);
  }
  
  private static boolean equal(String a, String b)
  {
    return (a == null) ? (b == null) : a.equals(b);
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public void writeToParcel(Parcel out, int flags)
  {
    // Array order: uri 0, title 1, description 2, artist 3, album 4, year 5, shoutcast title 6,
    // type name 7, the indexes createFromParcel uses.
    out.writeStringArray(new String[] { this.uri, this.title, this.description, this.artist,
      this.album, this.year, this.shoutcastTitle, this.trackType.name() });
  }
  
  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    public AudioItem createFromParcel(Parcel in)
    {
      String[] s = in.createStringArray();
      AudioItem item = new AudioItem(s[0], s[1], s[2], TrackType.valueOf(s[7]));
      item.artist = s[3];
      item.album = s[4];
      item.year = s[5];
      item.shoutcastTitle = s[6];
      return item;
    }
    
    public AudioItem[] newArray(int size)
    {
      return new AudioItem[size];
    }
  };
}

/*
 * Runs off the main thread as a MetadataTask. It fetches the status page, keeps only the text
 * between the body tags, and splits it into seven fields. Six fields are parsed as integers and
 * the seventh is kept as the title. Any failure, whether network, a missing field or a non-numeric
 * value, returns LoadedTrack.empty() instead of throwing.
 */
package com.EvdaTro.NewWestlife;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A live stream's status from its server's status page /7.html, whose body is "current listeners,
 * status, peak listeners, max listeners, unique listeners, bitrate, song title".
 */
public class StreamMetadataTask extends MetadataTask<String>
{
  public StreamMetadataTask(Callback callback)
  {
    super(callback);
  }
  
  protected LoadedTrack doInBackground(String... streams)
  {
    try
    {
      HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streams[0]), "/7.html").openConnection();
      String page;
      try (InputStream in = connection.getInputStream())
      {
        page = new String(Playlist.PlaylistStore.readAll(in), StandardCharsets.UTF_8);
      }
      finally
      {
        connection.disconnect();
      }
      // (?s) lets . match newlines, so everything up to the opening body tag and from the closing
      // tag on is removed.
      String body = page.replaceAll("(?s).*<body>", "").replaceAll("(?s)</body>.*", "").trim();
      // The limit of 7 keeps any commas in the song title inside the last field.
      String[] fields = body.split(",", 7);
      LoadedTrack track = new LoadedTrack();
      track.currentListeners = Integer.parseInt(fields[0].trim());
      track.serverStatus = Integer.parseInt(fields[1].trim());
      track.peakListeners = Integer.parseInt(fields[2].trim());
      track.maxListeners = Integer.parseInt(fields[3].trim());
      track.uniqueListeners = Integer.parseInt(fields[4].trim());
      track.bitrate = Integer.parseInt(fields[5].trim());
      // Only the title is not trimmed.
      track.songTitle = fields[6];
      return track;
    }
    catch (Exception e)
    {
      return LoadedTrack.empty();
    }
  }
}

/*
 * Stand-in for the radio station and podcast host, which can't be had here: a small HTTP server on
 * this machine (http://localhost:8765, the address the track arrays name). It serves a podcast
 * feed whose episodes are its own audio files, the live stream, and the stream's Shoutcast-style
 * status page /7.html (listeners, status, peak, max, unique, bitrate, song title), counted from
 * the stream's real clients. The start command and the tests start it.
 */
package com.EvdaTro.NewWestlife;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StationServer
{
  public static final int PORT = 8765;
  private static final int MAX_LISTENERS = 100;
  private static final int BITRATE = 128;
  private static HttpServer server;
  private static int listeners;
  private static int peakListeners;
  private static final Set<String> uniqueListeners = new HashSet<String>();
  private static String songTitle = "";
  
  /** Starts the server once; the song title is what the stream's status page says is playing. */
  public static synchronized void start(String song) throws IOException
  {
    songTitle = song;
    if (server != null) {
      return;
    }
    final byte[] audio = Files.readAllBytes(Paths.get("src/main/assets/Audio482728/playlist_914577_245788_482728/track1.ogg"));
    server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/podcast/feed.xml", exchange -> send(exchange, "application/rss+xml", feed()));
    server.createContext("/podcast/", exchange -> send(exchange, "audio/ogg", audio));
    server.createContext("/stream", exchange -> stream(exchange, audio));
    server.createContext("/7.html", exchange -> send(exchange, "text/html", status()));
    server.start();
  }
  
  public static synchronized void stop()
  {
    if (server != null)
    {
      server.stop(0);
      server = null;
    }
  }
  
  private static byte[] feed()
  {
    StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Podcast</title>");
    for (int i = 1; i <= 2; i++)
    {
      rss.append("<item><title>Episode ").append(i).append("</title><description>Episode ").append(i)
        .append(" of the podcast</description><enclosure url=\"http://localhost:").append(PORT)
        .append("/podcast/episode").append(i).append(".ogg\" type=\"audio/ogg\"/></item>");
    }
    return rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
  }
  
  private static synchronized byte[] status()
  {
    // The fields follow Shoutcast's 7.html order, but the stream status is always 1 and the
    // maximum and bitrate are fixed here, where Shoutcast reports them from its source and
    // configuration.
    String body = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
      + BITRATE + "," + songTitle;
    return ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
  }
  
  private static void stream(HttpExchange exchange, byte[] audio) throws IOException
  {
    synchronized (StationServer.class)
    {
      listeners++;
      peakListeners = Math.max(peakListeners, listeners);
      uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
    }
    try
    {
      // The whole file is sent once with its length and then closed, so a client here gets one
      // track and counts as a listener only meanwhile; a Shoutcast stream keeps sending while its
      // source is connected.
      send(exchange, "audio/ogg", audio);
    }
    finally
    {
      synchronized (StationServer.class)
      {
        listeners--;
      }
    }
  }
  
  private static void send(HttpExchange exchange, String type, byte[] body) throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(body);
    }
  }
}

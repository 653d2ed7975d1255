/*
 * A playlist value and the two worker objects that produce it. PlaylistLoader reads a stored file
 * in stages, LOADING, then PARSING, then LOADED, and the Playlist(PlaylistLoader, Context)
 * constructor copies the result; the loader's copying constructor goes the other way so save can
 * write a playlist. PlaylistExpander collects tracks from parallel arrays, and build turns them
 * into a Playlist unless cancelled. Each worker keeps a volatile state that another thread may set
 * to CANCELLED, and checks it between steps. A finished Playlist holds its own unmodifiable copy
 * of the track list, so later changes to a worker's list do not reach it.
 */
package com.privinor.dir;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: a few describing strings and its tracks. PlaylistLoader reads and writes it as one
 * JSON object in the app's files; PlaylistExpander builds one from arrays of track data.
 */
public class Playlist
{
  final String id;
  final String name;
  final String description;
  final String title;
  final String tag;
  final String extra;
  final List<Track> tracks;
  /**
   * The playlist the loader read. The context is not needed to copy it.
   */
  Playlist(PlaylistLoader loader, Context context)
  {
    // Copies whatever the loader holds, whatever its state, so check for LOADED first or the
    // result may have partial or no tracks.
    this(loader.id,loader.name,loader.description,loader.title,loader.tag,loader.extra,loader.tracks);
  }
  private Playlist(String id, String name, String description, String title, String tag, String extra, List<Track> tracks)
  {
    this.id=id;
    this.name=name;
    this.description=description;
    this.title=title;
    this.tag=tag;
    this.extra=extra;
    // The list is a copy, so the caller's list can change without affecting it; the Track objects
    // are shared, and their fields are final.
    this.tracks=Collections.unmodifiableList(new ArrayList<Track>(tracks));
  }
  static class Track
  {
    final String file;
    final String title;
    final String description;
    final String trackType;
    Track(String file, String title, String description, String trackType)
    {
      this.file=file;
      this.title=title;
      this.description=description;
      this.trackType=trackType;
    }
  }
  /**
   * Made with no playlist to load one, or with a playlist to save it. The file is one JSON object
   * with the playlist's strings, "tracks" (an array of objects) and "writtenAt" (milliseconds).
   */
  static class PlaylistLoader
  {
    enum State { LOADING, PARSING, LOADED, CANCELLED, FAILED }
    /**
     * Volatile because the manager sets CANCELLED from the main thread while load runs on its
     * worker thread; load checks for it between steps and stops.
     */
    volatile State state=State.LOADING;
    /**
     * The writtenAt time of the file read, 0 until a load has parsed it.
     */
    long loadedAt=0;
    String id=null;
    String name=null;
    String description=null;
    String title=null;
    String tag=null;
    String extra=null;
    final List<Track> tracks=new ArrayList<Track>();
    PlaylistLoader()
    {
    }
    PlaylistLoader(Playlist p)
    {
      this.id=p.id;
      this.name=p.name;
      this.description=p.description;
      this.title=p.title;
      this.tag=p.tag;
      this.extra=p.extra;
      // The loader shares the playlist's Track objects.
      this.tracks.addAll(p.tracks);
      this.state=State.LOADED;
    }
    boolean isBusy()
    {
      return ((this.state==State.LOADING)||(this.state==State.PARSING));
    }
    /**
     * A missing or unreadable file throws (FileNotFoundException when missing) and leaves the state
     * FAILED; content that is not a playlist leaves FAILED without throwing.
     */
    void load(Context context, String filename) throws IOException
    {
      // A load cancelled before it starts does nothing and keeps CANCELLED.
      if (this.state==State.CANCELLED)
      {
        return;
      }
      // LOADING is set even on a loader built from a playlist, whose state was LOADED.
      this.state=State.LOADING;
      // The whole file is buffered in memory, because JSONObject parses a string.
      final ByteArrayOutputStream bytes=new ByteArrayOutputStream();
      try
      {
        final InputStream in=context.openFileInput(filename);
        try
        {
          final byte[] buffer=new byte[8192];
          int n;
          while ((n=in.read(buffer))>=0)
          {
            bytes.write(buffer,0,n);
          }
        }
        finally
        {
          in.close();
        }
      }
      catch (IOException ioe)
      {
        this.state=State.FAILED;
        // Rethrown after FAILED is set, so the caller can tell a missing file
        // (FileNotFoundException) from other read errors.
        throw ioe;
      }
      // A cancel that came during the read is honoured here, before parsing changes any field.
      if (this.state==State.CANCELLED)
      {
        return;
      }
      this.state=State.PARSING;
      try
      {
        // A malformed file, a missing "tracks" array, or a missing or non-numeric "writtenAt"
        // throws JSONException and leaves FAILED. A track entry that is not an object does the
        // same, after the earlier tracks were already added.
        final JSONObject json=new JSONObject(bytes.toString("UTF-8"));
        final JSONArray array=json.getJSONArray("tracks");
        this.loadedAt=json.getLong("writtenAt");
        // The strings are set before the tracks are read, so a cancel during the loop leaves them
        // set next to a partial track list.
        this.id=json.optString("id",null);
        this.name=json.optString("name",null);
        this.description=json.optString("description",null);
        this.title=json.optString("title",null);
        this.tag=json.optString("tag",null);
        this.extra=json.optString("extra",null);
        for (int i=0; i<array.length(); i++)
        {
          // Cancelling here returns with the tracks read so far and leaves the state CANCELLED.
          if (this.state==State.CANCELLED)
          {
            return;
          }
          final JSONObject t=array.getJSONObject(i);
          this.tracks.add(new Track(t.optString("file",null),t.optString("title",null),
            t.optString("description",null),t.optString("trackType",null)));
        }
        // Checked again so that a cancel after the last track is not overwritten by LOADED.
        if (this.state!=State.CANCELLED)
        {
          this.state=State.LOADED;
        }
      }
      catch (JSONException je)
      {
        this.state=State.FAILED;
      }
    }
    /**
     * Writes the playlist, its tracks and the current time. A null string is left out and reads
     * back as null.
     */
    void save(Context context, String filename) throws IOException
    {
      final JSONObject json=new JSONObject();
      try
      {
        final JSONArray array=new JSONArray();
        for (Track track : this.tracks)
        {
          // JSONObject.put with a null value removes the key, which is how null strings are left
          // out.
          array.put(new JSONObject().put("file",track.file).put("title",track.title)
            .put("description",track.description).put("trackType",track.trackType));
        }
        // writtenAt is the time of writing, which load stores in loadedAt.
        json.put("id",this.id).put("name",this.name).put("description",this.description)
          .put("title",this.title).put("tag",this.tag).put("extra",this.extra)
          .put("tracks",array).put("writtenAt",System.currentTimeMillis());
      }
      catch (JSONException je)
      {
        // Wrapped so that save reports every failure as an IOException.
        throw new IOException(je);
      }
      // The JSON is built in full before the file is opened, so a failure while building leaves
      // the old file intact; MODE_PRIVATE then replaces its content.
      final OutputStream out=context.openFileOutput(filename,Context.MODE_PRIVATE);
      try
      {
        // UTF-8 matches the charset that load decodes with.
        out.write(json.toString().getBytes("UTF-8"));
      }
      finally
      {
        out.close();
      }
    }
  }
  /**
   * Builds a playlist from arrays of track data, one track per file. Cancelled, it stops adding
   * tracks and build gives null, so no partly built playlist is used.
   */
  static class PlaylistExpander
  {
    enum State { STARTING, RUNNING, DONE, CANCELLED }
    final String id;
    final String name;
    String description=null;
    String title=null;
    String tag=null;
    String extra=null;
    /**
     * Private, so tracks leave only through build, and only as a copy.
     */
    private final List<Track> tracks=new ArrayList<Track>();
    /**
     * Volatile because cancel is called from the main thread while expand runs on the worker.
     */
    volatile State state=State.STARTING;
    PlaylistExpander(String id, String name)
    {
      this.id=id;
      this.name=name;
    }
    /**
     * The four arrays are read index by index, so each must be at least as long as files.
     */
    PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
    {
      // Each call appends to the tracks, and a DONE expander goes back to RUNNING.
      if (this.state==State.CANCELLED)
      {
        return this;
      }
      this.state=State.RUNNING;
      for (int i=0; i<files.length; i++)
      {
        if (this.state==State.CANCELLED)
        {
          return this;
        }
        // Track i takes element i of every array; for example, files {a, b} with titles {x, y}
        // give tracks (a, x) and (b, y).
        this.tracks.add(new Track(files[i],titles[i],descriptions[i],trackTypes[i]));
      }
      if (this.state!=State.CANCELLED)
      {
        this.state=State.DONE;
      }
      return this;
    }
    void cancel()
    {
      // expand returns early when it sees this state, and build then gives null.
      this.state=State.CANCELLED;
    }
    boolean isBusy()
    {
      // A new expander counts as busy before expand runs; DONE and CANCELLED do not.
      return ((this.state==State.STARTING)||(this.state==State.RUNNING));
    }
    Playlist build()
    {
      if (this.state==State.CANCELLED)
      {
        // A cancelled expander yields null even when every track was added.
        return null;
      }
      // DONE is not required, so before expand runs this gives a playlist with no tracks.
      return new Playlist(this.id,this.name,this.description,this.title,this.tag,this.extra,this.tracks);
    }
  }
}

/*
 * Holds the most recently loaded and expanded playlists; each hook only overwrites its own field.
 */
package com.privinor.dir;

/**
 * The app's audio player is not part of this code. Only the two hooks the playlist manager calls
 * are here: each keeps the playlist it is handed for the player to pick up.
 */
public class AudioService
{
  /**
   * Volatile because the manager calls the hooks on its worker thread.
   */
  static volatile Playlist loadedPlaylist=null;
  static volatile Playlist expandedPlaylist=null;
  static void onPlaylistLoaded(Playlist p)
  {
    // A later call replaces the earlier playlist, and null clears it.
    AudioService.loadedPlaylist=p;
  }
  static void onPlaylistExpanded(Playlist p)
  {
    AudioService.expandedPlaylist=p;
  }
}

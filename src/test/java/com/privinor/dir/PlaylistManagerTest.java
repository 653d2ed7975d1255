package com.privinor.dir;

import static com.privinor.dir.Audioplayer_1612615808_66884e81f2_PlaylistManager.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
  /**
   * Prefix of the manager's action names (followed by "action.") and broadcast names (followed by
   * "broadcast.").
   */
  private static final String M="com.privinor.dir.Audioplayer_1612615808_66884e81f2.PlaylistManager.";
  /**
   * Prefix of extra keys; its namespace differs from M's.
   */
  private static final String X="com.privinor.dir.PlaylistManager.extra.";
  /**
   * One day in milliseconds, 24*60*60*1000 = 86,400,000; the L keeps the arithmetic in long.
   */
  private static final long DAY=24L*60*60*1000;
  private final Application app=RuntimeEnvironment.getApplication();
  private ServiceHost host;
  /**
   * Installs a one-track playlist with id "p1" and name "Mine" as the static current playlist
   * before each test, so SAVE and EXPAND have input; tests set it to null to reach the error
   * paths.
   */
  @Before
  public void setUp()
  {
    this.host=new ServiceHost();
    setCurrentPlaylist(new Playlist.PlaylistExpander("p1","Mine").expand(new String[] {"a.mp3"},new String[] {"A"},
      new String[] {"a"},new String[] {"music"}).build());
  }
  @After
  public void tearDown()
  {
    this.host.stop();
  }
  private Intent intent(String action)
  {
    return new Intent(M+"action."+action).setClass(this.app,Audioplayer_1612615808_66884e81f2_PlaylistManager.class);
  }
  private Intent start(Intent intent)
  {
    // Clears earlier broadcasts, so the result returned belongs to this intent alone; an intent
    // that broadcasts nothing makes the get below throw.
    this.host.broadcasts.clear();
    this.host.start(intent);
    return this.host.broadcasts.get(this.host.broadcasts.size()-1);
  }
  private Intent load(String filename, long maxAge)
  {
    // A maxAge of 0 loads a file regardless of its age, as the two-day-old file loading with 0
    // shows.
    return start(intent("LOAD").putExtra(X+"FILENAME",filename).putExtra(X+"MAX_AGE_MILLISECS",maxAge));
  }
  private void write(String filename, String json) throws Exception
  {
    // Written in MODE_PRIVATE to the app's files folder, where LOAD reads.
    FileOutputStream out=this.app.openFileOutput(filename,Context.MODE_PRIVATE);
    out.write(json.getBytes("UTF-8"));
    out.close();
  }
  private PlaylistStatus status()
  {
    return getStatus(this.app);
  }
  @Test
  public void expandSavesAndTheSavedPlaylistLoads()
  {
    final Playlist before=getCurrentPlaylist();
    // Platform string arrays stand in for file names, titles, descriptions and track types, so no
    // app resources are needed; the same ids are read back below to check the tracks.
    start(intent("EXPAND").putExtra(X+"FILES_RES_ID",android.R.array.emailAddressTypes)
      .putExtra(X+"TITLES_RES_ID",android.R.array.postalAddressTypes)
      .putExtra(X+"DESCRIPTIONS_RES_ID",android.R.array.emailAddressTypes)
      .putExtra(X+"TRACK_TYPES_RES_ID",android.R.array.postalAddressTypes)
      .putExtra(X+"SAVE_AFTER_EXPANDING",true).putExtra(X+"FILENAME","list.json"));
    assertEquals("p1",this.host.first(M+"broadcast.PLAYLIST_EXPANDED").getStringExtra(X+"PLAYLIST_ID"));
    assertEquals("list.json",this.host.first(M+"broadcast.PLAYLIST_SAVED").getStringExtra(X+"FILENAME"));
    // Expanding replaces the current playlist object, and AudioService sees that same instance.
    assertNotSame(before,getCurrentPlaylist());
    assertSame(getCurrentPlaylist(),AudioService.expandedPlaylist);
    final String[] files=this.app.getResources().getStringArray(android.R.array.emailAddressTypes);
    final String[] types=this.app.getResources().getStringArray(android.R.array.postalAddressTypes);
    // Cleared, so the current playlist must be rebuilt from the saved file.
    setCurrentPlaylist(null);
    this.host.broadcasts.clear();
    this.host.start(createLoadIntent(this.app,"list.json"));
    assertEquals("p1",this.host.first(M+"broadcast.PLAYLIST_LOADED").getStringExtra(X+"PLAYLIST_ID"));
    final Playlist p=getCurrentPlaylist();
    assertSame(p,AudioService.loadedPlaylist);
    assertEquals("Mine",p.name);
    assertEquals(files.length,p.tracks.size());
    // Index 3 shows that files and types stay paired in their original order.
    assertEquals(files[3],p.tracks.get(3).file);
    assertEquals(types[3],p.tracks.get(3).trackType);
    // A successful load leaves the stored status FRESH.
    assertEquals(PlaylistStatus.FRESH,status());
  }
  @Test
  public void loadReportsStaleMissingAndUnnamed() throws Exception
  {
    // writtenAt lies two days back, so a one-day limit rejects the file as STALE.
    write("old.json","{\"id\":\"old\",\"tracks\":[],\"writtenAt\":"+(System.currentTimeMillis()-2*DAY)+"}");
    Intent b=load("old.json",DAY);
    assertEquals(M+"broadcast.PLAYLIST_NOT_LOADED",b.getAction());
    assertEquals("STALE",b.getStringExtra(X+"STATUS"));
    // The same file loads with no age limit, and it becomes the current playlist.
    assertEquals("old",load("old.json",0).getStringExtra(X+"PLAYLIST_ID"));
    assertEquals("old",getCurrentPlaylist().id);
    b=load("none.json",0);
    assertEquals(M+"broadcast.PLAYLIST_NOT_LOADED",b.getAction());
    assertEquals("NOT_FOUND",b.getStringExtra(X+"STATUS"));
    // Content that is not a playlist gives ERROR_LOADING, while a missing file gives NOT_FOUND.
    write("bad.json","not a playlist");
    assertEquals("ERROR_LOADING",load("bad.json",0).getStringExtra(X+"STATUS"));
    // LOAD without a filename gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
    b=start(intent("LOAD"));
    assertEquals(M+"broadcast.ERROR",b.getAction());
    assertEquals("ERROR_LOADING",b.getStringExtra(X+"STATUS"));
  }
  @Test
  public void saveWritesTheCurrentPlaylistAndNeedsOne() throws Exception
  {
    assertEquals(M+"broadcast.PLAYLIST_SAVED",start(intent("SAVE").putExtra(X+"FILENAME","s.json")).getAction());
    assertEquals(PlaylistStatus.SAVED,status());
    // Reads the file back through PlaylistLoader, independently of the manager.
    final Playlist.PlaylistLoader loader=new Playlist.PlaylistLoader();
    loader.load(this.app,"s.json");
    assertEquals("a.mp3",loader.tracks.get(0).file);
    setCurrentPlaylist(null);
    // With no current playlist, SAVE fails with ERROR_SAVING; EXPAND with no playlist and no
    // resource ids gives ERROR_EXPANDING.
    assertEquals("ERROR_SAVING",start(intent("SAVE").putExtra(X+"FILENAME","s.json")).getStringExtra(X+"STATUS"));
    assertEquals("ERROR_EXPANDING",start(intent("EXPAND")).getStringExtra(X+"STATUS"));
  }
  @Test
  public void cancelBeforeLoadReportsCancelled() throws Exception
  {
    // The file is saved while a playlist is still current, so only the cancellation can stop the
    // load that follows.
    new Playlist.PlaylistLoader(getCurrentPlaylist()).save(this.app,"c.json");
    setCurrentPlaylist(null);
    // A CANCEL sent before any load still takes effect on the next LOAD, which reports
    // CANCELLED_LOADING and leaves no current playlist.
    this.host.start(intent("CANCEL"));
    final Intent b=load("c.json",0);
    assertEquals(M+"broadcast.ERROR",b.getAction());
    assertEquals("CANCELLED_LOADING",b.getStringExtra(X+"STATUS"));
    assertNull(getCurrentPlaylist());
  }
  @Test
  public void otherComponentsReadTheStoredStatus()
  {
    // Nothing is stored yet, so the status reads UNKNOWN.
    assertEquals(PlaylistStatus.UNKNOWN,status());
    final String prefix=getPrefix();
    // The preferences file is named by the prefix without its last character, with the status kept
    // under the key "STATUS"; writing EXPANDING here mimics another component's run.
    this.app.getSharedPreferences(prefix.substring(0,prefix.length()-1),Context.MODE_PRIVATE).edit()
      .putString("STATUS","EXPANDING").commit();
    assertTrue(isExpanding(this.app));
    assertTrue(isLoadingOrExpanding(this.app));
    assertTrue(isSavingOrExpanding(this.app));
    // A SAVE overwrites the stored status with SAVED, after which neither combined check holds.
    start(intent("SAVE").putExtra(X+"FILENAME","s.json"));
    assertEquals(PlaylistStatus.SAVED,status());
    assertFalse(isLoadingOrExpanding(this.app));
    assertFalse(isSavingOrExpanding(this.app));
  }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action. LOAD
 * reads a file through a PlaylistLoader and checks its age. EXPAND rebuilds the current playlist
 * from string-array resources through a PlaylistExpander and can then save it. SAVE writes the
 * current playlist. Each status change is written to shared preferences, so the static query
 * methods can read the last state from any context. The static currentPlaylist carries a playlist
 * from one request to the next. CANCEL is handled on the main thread in onStartCommand, so it can
 * stop the request in progress.
 */
package com.privinor.dir;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1612615808_66884e81f2_PlaylistManager extends IntentService
{
  private static final String ACTION_CANCEL= "com.privinor.dir.Audioplayer_1612615808_66884e81f2.PlaylistManager.action.CANCEL";
  private static final String ACTION_EXPAND="com.privinor.dir.Audioplayer_1612615808_66884e81f2.PlaylistManager.action.EXPAND";
  private static final String ACTION_LOAD="com.privinor.dir.Audioplayer_1612615808_66884e81f2.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE="com.privinor.dir.Audioplayer_1612615808_66884e81f2.PlaylistManager.action.SAVE";
  /**
   * These broadcasts go through LocalBroadcastManager, so only receivers in this process
   * registered with it get them.
   */
  private static final String BROADCAST_ERROR="com.privinor.dir.Audioplayer_1612615808_66884e81f2.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_EXPANDED="com.privinor.dir.Audioplayer_1612615808_66884e81f2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED="com.privinor.dir.Audioplayer_1612615808_66884e81f2.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED="com.privinor.dir.Audioplayer_1612615808_66884e81f2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED="com.privinor.dir.Audioplayer_1612615808_66884e81f2.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * The four resource-id extras are read by EXPAND with a default of 0.
   */
  private static final String EXTRA_DESCRIPTIONS_RES_ID= "com.privinor.dir.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILENAME="com.privinor.dir.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID="com.privinor.dir.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS="com.privinor.dir.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID="com.privinor.dir.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING="com.privinor.dir.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS="com.privinor.dir.PlaylistManager.extra.STATUS";
  private static final String EXTRA_TITLES_RES_ID="com.privinor.dir.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID="com.privinor.dir.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Names the preferences file that holds the status, and is also the base of getPrefix.
   */
  private static final String PREFS_NAME="com.privinor.dir.Audioplayer_1612615808_66884e81f2.PlaylistManager";
  private static final String PREF_STATUS="STATUS";
  /**
   * Static, so it outlives each service instance. It is replaced only after a successful load or
   * expand, and SAVE and EXPAND read it.
   */
  private static Playlist currentPlaylist=null;
  private android.support.v4.content.LocalBroadcastManager broadcastManager=null;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread. Once set it stays true for this instance.
   */
  private volatile boolean cancelled=false;
  /**
   * Kept equal to the stored preference by setStatus. broadcastError and the not-loaded broadcast
   * send its name.
   */
  private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
  /**
   * Replaced for each request and kept in a field so that onStartCommand and onDestroy can cancel
   * the one in progress. Volatile for the same cross-thread reason as cancelled.
   */
  private volatile Playlist.PlaylistExpander playlistExpander=null;
  private volatile Playlist.PlaylistLoader playlistLoader=null;
  public Audioplayer_1612615808_66884e81f2_PlaylistManager()
  {
    // The name given to IntentService is used for its worker thread.
    super("Audioplayer_1612615808_66884e81f2_PlaylistManager");
  }
  /**
   * Returns null when the file is missing or unreadable, when it is older than maxAgeMillis, or
   * when the loader ends busy or FAILED. The status says which case it was (FAILED gives
   * ERROR_LOADING), except busy, which leaves the status unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // Holds the current time first, then becomes the file's age once loadedAt is subtracted.
    long ms=0;
    Playlist playlist=null;
    this.playlistLoader=new Playlist.PlaylistLoader();
    if (null!=this.playlistLoader)
    {
      try
      {
        ms=System.currentTimeMillis();
        this.playlistLoader.load(this,filename);
        // The age check runs only when the loader finished and did not fail. A loader that is
        // still busy falls through and returns null without a new status.
        if ((!this.playlistLoader.isBusy())&&(this.playlistLoader.state!=Playlist.PlaylistLoader.State.FAILED))
        {
          ms=ms-this.playlistLoader.loadedAt;
          // For example, maxAgeMillis 86400000 and loadedAt 172800000 ms ago gives an age above
          // the limit, so the result is STALE. A negative age, from a loadedAt in the future, is
          // also STALE. A maxAgeMillis of 0 or less turns the check off.
          if ((maxAgeMillis>0)&&((0>ms)||(ms>maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist=new Playlist(this.playlistLoader,this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist before onHandleIntent broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.playlistLoader.state==Playlist.PlaylistLoader.State.FAILED)
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fnfe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  private void savePlaylist(Playlist p, String filename)
  {
    // A null playlist or a null or empty filename goes straight to ERROR_SAVING below.
    if ((null!=p)&&(null!=filename)&&!"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader=new Playlist.PlaylistLoader(p);
      if (null!=this.playlistLoader)
      {
        try
        {
          this.playlistLoader.save(this,filename);
          setStatus(PlaylistStatus.SAVED);
          // The return skips the error path, which is reached only on bad input or an IOException.
          broadcastSaved(filename);
          return;
        }
        catch (IOException ioe)
        {
          ioe.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename,null);
  }
  private void broadcastSaved(String filename)
  {
    final Intent intent=new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME,filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  private void broadcastError(String filename, String id)
  {
    final Intent intent=new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status must already be set, because receivers learn the reason only from this name.
    intent.putExtra(EXTRA_STATUS,this.status.name());
    if (null!=filename)
    {
      intent.putExtra(EXTRA_FILENAME,filename);
    }
    if (null!=id)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID,id);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  private void setStatus(PlaylistStatus value)
  {
    this.status=value;
    // Each change is written through at once with commit, which is synchronous, so getStatus sees
    // it as soon as this returns.
    saveStatus(PREF_STATUS,value);
  }
  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences prefs=getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
    if (null!=prefs)
    {
      SharedPreferences.Editor editor=prefs.edit();
      if (null!=editor)
      {
        editor.putString(key,value.name());
        editor.commit();
      }
    }
  }
  /**
   * A maxAgeMillis of 0 turns off the staleness check in loadPlaylist.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    long maxAgeMillis=0;
    final Intent intent=new Intent(ACTION_LOAD,null,context,Audioplayer_1612615808_66884e81f2_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME,filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS,maxAgeMillis);
    return intent;
  }
  /**
   * Returns UNKNOWN when no status was ever stored. A stored name that matches no constant makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status=PlaylistStatus.UNKNOWN;
    SharedPreferences prefs=context.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
    if ((null!=prefs) && (prefs.contains(PREF_STATUS)))
    {
      status=PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  public static String getPrefix()
  {
    return PREFS_NAME+".";
  }
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  static void setCurrentPlaylist(Playlist p)
  {
    currentPlaylist=p;
  }
  /**
   * This check and the two below read the stored status, not the service instance, so they work
   * while no service is running.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return (getStatus(context)==PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status=getStatus(context);
    return ((status==PlaylistStatus.LOADING)||
      (status==PlaylistStatus.EXPANDING));
  }
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status=getStatus(context);
    return ((status==PlaylistStatus.SAVING)||
      (status==PlaylistStatus.EXPANDING));
  }
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set before any intent is handled. Every broadcast helper depends on it.
    this.broadcastManager=android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  @Override
  public void onDestroy()
  {
    // A loader is marked cancelled only while it is still reading or parsing and no save is
    // running, so a save in progress is left alone.
    if ((this.status!=PlaylistStatus.SAVING)&&(null!=this.playlistLoader)&&
      ((this.playlistLoader.state==Playlist.PlaylistLoader.State.LOADING)||
      (this.playlistLoader.state==Playlist.PlaylistLoader.State.PARSING)))
    {
      this.playlistLoader.state=Playlist.PlaylistLoader.State.CANCELLED;
    }
    if ((null!=this.playlistExpander)&&
      ((this.playlistExpander.state==Playlist.PlaylistExpander.State.RUNNING)||
      (this.playlistExpander.state==Playlist.PlaylistExpander.State.STARTING)))
    {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (null!=intent)
    {
      final String action=intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is stored first, so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String filename=intent.getStringExtra(EXTRA_FILENAME);
        // An intent without the extra gets a one-day limit. createLoadIntent always sends 0
        // instead.
        long maxAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,AlarmManager.INTERVAL_DAY);
        if ((null!=filename) && !"".equals(filename))
        {
          final Playlist p=loadPlaylist(filename,maxAgeMillis);
          // Cancellation wins over any result. If cancelled is set, or the loader or expander is
          // still busy, the result is CANCELLED_LOADING even when a playlist came back.
          if ((this.cancelled)||((null!=this.playlistLoader)&&this.playlistLoader.isBusy())||
            ((null!=this.playlistExpander)&&this.playlistExpander.isBusy()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename,null);
          }
          else if (null!=p)
          {
            final Intent intent2=new Intent();
            intent2.setAction(BROADCAST_PLAYLIST_LOADED);
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist=p;
            intent2.putExtra(EXTRA_FILENAME,filename);
            intent2.putExtra(EXTRA_PLAYLIST_ID,p.id);
            this.broadcastManager.sendBroadcast(intent2);
          }
          else
          {
            final Intent intent2=new Intent();
            intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
            intent2.putExtra(EXTRA_STATUS,this.status.name());
            intent2.putExtra(EXTRA_FILENAME,filename);
            this.broadcastManager.sendBroadcast(intent2);
          }
        }
        else
        {
          // Reached when the filename extra is missing or empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename,null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Works on a local copy of the static so that a setCurrentPlaylist call during the expand
        // does not switch playlists partway through.
        Playlist previousPlaylist=currentPlaylist;
        if (null!=previousPlaylist)
        {
          int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
          int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
          int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
          int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
          String filename=intent.getStringExtra(EXTRA_FILENAME);
          // A null filename still passes this test. savePlaylist then rejects it and reports
          // ERROR_SAVING.
          boolean saveAfterExpanding=!"".equals(filename)&&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
          Playlist p=null;
          if (!this.cancelled)
          {
            if (null!=previousPlaylist)
            {
              Resources res=getResources();
              if (null!=res)
              {
                // The expander starts from the old id and name, and the four fields copied below
                // carry the rest of the metadata over to the expanded playlist.
                this.playlistExpander=new Playlist.PlaylistExpander(previousPlaylist.id,previousPlaylist.name);
                if (null!=this.playlistExpander)
                {
                  String[] files=res.getStringArray(filesResId);
                  String[] titles=res.getStringArray(titlesResId);
                  String[] descriptions=res.getStringArray(descriptionsResId);
                  String[] trackTypes=res.getStringArray(trackTypesResId);
                  this.playlistExpander.description=previousPlaylist.description;
                  this.playlistExpander.title=previousPlaylist.title;
                  this.playlistExpander.tag=previousPlaylist.tag;
                  this.playlistExpander.extra=previousPlaylist.extra;
                  p=this.playlistExpander.expand(files,titles,descriptions,trackTypes).build();
                }
              }
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,previousPlaylist.id);
          }
          // An expander that is still busy after expand returns is treated as cancelled.
          if ((null!=this.playlistExpander)&&this.playlistExpander.isBusy())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,previousPlaylist.id);
          }
          else if (null!=p)
          {
            // The steps run in this order: EXPANDED, AudioService, the broadcast, then the
            // optional save. The save's SAVING and SAVED statuses therefore replace EXPANDED.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(p);
            if (null!=p)
            {
              final Intent intent2=new Intent();
              intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
              intent2.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist=p;
              intent2.putExtra(EXTRA_PLAYLIST_ID,p.id);
              this.broadcastManager.sendBroadcast(intent2);
            }
            if (saveAfterExpanding)
            {
              savePlaylist(p,filename);
            }
          }
          else if (!this.cancelled)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null,previousPlaylist.id);
          }
        }
        else
        {
          // There is no current playlist to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // A null current playlist or filename ends in ERROR_SAVING inside savePlaylist.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist,
          intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
      }
    }
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before super queues the intent, so CANCEL reaches the
    // request in progress instead of waiting in the queue. The queued CANCEL intent itself does
    // nothing in onHandleIntent.
    if ((null!=intent)&&ACTION_CANCEL.equals(intent.getAction()))
    {
      this.cancelled=true;
      if (null!=this.playlistLoader)
      {
        this.playlistLoader.state=Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (null!=this.playlistExpander)
      {
        this.playlistExpander.cancel();
      }
      // Stopping the service leads to onDestroy.
      stopSelf();
    }
    return super.onStartCommand(intent,flags,startId);
  }

}

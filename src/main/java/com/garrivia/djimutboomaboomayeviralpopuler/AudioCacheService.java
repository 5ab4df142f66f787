/*
 * Runs an Android service that holds the in-memory audio cache map for one named cache file at a
 * time and starts downloads, loads, saves and cross-file updates as separate services. Requests
 * arrive as intents through onStartCommand or as direct calls from bound clients. Results come
 * back as local broadcasts to four inner receivers registered in onCreate, which update the
 * current map, the set of URIs being downloaded and the foreground notification, then send the
 * service's own AudioCache broadcasts. Item status changes stamp lastChangeTime and a finished
 * save sets lastSaveTime; comparing the two decides whether saveIfChanged starts another save.
 * Maps are passed around through a static registry keyed by cache file name, which startSaving
 * fills and the load replies read.
 */
package com.garrivia.djimutboomaboomayeviralpopuler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
implements AudioCacheController {
    /**
     * Also names the private SharedPreferences file that holds the not-found flags written by
     * markNotFound and read by requestLoad.
     */
    private static final String TAG = "AudioCacheService";
    /**
     * SharedPreferences key prefix for storing flag indicating that cache file was not found.
     */
    private static final String NOTFOUND_PREFIX="notfound_";

    /**
     * Every AudioCacheMap this service creates gets this value as its first constructor argument:
     * in the field initializer, in setCurrentFile and in onCreate.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }
    /**
     * Local broadcast manager
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Looked up in onCreate and used only to post progress updates under the id the foreground
     * notification uses, so each update replaces that notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused for every notification, so text and
     * progress set for one download stay on the builder until they are set again.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Stamped on every item status change and after a load or a merge; hasPendingChanges compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the name in savingFile, to the time that save
     * started, so a change made while it ran is still pending.
     */
    private long lastSaveTime;
    /**
     * Time the running save was requested; it is copied into lastSaveTime only when that save
     * reports SAVED.
     */
    private long savingStartTime;
    /**
     * Count of downloads holding the foreground state. showForeground raises it, and each counted
     * finish, cancel or error lowers it, clamped at zero. Reaching zero saves pending changes and
     * leaves the foreground state.
     */
    private int activeDownloads;
    /**
     * Name of the file whose load is in flight, or empty. startLoading skips a repeat request for
     * it, and cancel, not-found and error replies from the loader count only when they name it.
     */
    private String loadingFile;
    /**
     * Name of the file being saved, or empty. startSaving skips a repeat save of it, and saver
     * replies for any other name are ignored; onCreate and onDestroy reset it.
     */
    private String savingFile;
    /**
     * Name of the file the current map belongs to, empty until the first switchFile. Download and
     * cancel requests carry it, so replies can be matched back through isCurrentCache.
     */
    private String currentFile="";
    /**
     * Name of a file whose load waits for the running save to end. The saver receiver starts that
     * load, and startLoading clears the name once the load is requested.
     */
    private String queuedFile="";
    /**
     * URIs this service believes are being downloaded. The set is created on first use and set
     * back to null when its last entry is removed, so null and empty mean the same.
     */
    private Set<String> downloadingUris;
    /**
     * Callback for delete operation
     */
    private AudioCacheMap.DeleteCallback deleteCallback=(String fileName, String path, boolean success) -> {
        if (success) {
            broadcastDeleted(fileName, path);
        } else {
            broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file,path));
        }
    };
    /**
     * Each receiver field is non-null exactly while its receiver is registered with
     * broadcastManager, which stops onCreate from registering it twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Map with cache lists.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;


    /**
     * Has no status listener until onCreate attaches cacheStatusListener, which is initialized
     * after this field.
     */
    private AudioCacheMap cache=new AudioCacheMap(getDefaultCacheSize(),deleteCallback);
    /**
     * Cache status listener
     */
    private AudioCacheController.StatusListener cacheStatusListener=new AudioCacheController.StatusListener() {
        @Override
        public void onItemStatusChanged(String fromUrl, CacheItem.CacheItemStatus status) {
            // Because of this stamp, hasPendingChanges turns true after any status change,
            // including short-lived ones such as QUEUED.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.garrivia.djimutboomaboomayeviralpopuler.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.STATUS", status.name());
            intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FILE", fromUrl);
            broadcastManager.sendBroadcast(intent);
            if (statusListener!=null)
            {
                statusListener.onItemStatusChanged(fromUrl, status);
            }
        }
    };
    private StatusListener statusListener;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Counts one more active download and enters, or stays in, the foreground with the given
     * notification. The foreground state ends only when the count falls back to zero, so each call
     * needs one matching release in a receiver.
     */
    private void showForeground(Notification notification)
    {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification,notification);
    }
    /**
     * Register cache in cache registry.
     * @param key cache file name
     * @param map cache to register, null removes the entry
     */
    public static void registerCache(String key, AudioCacheMap map) {
        // Null or empty keys are ignored. The registry is static, so its entries outlive this
        // service instance; it is created on the first registration.
        if (key==null || key.length()<=0) return;
        if (cacheRegistry==null) {
            cacheRegistry= new ConcurrentHashMap<>();
        }
        if (map!=null) {
            cacheRegistry.put(key, map);
        } else {
            cacheRegistry.remove(key);
        }
    }
    /**
     * Get cache from map
     * @param key cache file name
     * @return null if not found
     */
    public static AudioCacheMap getCache(String key) {
        // Returns null for an empty key, or when nothing has been registered yet.
        if (key==null || key.length()<=0) return null;
        return cacheRegistry!=null ? cacheRegistry.get(key) : null;
    }

    /**
     * Writes true under NOTFOUND_PREFIX plus the key into the preferences named by TAG; for file
     * "b" the key is "notfound_b". apply() writes the value to disk in the background. No code in
     * this class removes the flag, so requestLoad skips that file from then on.
     */
    private static void markNotFound(Context context, String key) {
        if (key==null || key.length()<=0) return;
        SharedPreferences prefs=context.getSharedPreferences(TAG,Context.MODE_PRIVATE);
        if (prefs==null) return;
        SharedPreferences.Editor editor=prefs.edit();
        if (editor==null) return;
        editor.putBoolean(NOTFOUND_PREFIX+key,true);
        editor.apply();
    }
    /**
     * Registers the map under filename, records the name and start time, then starts
     * AudioCacheSaver. It returns early for an empty name, a null map, or a save of the same name
     * that is already running. On Android 8 and later, a service started through
     * startForegroundService must itself call startForeground soon after it starts.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename==null || filename.length()<=0) return;
        if (cache==null) return;
        if (filename.equals(savingFile)) return;
        Intent intent=new Intent(this, AudioCacheSaver.class);
        registerCache(filename,cache);
        intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FILENAME",filename);
        savingFile=filename;
        // Recorded before the saver starts, so any change stamped later stays newer than
        // lastSaveTime once SAVED arrives. Example: changes at 100 and 250 with a save started at
        // 200 give 250 > 200, so another save is still due.
        savingStartTime=System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * sets current cache file, loads file if it's not already loaded
     * @param filename cache file name
     */
    private void setCurrentFile(String filename, boolean ensureLoaded) {
        AudioCacheMap newcache=getCache(filename);
        // No map is registered for this name, so the service starts from an empty map, registers
        // it and asks the loader for the file. The LOADED reply for the current file calls this
        // method again with ensureLoaded true.
        if (newcache==null) {
            cache=new AudioCacheMap(getDefaultCacheSize(),deleteCallback);
            cache.statusListener=cacheStatusListener;
            registerCache(filename,cache);
            startLoading(filename);
        } else {
            // A registered map may have been built elsewhere, so the service's delete callback and
            // status listener are attached before it becomes current.
            newcache.deleteCallback=deleteCallback;
            newcache.statusListener=cacheStatusListener;
            // With ensureLoaded and a different outgoing map, newcache.merge receives the outgoing
            // map before it is replaced. switchFile passes false because it has already registered
            // and saved the outgoing map under its old name.
            if (ensureLoaded && cache!=null && newcache!= cache) {
                newcache.merge(cache);
            }
            cache=newcache;
        }
        currentFile=filename;
    }
    /**
     * Save cache if any changes were made
     */
    private void saveIfChanged() {
        // Starts a save of the current map under currentFile only when a change is newer than the
        // last completed save. startSaving ignores an empty currentFile.
        if (hasPendingChanges()) {
            startSaving(currentFile, cache);
        }
    }

    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
     * They carry CATEGORY_DEFAULT, so a receiving filter must list that category to match.
     */
    private void broadcastAlreadyInCache(String uri, String to) {
        Intent intent = new Intent();
        intent.setAction("com.garrivia.djimutboomaboomayeviralpopuler.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FROM_URI",uri);
        intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at 0, so nothing is pending until the first change is stamped.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime>lastSaveTime;
    }

    /**
     * Builds the shared builder once, on the "audio_cache" channel created in onCreate: ongoing,
     * alerting only once, with no timestamp and the system download icon.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);

        }
        return notificationBuilder;
    }
    /**
     * Save cache under the given file name
     * @param filename cache file name
     */
    private void saveCacheFor(String filename) {
        // Always saves the current map whatever the name, so a SAVE_CACHE with another file name
        // writes the current entries under that name.
        startSaving(filename,cache);
    }
    /**
     * Track downloading file
     * @param uri downloaded uri
     */
    private void trackDownloadingUri(String uri) {
        // Creates the set first when it is null; adding a URI that is already tracked changes
        // nothing.
        if (downloadingUris==null) {
            downloadingUris=new ArraySet<>();
        }
        downloadingUris.add(uri);
    }
    /**
     * Load cache file
     * @param filename cache file name
     */
    final void startLoading(String filename) {
        // Returns early for an empty name or for a load of that name already in flight; the reply
        // arrives at AudioCacheLoaderReceiver. A queued request for the same name is met by this
        // call and is cleared.
        if (filename==null || filename.length()<=0) return;
        if (filename.equals(loadingFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FILENAME", filename);
        loadingFile=filename;
        startService(intent);
        if (filename.equals(queuedFile))
        {
            queuedFile="";
        }
    }

    @Override
    public final void setItemSize(String fromUri, int size)
    {
        // The item setters act on the current map and do nothing while it is null, which is the
        // case after onDestroy.
        if (cache!=null)
        {
            cache.setItemSize(fromUri,size);
        }
    }

    @Override
    public final void setItemStatusWithSize(String fromUri, int size, CacheItem.CacheItemStatus status)
    {
        if (cache!=null)
        {
            cache.setItemStatusWithSize(fromUri,size,status);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheItemStatus status)
    {
        if (cache!=null) {
            cache.setItemStatus(fromUri, status);
        }
    }

    /**
     * Broadcast finished download
     * @param uri downloaded uri
     * @param to local path
     */
    final void broadcastDownloaded(String uri, String to) {
        Intent intent = new Intent();
        intent.setAction("com.garrivia.djimutboomaboomayeviralpopuler.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FROM_URI",uri);
        intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setItemFlag(String fromUri, boolean stored)
    {
        if (cache!=null)
        {
            // Maps the controller's flag onto the map's stored flag.
            cache.setItemStored(fromUri,stored);
        }
    }

    /**
     * Enqueue file download
     * @param uri        file to download
     * @param overwrite  overwrite existing
     * @param autoplay   start on finished
     * @param autoplayIntent  started if autoplay and finished
     * @return success
     */
    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URI that is already tracked is reported as queued, with no second request.
        if (isDownloading(uri))
        {
            return true;
        }
        boolean queued=false;
        if (cache!=null && uri!=null && uri.length()>0)
        {
            // Without overwrite, a stored item whose file still exists is answered from the cache:
            // status READY plus an ALREADY_IN_CACHE broadcast. A stored item whose file is gone
            // falls through and is downloaded again.
            if (!overwrite && cache.isItemStored(uri))
            {
                String path=cache.getItemPath(uri);
                File f=new File(path);
                if (f.exists())
                {
                    cache.setItemStatus(uri, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            // Without a network nothing changes and false is returned, so the caller can tell a
            // download that never started from a queued one.
            if (NetworkUtil.isNetworkAvailable())
            {
                // QUEUED is set before FileDownloader starts, so cancelDownload can already reach
                // the item. The cache directory is created and a temp path is stored on the item,
                // while TO_PATH carries the final path.
                cache.setItemStatus(uri,CacheItem.CacheItemStatus.QUEUED);
                new File(cache.getCacheDirectory()).mkdirs();
                String temp=cache.createTempPath(uri);
                cache.setItemTempPath(uri, temp);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FROM_URI", uri);
                intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.TO_PATH", cache.getItemPath(uri));
                intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.AUTOPLAY",autoplay);
                // The current cache file name goes with the request, so downloader replies can be
                // matched to this map, or forwarded to AudioCacheUpdater if the file was switched
                // in the meantime.
                intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.AUDIO_CACHE_FILENAME",currentFile);
                intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent!=null) {
                    intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.AUTOPLAY_INTENT",autoplayIntent);
                }
                intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.OVERWRITE",overwrite);
                ArrayList<String> unacceptableMimeTypes=new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.UNACCEPTABLE_MIME_TYPES",unacceptableMimeTypes);
                // Only a started download counts, so an answer from the cache or a failed attempt
                // leaves no foreground download open.
                showForeground(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // The URI is tracked only after the downloader has been started; from then on
                // isDownloading returns true for it.
                trackDownloadingUri(uri);
                queued=true;
            }
        }
        return queued;
    }

    public final String getCacheDirectory()
    {
        // Empty while no map is held.
        return cache!=null ? cache.getCacheDirectory():"";
    }

    final void broadcastDeleted(String uri, String to) {
        // Sent after a file delete succeeds, with the item key and the deleted path.
        Intent intent = new Intent();
        intent.setAction("com.garrivia.djimutboomaboomayeviralpopuler.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FROM_URI",uri);
        intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast operation error.
     */

    final void broadcastError() {
        // Sends ERROR with an empty FILE extra and no message, for failures not tied to one item,
        // such as a failed save or a load whose file was not found.
        Intent intent = new Intent();
        intent.setAction("com.garrivia.djimutboomaboomayeviralpopuler.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FILE","");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Request loading a saved cache file by name to merge it into the current cache
     * @param filename cache file name
     */
    public final void requestLoad(String filename) {
        // Asks the loader to read another cache file in merge-and-delete mode.
        // AudioCacheLoaderReceiver handles the reply: it makes the loaded map current after
        // merging and deletes the file. A file already flagged not found, and the current file,
        // are skipped.
        if (filename.length()>0) {
            boolean notFound=false;
            SharedPreferences prefs=getSharedPreferences(TAG,Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(NOTFOUND_PREFIX + filename, false);
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FILENAME", filename);
                intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
    /**
     * Broadcast operation error.
     */

    final void broadcastErrorMessage(String filename, String message) {
        // Sends ERROR with a message and the file or item name it concerns.
        Intent intent = new Intent();
        intent.setAction("com.garrivia.djimutboomaboomayeviralpopuler.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FILE",filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Switch to cache file.
     * @param filename cache file name
     */
    public final void switchFile(String filename) {
        if (filename.length()<=0) return;
        if (cache!=null) {
            // Same file: nothing to do, with no save and no reload.
            if (filename.equals(currentFile)) {
                return;
            }
            // First switch, when no file is chosen yet: the service adopts the named file and asks
            // for a merge with the map held so far, rather than saving that map under an empty
            // name.
            if (currentFile==null || currentFile.length()<=0) {
                setCurrentFile(filename,true);
                return;
            }
            // Otherwise the outgoing map is registered and saved under its own name before the
            // switch, and the new file is then taken without a merge.
            registerCache(currentFile,cache);
            saveCacheFor(currentFile);
        }
        setCurrentFile(filename, false);
    }

    final boolean isDownloading(String uri) {
        // A null URI, or one that is not tracked, gives false.
        return downloadingUris!=null && uri!=null && downloadingUris.contains(uri);
    }

    public final boolean download(String uri)
    {
        // Shorthand for enqueueDownload without overwrite or autoplay.
        return enqueueDownload(uri,false,false,null);
    }

    public final void cancelDownload(String uri)
    {
        // Only a QUEUED or DOWNLOADING item gets a CANCEL intent for FileDownloader, and the
        // outcome comes back as a CANCELLED broadcast. Other states, a null map or an empty URI
        // are ignored.
        if (cache!=null && uri!=null && uri.length()>0)
        {
            CacheItem.CacheItemStatus status=cache.getItemStatus(uri);
            if (status==CacheItem.CacheItemStatus.QUEUED || status==CacheItem.CacheItemStatus.DOWNLOADING)
            {
                Intent intent=new Intent("com.garrivia.djimutboomaboomayeviralpopuler.FileDownloader.action.CANCEL",null,getApplicationContext(),FileDownloader.class);
                intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FROM_URI",uri);
                intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.TIMESTAMP",System.currentTimeMillis());
                intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.AUDIO_CACHE_FILENAME",currentFile);
                startService(intent);
            }
        }
    }

    public final boolean deleteItem(String uri)
    {
        // Returns true when the item was flagged stored, whether or not the delete succeeds,
        // because that result arrives later through FileDeleteTask. If the file is already gone,
        // the flag is cleared at once and status set to READY, with no broadcast. An empty path
        // leaves the item as it is.
        boolean stored=false;
        if (cache!=null && uri!=null && uri.length()>0)
        {
            if (cache.isItemStored(uri))
            {
                stored=true;
                String path=cache.getItemPath(uri);
                if (path!=null && path.length()>0) {
                    if (new File(path).exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean success) {
                                // On success the stored flag is cleared and status set back to
                                // READY, so a later enqueueDownload fetches the file again. This
                                // runs in the listener callback, after deleteItem has returned.
                                if (success) {
                                    cache.setItemStored(uri, false);
                                    cache.setItemStatus(uri, CacheItem.CacheItemStatus.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file,path));
                                }
                            }
                        })
                                .execute(path);
                    } else
                    {
                        cache.setItemStored(uri, false);
                        cache.setItemStatus(uri, CacheItem.CacheItemStatus.READY);
                    }
                }
            }
        }
        return stored;
    }

    public final CacheItem getItem(String fromUrl)
    {
        // The item getters fall back to CacheItem.empty(), false or "" while no map is held.
        return cache!=null ? cache.getItem(fromUrl) : CacheItem.empty();
    }

    public final boolean isItemLoaded(String fromUrl)
    {
        return cache!=null ? cache.isItemLoaded(fromUrl): false;
    }

    public final boolean isItemStored(String fromUrl)
    {
        return cache!=null ? cache.isItemStored(fromUrl): false;
    }

    public final String getItemPath(String fromUrl)
    {
        return cache!=null ? cache.getItemPath(fromUrl): "";
    }

    public final String getItemTempPath(String fromUrl)
    {
        return cache!=null ? cache.getItemTempPath(fromUrl): "";
    }

    final void broadcastLoaded(String filename) {
        // Announces a finished normal load or merge, with the cache file name.
        Intent intent = new Intent();
        intent.setAction("com.garrivia.djimutboomaboomayeviralpopuler.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        // Announces a cancelled load or save, with the cache file name.
        Intent intent = new Intent();
        intent.setAction("com.garrivia.djimutboomaboomayeviralpopuler.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives bound clients a LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all of them had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Sets up broadcasting, the notification channel needed on Android 8 and later, the
        // current map and the four receivers.
        super.onCreate();
        broadcastManager=LocalBroadcastManager.getInstance(this);
        notificationManager=
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is low importance, hidden on the lock screen, with no badge, lights or
            // vibration. Its id must match the one getNotificationBuilder uses.
            NotificationChannel channel=new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The map built by the field initializer is kept; a new one is made only when cache is
        // null or is the shared EMPTY map.
        if (cache==null || cache== AudioCacheMap.EMPTY) {
            cache=new AudioCacheMap(getDefaultCacheSize(),deleteCallback);
        }
        cache.statusListener=cacheStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garrivia.djimutboomaboomayeviralpopuler.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garrivia.djimutboomaboomayeviralpopuler.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.garrivia.djimutboomaboomayeviralpopuler.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.garrivia.djimutboomaboomayeviralpopuler.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garrivia.djimutboomaboomayeviralpopuler.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // A new instance has no save or load in flight, so each tracked name is reset when the
            // receiver that clears it is registered.
            savingFile="";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFile="";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver=new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, and savingFile is cleared, so the final save below
        // is not skipped as a repeat of a save still running.
        if (downloaderReceiver!=null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }
        if (saverReceiver!=null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            savingFile="";
        }
        if (loaderReceiver!=null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFile="";
        }
        if (updaterReceiver!=null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }
        // Any unsaved change is written under currentFile. The saver runs as its own service, and
        // its reply is no longer received here.
        saveIfChanged();
        // A registered map stays reachable through the static registry, so its callbacks into this
        // service are detached before the service goes away.
        if (cache!=null) {
            cache.statusListener=null;
            cache.deleteCallback=null;
        }
        cache=null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; START and SET_ITEM do nothing beyond starting the
        // service. START_NOT_STICKY means the system does not recreate the service after killing
        // it unless intents are still waiting to be delivered.
        String action=intent.getAction();
        if (action.equals("com.garrivia.djimutboomaboomayeviralpopuler.AudioCache.action.START"))
        {

        }
        else if (action.equals("com.garrivia.djimutboomaboomayeviralpopuler.AudioCache.action.SAVE_CACHE"))
        {
            String filename=intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FILENAME");
            // A missing or empty file name falls back to currentFile. With ONLY_IF_CHANGED, the
            // save runs only when changes are pending.
            if ((filename==null || filename.length()==0) && currentFile!=null && currentFile.length()>0) {
                filename = currentFile;
            }
            boolean onlyIfChanged=intent.getBooleanExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.ONLY_IF_CHANGED",false);
            if (!onlyIfChanged || hasPendingChanges())
            {
                saveCacheFor(filename);
            }
        }
        else if (action.equals("com.garrivia.djimutboomaboomayeviralpopuler.AudioCache.action.LOAD_CACHE"))
        {
            String filename=intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FILENAME");
            // Same fallback to currentFile; startLoading ignores a name that is still empty after
            // it.
            if ((filename==null || filename.length()==0) && currentFile!=null && currentFile.length()>0) {
                filename = currentFile;
            }
            startLoading(filename);
        }
        else if (action.equals("com.garrivia.djimutboomaboomayeviralpopuler.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.garrivia.djimutboomaboomayeviralpopuler.AudioCache.action.DOWNLOAD"))
        {
            // The extras map one to one onto enqueueDownload, which returns false for a missing
            // URI.
            enqueueDownload(intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FROM_URI"),
                    intent.getBooleanExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.OVERWRITE",false),
                    intent.getBooleanExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.AUTOPLAY",false),
                    intent.getParcelableExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.garrivia.djimutboomaboomayeviralpopuler.AudioCache.action.DELETE"))
        {
            // deleteItem ignores a missing URI.
            deleteItem(intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Handles replies from AudioCacheSaver; a reply counts only if its file name equals
     * savingFile. Each counted reply frees the save slot and starts a queued load, if one is
     * waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename=intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FILENAME");
                if (filename!=null && filename.equals(savingFile)) {
                    // Only SAVED moves lastSaveTime, and only to the time the save began.
                    // CANCELLED and ERROR leave it unchanged, so the changes stay pending for the
                    // next save.
                    lastSaveTime=savingStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.garrivia.djimutboomaboomayeviralpopuler.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFile="";
                    if (queuedFile!=null && queuedFile.length()>0) {
                        startLoading(queuedFile);
                        queuedFile="";
                    }
                }
            } else if ("com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename=intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FILENAME");
                if (filename!=null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    savingFile="";
                    if (queuedFile!=null && queuedFile.length()>0) {
                        startLoading(queuedFile);
                        queuedFile="";
                    }
                }
            } else if ("com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename=intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FILENAME");
                if (filename!=null && filename.equals(savingFile)) {
                    broadcastError();

                    savingFile="";
                    if (queuedFile!=null && queuedFile.length()>0) {
                        startLoading(queuedFile);
                        queuedFile="";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies, which the MERGE_AND_DELETE extra splits into two kinds: a
     * normal load of the current file, and a merge started by requestLoad.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.MERGE_AND_DELETE",false)) {
                        // merge & delete cache file
                        if (!filename.equals(currentFile)) {
                            // Merge: the map registered for the loaded name gets the service
                            // callbacks, is passed the current map through merge, and becomes the
                            // current map under currentFile's name. The loaded file in the app's
                            // private files directory is deleted in the background with its result
                            // ignored, flagged not found, and removed from the registry. Stamping
                            // lastChangeTime makes the merged entries count as unsaved. If no map
                            // is registered under that name, nothing happens.
                            AudioCacheMap loadedCache = getCache(filename);
                            if (loadedCache != null) {
                                loadedCache.deleteCallback = deleteCallback;
                                loadedCache.statusListener = cacheStatusListener;
                                if (loadedCache != cache && cache != null) {
                                    loadedCache.merge(cache);
                                }
                                cache = loadedCache;
                                registerCache(currentFile, cache);
                                File f = getFileStreamPath(filename);
                                String filepath = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    })
                                            .execute(filepath);
                                }
                                markNotFound(AudioCacheService.this,filename);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // loaded
                        if (filename.equals(currentFile)) {
                            // Normal load: handled only while the loaded name is still current, so
                            // a reply for a file already switched away from is dropped.
                            // setCurrentFile with true looks the name up in the registry again and
                            // merges in the map held meanwhile. The fresh lastChangeTime makes
                            // that result count as unsaved.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            // send broadcast
                            broadcastLoaded(filename);

                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancelled load counts only for loadingFile, which is then freed.
                String filename=intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FILENAME");
                if (filename!=null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile="";
                }
            } else if ("com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FILENAME");
                // During a merge, not found only flags the name, so requestLoad stops asking for
                // it. For the file being loaded, it becomes a generic ERROR broadcast, and the map
                // that is already current stays in use.
                if (intent.getBooleanExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.MERGE_AND_DELETE",false)) {
                    markNotFound(AudioCacheService.this,filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename=intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FILENAME");
                // Errors during a merge are dropped; only an error for loadingFile outside merge
                // mode is broadcast.
                if (!intent.getBooleanExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.MERGE_AND_DELETE",false)
                        && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished while their cache file was not
     * current. The item URI comes in the KEY extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri,path;
                uri=intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.KEY");
                if (uri !=null && uri.length()>0) {
                    path=intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.PATH");
                    // When requested, the autoplay PendingIntent is fired here; if its target was
                    // cancelled, the exception is dropped and nothing plays.
                    if (intent.getBooleanExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.AUTOPLAY",false)) {
                        PendingIntent pending=intent.getParcelableExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.AUTOPLAY_INTENT");
                        if (pending!=null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException ex) {

                            }
                        }
                    }
                    // Only a tracked URI releases a foreground slot; an untracked one still gets
                    // the DOWNLOADED broadcast.
                    if (isDownloading(uri)) {
                        if (downloadingUris!=null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) downloadingUris=null;
                        }
                        broadcastDownloaded(uri,path);
                        --activeDownloads;
                        // Clamping keeps the count from going negative after a release with no
                        // matching increment, such as for a URI tracked only from a DOWNLOADING
                        // broadcast: 0 minus 1 gives -1, stored as 0, so the next showForeground
                        // counts from 1.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {

                        broadcastDownloaded(uri,path);
                    }
                }
            } else if ("com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error only release the slot of a tracked URI; they send no broadcast
                // of their own.
                String uri=intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.KEY");
                if (uri!=null && uri.length()>0) {
                    if (isDownloading(uri)) {
                        if (downloadingUris!=null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) downloadingUris=null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri=intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.KEY");
                if (uri!=null && uri.length()>0) {
                    if (isDownloading(uri)) {
                        if (downloadingUris!=null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) downloadingUris=null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. An event is applied to the current map when it names the
     * current cache file or when its item is loaded in that map. DOWNLOADED for another cache file
     * is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Get filename
            String cacheFilename=intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.AUDIO_CACHE_FILENAME");
            // False for downloads requested while another cache file was current, because the
            // request carried that file's name.
            boolean isCurrentCache=cacheFilename!=null && cacheFilename.equals(currentFile);
            if ("com.garrivia.djimutboomaboomayeviralpopuler.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FROM_URI");
                // A DOWNLOADING event also tracks the URI, which catches downloads this instance
                // did not queue, but it does not raise activeDownloads.
                if (uri != null && uri.length() > 0 && (isCurrentCache || cache.isItemLoaded(uri))) {
                    String path = intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.TO_PATH");
                    cache.setItemStatus(uri, CacheItem.CacheItemStatus.DOWNLOADING);
                    trackDownloadingUri(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.garrivia.djimutboomaboomayeviralpopuler.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            } if ("com.garrivia.djimutboomaboomayeviralpopuler.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri=intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FROM_URI");
                if (uri !=null && uri.length()>0) {
                    // The item is flagged stored and marked DOWNLOADED before autoplay fires and
                    // before DOWNLOADED is broadcast, so a listener reacting to either already
                    // sees the stored flag.
                    if (isCurrentCache || cache.isItemLoaded(uri)) {
                        String path = intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.TO_PATH");
                        cache.setItemStored(uri, true);
                        cache.setItemStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
                        // autoplay mode
                        if (intent.getBooleanExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.AUTOPLAY", false)) {
                            PendingIntent pending = intent.getParcelableExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException ex) {

                                }
                            }
                        }
                        // Computed before the removal below, because afterwards isDownloading(uri)
                        // would be false.
                        boolean disableNotification = isCurrentCache || isDownloading(uri);
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        // Only a download counted for this map releases its foreground slot, using
                        // the same clamp, save and stopForeground steps as the updater receiver.
                        if (disableNotification) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For another cache file, the finished item is written into that file through
                    // AudioCacheUpdater, started as a foreground service. All downloader extras
                    // are copied, with KEY, PATH and the file name added, and its SAVED reply
                    // comes back to AudioCacheUpdaterReceiver.
                    if (!isCurrentCache) {
                        // update cache file
                        String path = intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.garrivia.djimutboomaboomayeviralpopuler.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.KEY", uri);
                            updaterIntent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.garrivia.djimutboomaboomayeviralpopuler.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from=intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FROM_URI");
                // Progress only redraws the notification; the map is not touched.
                if (from!=null && from.length()>0 && (isCurrentCache || cache.isItemLoaded(from))) {
                    long bytes = intent.getLongExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.TOTAL_BYTES", 0L);
                    String to = intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.TO_PATH");
                    // show only the file name of the target path
                    if (to == null) to = "";
                    else {
                        // Keeps only the last path segment, split on '/' or else on a backslash:
                        // "/data/files/song.mp3" becomes "song.mp3", and a path with no separator
                        // is shown whole.
                        int lastIndex;
                        lastIndex = to.lastIndexOf('/');
                        if (lastIndex < 0) {
                            lastIndex = to.lastIndexOf('\\');
                        }
                        if (lastIndex >= 0) to = to.substring(lastIndex + 1);
                    }

                    // Posted under the foreground notification's id, so it replaces that
                    // notification rather than adding one. Both byte counts are narrowed to int
                    // for setProgress.
                    Notification notification = getNotificationBuilder()
                            .setContentText(to)
                            .setProgress((int) totalBytes, (int) bytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.garrivia.djimutboomaboomayeviralpopuler.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from=intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FROM_URI");
                if (from!=null && from.length()>0 && (isCurrentCache || cache.isItemLoaded(from))) {
                    // Marks the item CANCELLED and, if the download was counted, untracks it and
                    // releases its foreground slot.
                    cache.setItemStatus(from, CacheItem.CacheItemStatus.CANCELLED);
                    if (isCurrentCache || isDownloading(from)) {
                        if (downloadingUris!=null) {
                            downloadingUris.remove(from);
                            if (downloadingUris.isEmpty()) downloadingUris=null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.garrivia.djimutboomaboomayeviralpopuler.FileDownloader.broadcast.ERROR".equals(action)) {
                String from=intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FROM_URI");
                if (from!=null && from.length()>0 && (isCurrentCache || cache.isItemLoaded(from))) {
                    // Marks the item ERROR. If the downloader sent a message, the broadcast
                    // carries it with the URI as FILE; otherwise the generic error goes out with
                    // an empty FILE.
                    cache.setItemStatus(from, CacheItem.CacheItemStatus.ERROR);

                    String message=intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.ERROR_MESSAGE");
                    if (message!=null && message.length()>0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.garrivia.djimutboomaboomayeviralpopuler.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FILE", from);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Same release as for a cancel.
                    if (isCurrentCache || isDownloading(from)) {
                        if (downloadingUris!=null) {
                            downloadingUris.remove(from);
                            if (downloadingUris.isEmpty()) downloadingUris=null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}

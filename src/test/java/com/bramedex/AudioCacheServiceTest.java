/*
 * Exercises AudioCacheService under Robolectric together with its helper services, driving it
 * through start intents, bound calls and faked helper broadcasts, then checking the local
 * broadcasts it sends back. setUp starts the service with START and records each broadcast of the
 * eight listed actions; actions() and last() read that record. serve() runs a real loopback HTTP
 * server for the download tests. The tests call AudioCacheStart.settle() after each step whose
 * effects come from helper services, and tearDown destroys the service, settles, unregisters the
 * recorder and stops the server, in that order.
 */
package com.bramedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * actions() strips this prefix, so recorded actions compare as short names like "SAVED".
     */
    private static final String PREFIX = "com.bramedex.AudioCache.broadcast.";
    private static final String FROM_URI = "com.bramedex.extra.FROM_URI";
    private static final String FILENAME = "com.bramedex.extra.FILENAME";
    private static final String AUTOPLAY = "com.bramedex.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT = "com.bramedex.extra.AUTOPLAY_INTENT";
    private static final String FILE = "com.bramedex.extra.FILE";
    private static final String ERROR_MESSAGE = "com.bramedex.extra.ERROR_MESSAGE";
    /**
     * AUDIO is 100000 zero bytes, longer than the downloader's 16384-byte buffer, so a download
     * takes several chunks.
     */
    private static final byte[] AUDIO = new byte[100000];

    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Holds recorded intents in arrival order; tests clear it to look at one phase alone.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioCacheServiceTest.this.broadcasts.add(intent);
        }
    };
    private HttpServer server;
    /**
     * Counts server hits, letting a test check how many HTTP requests were made.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() {
        // START is delivered with start id 1; later commands sent through start() use id 2.
        this.controller = Robolectric.buildService(AudioCacheService.class,
                new Intent("com.bramedex.AudioCache.action.START")).create().startCommand(0, 1);
        this.service = this.controller.get();
        IntentFilter filter = new IntentFilter();
        // Only these AudioCache actions are recorded; the helper services' own broadcasts are not.
        for (String name : Arrays.asList("STATUS_CHANGE", "ERROR", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
                "DELETED", "LOADED", "SAVED")) {
            filter.addAction(PREFIX + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager posts deliveries to the main looper, so intents reach the list
        // only after that looper is idled.
        LocalBroadcastManager.getInstance(this.service).registerReceiver(this.recorder, filter);
    }

    @After
    public void tearDown() {
        // Destroying before settling lets the work started on destroy, such as the save checked in
        // stopSavesAChangedCache, run before the receiver is removed.
        this.controller.destroy();
        AudioCacheStart.settle();
        LocalBroadcastManager.getInstance(this.service).unregisterReceiver(this.recorder);
        if (this.server != null) {
            this.server.stop(0);
        }
    }

    // Serves AUDIO as audio/mpeg at /song.mp3, a text/html page at /page.html and 404 elsewhere.
    private String serve() throws IOException {
        // Port 0 takes any free port; the real one is read back into the returned base URL.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            this.requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Every path but /page.html gets AUDIO as audio/mpeg, and only paths ending in .mp3 or
            // .html get 200, so /missing is a 404 that still carries the audio body.
            byte[] body = path.equals("/page.html") ? "<html>login</html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Passing body.length sets Content-Length, so the downloader's TOTAL_BYTES is known,
            // 100000 for AUDIO.
            exchange.sendResponseHeaders(path.endsWith(".mp3") || path.endsWith(".html") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        this.server.start();
        return "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    private AudioCacheService bind() {
        // The unchecked cast relies on onBind returning a ServiceBinder; the first test checks it
        // hands back the service itself.
        return ((ServiceBinder<AudioCacheService>) this.service.onBind(new Intent())).getService();
    }

    private void start(Intent intent) {
        // withIntent reuses the same controller and service instance, so state from earlier steps
        // carries into this command.
        this.controller.withIntent(intent).startCommand(0, 2);
        return;
    }

    /**
     * Extras come as name, value pairs, e.g. send(a, FROM_URI, "u") puts FROM_URI = "u".
     */
    private void send(String action, String... extras) {
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        LocalBroadcastManager.getInstance(this.service).sendBroadcast(intent);
        // Idling the main looper delivers the broadcast and whatever the service sends in reply
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : this.broadcasts) {
            // Every recorded action starts with PREFIX, because the filter only lists such
            // actions.
            actions.add(intent.getAction().substring(PREFIX.length()));
        }
        return actions;
    }

    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : this.broadcasts) {
            // Later matches overwrite earlier ones, so the newest broadcast of that name is
            // returned, or null when there is none.
            if (intent.getAction().equals(PREFIX + name)) {
                found = intent;
            }
        }
        return found;
    }

    // Makes a file that can't be deleted: a folder that isn't empty.
    private File undeletable() throws IOException {
        // File.delete fails on a folder that still holds an entry, which reaches the
        // delete-failure path without touching permissions.
        File folder = new File(this.service.getCacheDir(), "busy");
        assertTrue(new File(folder, "inside").mkdirs());
        return folder;
    }

    private File cachedFile(String key) throws IOException {
        File file = File.createTempFile("cached", ".mp3", this.service.getCacheDir());
        // setFlag marks the key cached and setPath points it at a real file, so the item looks
        // fully downloaded.
        this.service.setFlag(key, true);
        this.service.cacheMap.setPath(key, file.getAbsolutePath());
        return file;
    }

    @Test
    public void startCreatesTheChannelRegistersTheReceiversAndBinds() {
        NotificationManager notifications = this.service.getSystemService(NotificationManager.class);
        // "audio_cache" is the channel id the helper services build their notifications with.
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        assertSame(this.service, this.bind());

        // Each faked helper broadcast checks a translation: DOWNLOADING yields STATUS_CHANGE then
        // DOWNLOADING, the saver's SAVED yields SAVED and the updater's SAVED yields DOWNLOADED.
        this.send("com.bramedex.FileDownloader.broadcast.DOWNLOADING", FROM_URI, "u",
                "com.bramedex.extra.AUDIO_CACHE_FILENAME", "");
        this.send("com.bramedex.AudioCacheSaver.broadcast.SAVED", FILENAME, "");
        this.send("com.bramedex.AudioCacheUpdater.broadcast.SAVED", "com.bramedex.extra.KEY", "u");
        // FILE_NOT_FOUND with MERGE_AND_DELETE sends nothing back, as the expected list shows, yet
        // isNotFound then reports "gone".
        LocalBroadcastManager.getInstance(this.service).sendBroadcast(new Intent("com.bramedex.AudioCacheLoader.broadcast.FILE_NOT_FOUND")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(FILENAME, "gone").putExtra("com.bramedex.extra.MERGE_AND_DELETE", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("STATUS_CHANGE", "DOWNLOADING", "SAVED", "DOWNLOADED"), this.actions());
        assertTrue(AudioCacheService.isNotFound(this.service, "gone"));
    }

    @Test
    public void downloadFetchesIntoTheCacheAutoplaysLeavesTheForegroundAndSaves() throws Exception {
        String uri = this.serve() + "/song.mp3";
        // switchCache names the file the map is saved to, which the last assertion reads back with
        // AudioCacheMap.load.
        this.service.switchCache("download", false);
        PendingIntent play = PendingIntent.getBroadcast(this.service, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        this.start(new Intent("com.bramedex.AudioCache.action.DOWNLOAD").putExtra(FROM_URI, uri)
                .putExtra(AUTOPLAY, true).putExtra(AUTOPLAY_INTENT, play));
        // The item is pending and the service is in the foreground as soon as the start command
        // returns, before the download runs.
        assertTrue(this.service.isPending(uri));
        assertNotNull(shadowOf(this.service).getLastForegroundNotification());
        AudioCacheStart.settle();

        assertTrue(this.actions().containsAll(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED")));
        assertTrue(this.service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, this.service.getCacheItem(uri).status);
        assertTrue(this.service.getCachePath(uri).startsWith(this.service.getCacheDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(this.service.getCachePath(uri)).toPath()));
        // The autoplay PendingIntent is sent after the download, seen as the "play" broadcast.
        assertTrue(shadowOf(this.service.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "play".equals(i.getAction())));
        assertTrue(shadowOf(this.service).isForegroundStopped());
        // Loading the file proves the result reached disk, not only the map in memory.
        assertTrue(AudioCacheMap.load(this.service, "download").isCached(uri));
    }

    @Test
    public void progressShowsInTheForegroundNotification() {
        // The PROGRESS broadcast is faked, so no download runs; 40 of 100 bytes should show as
        // progress 40 of max 100, with the file name from TO_PATH as text.
        Intent progress = new Intent("com.bramedex.FileDownloader.broadcast.PROGRESS").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FROM_URI, "u").putExtra("com.bramedex.extra.AUDIO_CACHE_FILENAME", "").putExtra("com.bramedex.extra.TO_PATH", "/cache/a/song.mp3")
                .putExtra("com.bramedex.extra.PROGRESS_BYTES", 40L).putExtra("com.bramedex.extra.TOTAL_BYTES", 100L);
        LocalBroadcastManager.getInstance(this.service).sendBroadcast(progress);
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(this.service.getSystemService(NotificationManager.class))
                .getNotification(R.id.audio_download_notification);
        assertEquals("song.mp3", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(40, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void downloadRefusesCachedFilesHtmlAndHttpErrors() throws Exception {
        String base = this.serve();
        File file = this.cachedFile("cached");
        // download returns true for an already cached key, but only STATUS_CHANGE and
        // ALREADY_IN_CACHE follow, with no helper service started and no foreground notification.
        assertTrue(this.service.download("cached", false, false, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), this.actions());
        assertNull(shadowOf(this.service.getApplication()).getNextStartedService());
        assertNull(shadowOf(this.service).getLastForegroundNotification());

        // /page.html fails on its text/html type and /missing on its 404; each ends in an ERROR
        // naming the URI, status ERROR and no file left behind.
        for (String uri : Arrays.asList(base + "/page.html", base + "/missing")) {
            this.broadcasts.clear();
            assertTrue(this.service.enqueueDownload(uri));
            AudioCacheStart.settle();
            assertEquals(uri, this.last("ERROR").getStringExtra(FILE));
            assertNotNull(this.last("ERROR").getStringExtra(ERROR_MESSAGE));
            assertEquals(CacheItem.CacheStatus.ERROR, this.service.getCacheItem(uri).status);
            assertFalse(this.service.isCached(uri));
            assertFalse(new File(this.service.getCachePath(uri)).exists());
        }
        assertTrue(this.last("ERROR").getStringExtra(ERROR_MESSAGE).contains("404"));
        // Two requests, one per refused URI; the cached key made none.
        assertEquals(2, this.requests.get());
        assertTrue(shadowOf(this.service).isForegroundStopped());
        // The earlier cached file survives the failed downloads.
        assertTrue(file.exists());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws IOException {
        File file = this.cachedFile("a");
        this.start(new Intent("com.bramedex.AudioCache.action.DELETE").putExtra(FROM_URI, "a"));
        AudioCacheStart.settle();
        assertFalse(file.exists());
        assertFalse(this.service.isCached("a"));
        assertEquals(CacheItem.CacheStatus.READY, this.service.getCacheItem("a").status);
        assertEquals("a", this.last("DELETED").getStringExtra(FROM_URI));

        // A non-empty folder as the path makes deletion fail, so ERROR carries the
        // unable_to_delete_file text with that path and the item stays cached.
        File folder = this.undeletable();
        this.service.setFlag("b", true);
        this.service.cacheMap.setPath("b", folder.getAbsolutePath());
        assertTrue(this.service.deleteCache("b"));
        AudioCacheStart.settle();
        assertEquals(this.service.getString(R.string.unable_to_delete_file, folder.getAbsolutePath()),
                this.last("ERROR").getStringExtra(ERROR_MESSAGE));
        assertTrue(this.service.isCached("b"));
    }

    @Test
    public void saveWritesTheCurrentMapAndOnlyIfChangedWhenAsked() throws Exception {
        this.service.switchCache("save", false);
        AudioCacheStart.settle();
        this.service.setFlag("k", true);
        this.service.setStatus("k", CacheItem.CacheStatus.DOWNLOADED);
        // An empty FILENAME saves the current map under its own name, "save", as the SAVED
        // broadcast shows.
        this.start(new Intent("com.bramedex.AudioCache.action.SAVE_CACHE").putExtra(FILENAME, ""));
        // The 2 ms sleep gives the following change a later clock time than the save request,
        // which the ONLY_IF_CHANGED checks below rely on.
        Thread.sleep(2);
        this.service.setStatus("k", CacheItem.CacheStatus.READY);
        AudioCacheStart.settle();
        assertEquals("save", this.last("SAVED").getStringExtra(FILENAME));
        assertTrue(AudioCacheMap.load(this.service, "save").isCached("k"));

        // The change made while the saver was still to run is not counted as saved.
        Intent onlyIfChanged = new Intent("com.bramedex.AudioCache.action.SAVE_CACHE").putExtra("com.bramedex.extra.ONLY_IF_CHANGED", true);
        this.start(onlyIfChanged);
        // The first ONLY_IF_CHANGED request starts a saver because a change followed the last
        // save; after that save settles, the second starts none.
        assertNotNull(shadowOf(this.service.getApplication()).peekNextStartedService());
        AudioCacheStart.settle();
        this.start(onlyIfChanged);
        assertNull(shadowOf(this.service.getApplication()).getNextStartedService());
    }

    @Test
    public void loadTakesOverTheCurrentFileAfterARunningSave() throws IOException {
        this.service.switchCache("load", false);
        AudioCacheStart.settle();
        // No file named "load" exists yet, so the switch ends in a single ERROR.
        assertEquals(Arrays.asList("ERROR"), this.actions());

        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setCached("k", true);
        saved.save(this.service, "load");
        // "meanwhile" exists only in memory, not in the saved file, and has to survive the load.
        this.service.setStatus("meanwhile", CacheItem.CacheStatus.QUEUED);
        this.start(new Intent("com.bramedex.AudioCache.action.SAVE_CACHE").putExtra(FILENAME, "load-copy"));
        this.start(new Intent("com.bramedex.AudioCache.action.LOAD_CACHE").putExtra(FILENAME, ""));
        // While a save is running, LOAD_CACHE starts no loader: only the saver has started, and
        // the load follows it, giving SAVED then LOADED.
        List<Intent> started = shadowOf(this.service.getApplication()).getAllStartedServices();
        assertEquals(1, started.size());
        assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());

        this.broadcasts.clear();
        AudioCacheStart.settle();
        assertEquals(Arrays.asList("SAVED", "LOADED"), this.actions());
        // Both the file's "k" and the in-memory "meanwhile" remain, so loading merges into the
        // current map rather than replacing it.
        assertTrue(this.service.isCached("k"));
        assertTrue(this.service.hasItem("meanwhile"));
    }

    @Test
    public void switchBringsABoundMapForwardOrLoadsAndMergesIt() {
        this.bind().switchCache("switch", false);
        AudioCacheStart.settle();
        this.service.setFlag("k", true);
        this.service.cacheMap.setPath("k", "/music/k.mp3");
        this.service.saveCache("switch");
        AudioCacheStart.settle();
        // Destroying the service and unbinding the name leaves only the file, so the next switch
        // has to load it.
        this.controller.destroy();
        AudioCacheService.putCacheMap("switch", null);

        // A fresh service with no start intent; "meanwhile" is set before the load settles and is
        // still there afterwards.
        this.controller = Robolectric.buildService(AudioCacheService.class).create();
        this.service = this.controller.get();
        this.bind().switchCache("switch", false);
        this.service.setStatus("meanwhile", CacheItem.CacheStatus.QUEUED);
        AudioCacheStart.settle();
        assertEquals("LOADED", this.actions().get(this.actions().size() - 1));
        assertTrue(this.service.isCached("k"));
        assertEquals("/music/k.mp3", this.service.getCachePath("k"));
        assertTrue(this.service.hasItem("meanwhile"));

        AudioCacheMap loaded = this.service.cacheMap;
        this.bind().switchCache("elsewhere", false);
        this.bind().switchCache("switch", false);
        // Switching back to a name whose map is still bound reuses that same object instead of
        // loading again.
        assertSame(loaded, this.service.cacheMap);
    }

    @Test
    public void mergeAndDeleteFoldsAFileIntoTheCurrentCache() throws IOException {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setCached("old", true);
        other.save(this.service, "merged");
        this.service.switchCache("current", false);
        AudioCacheStart.settle();
        this.service.setStatus("new", CacheItem.CacheStatus.QUEUED);

        // The loader is started directly with MERGE_AND_DELETE, so the items of "merged" fold into
        // "current", its file is deleted, its name is unbound and it reads as not found.
        this.service.startService(new Intent(this.service, AudioCacheLoader.class).putExtra(FILENAME, "merged")
                .putExtra("com.bramedex.extra.MERGE_AND_DELETE", true));
        AudioCacheStart.settle();
        assertTrue(this.service.isCached("old"));
        assertTrue(this.service.hasItem("new"));
        assertFalse(this.service.getFileStreamPath("merged").exists());
        assertTrue(AudioCacheService.isNotFound(this.service, "merged"));
        assertNull(AudioCacheService.getCacheMap("merged"));
        assertSame(this.service.cacheMap, AudioCacheService.getCacheMap("current"));
    }

    @Test
    public void downloadForASwitchedAwayCacheIsRecordedInItsOwnFile() throws Exception {
        String uri = this.serve() + "/song.mp3";
        this.service.switchCache("first", false);
        AudioCacheStart.settle();
        PendingIntent play = PendingIntent.getBroadcast(this.service, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // The download starts for "first" and the cache switches to "second" before it runs, so
        // the result has to reach the "first" file by another route.
        this.service.download(uri, false, true, play);
        this.service.switchCache("second", false);
        AudioCacheStart.settle();

        // The current map never gets the item, yet DOWNLOADED and autoplay still happen.
        assertFalse(this.service.hasItem(uri));
        assertEquals(uri, this.last("DOWNLOADED").getStringExtra(FROM_URI));
        assertTrue(shadowOf(this.service.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "play".equals(i.getAction())));
        assertTrue(AudioCacheMap.load(this.service, "first").isCached(uri));
        // Switching back to "first" picks up the recorded item: cached with status DOWNLOADED.
        this.service.switchCache("first", false);
        assertTrue(this.service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, this.service.getCacheItem(uri).status);
    }

    @Test
    public void itemsThroughTheBinderAnswerFromTheForegroundMapAndTellTheListener() {
        AudioCacheService client = this.bind();
        List<String> heard = new ArrayList<>();
        // The listener is set through the binder; heard shows that only setStatus and
        // setProgressStatus reach it, not setProgress or setFlag.
        client.setStatusListener((key, status) -> heard.add(key + " " + status));
        assertFalse(client.hasItem("k"));
        assertEquals("", client.getCacheItem("k").path);

        client.setStatus("k", CacheItem.CacheStatus.QUEUED);
        client.setProgressStatus("k", 50, CacheItem.CacheStatus.DOWNLOADING);
        client.setProgress("k", 60);
        client.setFlag("k", true);
        this.service.cacheMap.setPath("k", client.getCacheDirectory() + "/k.mp3");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(client.hasItem("k"));
        assertTrue(client.isCached("k"));
        assertFalse(client.isPending("k"));
        assertEquals("k.mp3", client.getCacheName("k"));
        assertEquals(client.getCacheDirectory() + "/k.mp3", client.getCachePath("k"));
        assertEquals(60, client.getCacheItem("k").progress);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, client.getCacheItem("k").status);
        assertEquals(Arrays.asList("k QUEUED", "k DOWNLOADING"), heard);
        // Two STATUS_CHANGE broadcasts match the two listener calls, the last carrying
        // DOWNLOADING.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE"), this.actions());
        assertEquals("DOWNLOADING", this.last("STATUS_CHANGE").getStringExtra("com.bramedex.extra.STATUS"));
    }

    @Test
    public void aFullMapDropsTheEldestAndDeletesItsFile() throws IOException {
        File file = this.cachedFile("eldest");
        File folder = this.undeletable();
        this.service.cacheMap.setPath("second", folder.getAbsolutePath());
        // Keys k2 up to defaultCacheSize()-1 plus "eldest" and "second" fill the map exactly; for
        // a size of 10 that is 8 + 2 = 10 items.
        for (int i = 2; i < AudioCacheService.defaultCacheSize(); i++) {
            this.service.setFlag("k" + i, true);
        }
        assertTrue(this.service.hasItem("eldest"));
        // Each extra key drops one eldest item: first "eldest", whose file is deleted, then
        // "second", whose folder cannot be, giving an ERROR with FILE "second".
        this.service.setFlag("one more", true);
        this.service.setFlag("two more", true);
        AudioCacheStart.settle();

        assertFalse(this.service.hasItem("eldest"));
        assertFalse(this.service.hasItem("second"));
        assertTrue(this.service.hasItem("k2"));
        assertFalse(file.exists());
        assertEquals("eldest", this.last("DELETED").getStringExtra(FROM_URI));
        assertEquals("second", this.last("ERROR").getStringExtra(FILE));
    }

    @Test
    public void stopSavesAChangedCache() throws IOException {
        this.service.switchCache("stop", false);
        AudioCacheStart.settle();
        this.service.setStatus("k", CacheItem.CacheStatus.QUEUED);
        // Destroying with no explicit save still writes "k" to the "stop" file.
        this.controller.destroy();
        AudioCacheStart.settle();
        assertTrue(AudioCacheMap.load(this.service, "stop").hasItem("k"));
    }

    @Test
    public void registryBindsAndUnbindsMapsByName() {
        AudioCacheMap map = new AudioCacheMap(1, null);
        AudioCacheService.putCacheMap("registry", map);
        assertSame(map, AudioCacheService.getCacheMap("registry"));
        AudioCacheService.putCacheMap("registry", null);
        assertNull(AudioCacheService.getCacheMap("registry"));
        // An empty name is never bound, and a null name reads as unbound.
        AudioCacheService.putCacheMap("", map);
        assertNull(AudioCacheService.getCacheMap(""));
        assertNull(AudioCacheService.getCacheMap(null));
        // A name that was bound in memory but never reported missing does not count as not found.
        assertFalse(AudioCacheService.isNotFound(this.service, "registry"));
    }
}

/*
 * Keeps a cached local copy of a remote JSON file, either a static file served by Flap or a plain
 * http URL, and pushes its bytes to registered listeners. The cache file is named by a hash of the
 * path; for Flap files that path also includes the language, the country and the client variant.
 * fetch downloads only when online, not held by a pause, and the copy is missing or stale, and it
 * sends the stored ETag and Last-Modified values. writeResponse replaces the file on 200 and
 * refreshes its timestamp on 304, after which listeners get the content and readySubject emits.
 * Failures schedule a retry on the shared timer, and threads in awaitReady wake whenever the ready
 * flag changes.
 */
package flipboard.service;

import android.content.SharedPreferences;
import android.util.Pair;

import rx.Observable;

import flipboard.toolbox.HashUtil;
import flipboard.toolbox.ObservableUtil;
import flipboard.toolbox.rx.EventSubject;
import flipboard.toolbox.rx.SimpleObserver;
import flipboard.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

import retrofit2.Response;

/**
 * Watches a static file that is fetched via Flap or over HTTP.
 *
 * Data will be replaced on disk when the response code is a 200. Callers will be informed of changes through the
 * listener methods.
 */
public final class WatchedFile {
    /**
     * Names that fetch accepts for Flap static files; any other name is rejected there.
     */
    public static final List<String> SUPPORTED_FILES = Arrays.asList("contentGuide.json", "services.json", "config.json", "dynamicStrings.json", "trendingSearches.json", "externalLibraryFeeds.json", "apiClients.json", "firstLaunchFeedDirect.json");

    static final Log LOG = FlipboardManager.getInstance().log;
    private static final String ETAG_FORMAT = "ETag-%s";
    private static final String LAST_MODIFIED_FORMAT = "LastModified-%s";
    /**
     * App assets used as content for three files while no downloaded copy exists; a file listed
     * here counts as ready from construction.
     */
    static final Map<String,String> BUNDLED_PATHS = new android.support.v4.util.ArrayMap<>();
    static {
        BUNDLED_PATHS.put("config.json", "config/config.json");
        BUNDLED_PATHS.put("dynamicStrings.json", "config/dynamicStrings.json");
        BUNDLED_PATHS.put("services.json", "config/services.json");
    }

    /**
     * Whether local content can be read; inside this class it changes only through setReady, so
     * waiters in awaitReady are notified.
     */
    public boolean ready;

    /**
     * One-shot override of the network pause, cleared at the end of each fetch call that does not
     * throw.
     */
    public boolean fetchWhilePaused;
    public EventSubject<WatchedFile> readySubject = new EventSubject<WatchedFile>();

    final String filePath;
    private File localFile;
    /**
     * The pending retry, or null; scheduleRefresh keeps at most one queued.
     */
    TimerTask refreshTask;

    final List<WatchedFileListener> listeners = new ArrayList<WatchedFileListener>();

    boolean flapStatic;

    /**
     * onContent may throw IOException, which makes the file treat its local copy as bad and delete
     * it.
     */
    public interface WatchedFileListener {
        void onError(String message);

        void onContent(String filePath, byte[] bytes, boolean fromNetwork) throws IOException;

        void onRemoteError(String message);
    }

    WatchedFile(String filePath) {
        this.filePath = filePath;
        initLocalFile();
    }

    private void initLocalFile() {
        FlipboardManager flipboardManager = FlipboardManager.getInstance();
        String localPath = filePath;
        // Flap static files get a per-locale cache key. For contentGuide.json, saved content-guide
        // language and locale preferences override the device values; with locale string en_US,
        // the key is filePath, the language code, en_US and the variant joined by dashes.
        flapStatic = Flap.isStaticFile(filePath);
        if (flapStatic) {
            // assert filename exists in supported files
            if (!Flap.isStaticFile(filePath)) {
                throw new IllegalArgumentException("flap static files must be one of Flap." + SUPPORTED_FILES);
            }
            // inject language code in flap file name
            Locale locale = Locale.getDefault();
            SharedPreferences prefs = FlipboardManager.getPrefs();
            String languageCode = locale.getLanguage();
            String countryCode = locale.toString();
            languageCode = Flap.getLanguageCode(languageCode, countryCode);
            if (filePath.equals("contentGuide.json")) {
                languageCode = prefs.getString("content_guide_language", languageCode);
                countryCode = prefs.getString("content_guide_locale", countryCode);
            }
            localPath = filePath + "-" + languageCode + "-" + countryCode + "-" + FlipboardManager.getInstance().getFlapClient().getVariant();
        } else if (!localPath.startsWith("http")) {
            // A path that is neither a Flap static file nor starts with http fails at
            // construction.
            throw new IllegalArgumentException("Remote watched files must be either static flap files or valid urls. This is neither: " + localPath);
        }
        String hashName = HashUtil.hash(localPath);
        // The cache file is the hash of the key plus _1 inside cacheDir, so a different locale or
        // variant points to a different file.
        localFile = new File(flipboardManager.cacheDir.getValue(), hashName + "_1");
        // Counts as ready at once when a downloaded copy exists or a bundled asset is listed.
        setReady(localFile.exists() || BUNDLED_PATHS.containsKey(filePath));
    }

    public final File getLocalFile() {
        return localFile;
    }

    /**
     * Registers each listener only once. If content is ready, it hands the listener the local
     * bytes right away with fromNetwork false, or an error when nothing can be read. A listener's
     * IOException triggers the reset in handleIoError.
     */
    final void addListener(final WatchedFileListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (ready) {
            try {
                byte[] data = readLocalBytes();
                if (data != null) {
                    setReady(true);
                    listener.onContent(filePath, data, false);
                } else {
                    listener.onError("missing local file for: " + filePath);
                }
            } catch (IOException e) {
                handleIoError(e);
            }
        }
    }

    public final void removeListener(WatchedFileListener listener) {
        listeners.remove(listener);
    }

    /**
     * Recomputes the cache file first, so a changed locale, content-guide preference or variant is
     * picked up, then fetches with force set.
     */
    public final void reload() {
        initLocalFile();
        fetch(true);
    }

    /**
     * Marks the data as not ready and fetches it again.
     */
    public final void forceRefresh() {
        // With ready false, staleness no longer matters, so an online, unpaused call always
        // requests the file. When offline, the force branch delivers the local bytes and marks the
        // file ready again.
        setReady(false);
        fetch(true);
    }

    /**
     * Lets the next fetch run even while fetching is paused.
     */
    public final void fetchNextWhilePaused() {
        fetchWhilePaused = true;
    }

    /**
     * Fetches only when needed and, unlike the forced calls, delivers nothing when no request is
     * made.
     */
    public final void refresh() {
        fetch(false);
    }

    /**
     * Waits at most 20 seconds for the file to become ready.
     */
    public final synchronized void awaitReady() throws InterruptedException {
        // Loops because wait returns on any setReady change, including a change to false. If woken
        // after 5 seconds without ready, it waits the remaining 15 seconds.
        long deadline = System.currentTimeMillis() + 20000;
        long now = System.currentTimeMillis();
        while (now < deadline && !ready) {
            long waitTime = deadline - now;
            wait(waitTime);
            now = System.currentTimeMillis();
        }
    }

    /**
     * Notifies only on an actual change of the flag.
     */
    private synchronized void setReady(boolean ready) {
        if (this.ready != ready) {
            this.ready = ready;
            notifyAll();
        }
    }

    public final void fetch(boolean force) {
        FlipboardManager flipboardManager = FlipboardManager.getInstance();
        boolean online = flipboardManager.getNetworkManager().isOnline();

        // True when the network manager is paused and fetchNextWhilePaused was not called. In that
        // case no request is made.
        boolean blockedByPause = flipboardManager.getNetworkManager().paused && !fetchWhilePaused;

        // On a mobile connection a file stays fresh for at least one day (86,400,000 ms). With a
        // one-hour interval, a copy written two hours ago is stale on other connections but not on
        // mobile.
        long stalenessPeriod = FlipboardManager.getRefreshInterval();
        if (flipboardManager.getNetworkManager().isMobileConnection()) {
            stalenessPeriod = Math.max(stalenessPeriod, 24 * 3600 * 1000);
        }
        // File.lastModified returns 0 for a missing file, so a missing copy always counts as
        // stale.
        boolean stale = (System.currentTimeMillis() - localFile.lastModified()  >= stalenessPeriod);
        // A request is made only when online, not held by the pause, and the copy is either not
        // ready or stale; otherwise only a forced call delivers the local bytes.
        if (online && !blockedByPause && (!ready || stale)) {
            boolean fileCheck;
            if (flapStatic) {
                // assert filename exists in supported files
                fileCheck = SUPPORTED_FILES.contains(filePath);
                if (!fileCheck) {
                    LOG.warning("flap static files must be one of Flap.{SECTIONS,SERVICES,CONFIG,POPULAR_SEARCHES}_JSON");
                }
            } else {
                fileCheck = filePath.startsWith("http");
                if (!fileCheck) {
                    LOG.warning("Remote watched files must be either static flap files or valid urls. This is neither: " + filePath);
                }
            }
            if (fileCheck) {
                // Both values are null when no local file exists, so the request is then
                // unconditional.
                Pair<String, String> pair = getCacheHeaders();
                final String etag = pair.first;
                final String lastModified = pair.second;
                Observable observable;
                if (flapStatic) {
                    observable = FlipboardManager.getInstance().getFlapClient().fetchStaticFile(filePath, etag, lastModified).map(new rx.functions.Func1() {
                        @Override
                        public final Object call(Object o) {
                            Response response = (Response) o;
                            // writeResponse runs inside the map, so anything it throws reaches the
                            // subscriber's onError instead of onNext.
                            return WatchedFile.writeResponse(response.code(), (okhttp3.ResponseBody) response.body(), response.headers(), WatchedFile.this);
                        }
                    });
                    observable.subscribe(new SimpleObserver() {
                        @Override
                        public final void onNext(Object o) {
                            LOG.info("%s: ready", filePath);
                            // Delivered with fromNetwork=true after any network response, including
                            // 304. The no-fetch path below passes false.
                            deliverToListeners(true);
                            notifyReady();
                        }

                        @Override
                        public final void onError(Throwable e) {
                            // A server message goes to every listener's onRemoteError and retries
                            // after a minute. Other failures retry after a minute when content is
                            // already ready, and after 5 seconds when it is not.
                            if (e instanceof Flap.ServerMessageException) {
                                String message = e.getMessage();
                                for (WatchedFileListener l : listeners) {
                                    l.onRemoteError(message);
                                }
                                scheduleRefresh(60 * 1000);
                            } else {
                                LOG.debug("failed to load %s: %s", filePath, e.getMessage());
                                scheduleRefresh(ready ? 60 * 1000 : 5000);
                            }
                        }
                    });

                } else {
                    // conditional request using the cached validators
                    FlapClient flapClient = FlipboardManager.getInstance().getFlapClient();
                    okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
                    if (etag != null) {
                        requestBuilder.header("If-None-Match", etag);
                    }
                    if (lastModified != null) {
                        requestBuilder.header("If-Modified-Since", lastModified);
                    }
                    requestBuilder.url(filePath);
                    okhttp3.OkHttpClient.Builder clientBuilder = FlipboardManager.getInstance().getNetworkManager().httpClient.newBuilder();
                    // A copy of the shared HTTP client gets the Flap client's interceptor added,
                    // which leaves the shared client unchanged.
                    clientBuilder.interceptors().add(flapClient.interceptor);
                    Observable callObservable = ObservableUtil.applySchedulers(Observable.just(clientBuilder.build().newCall(requestBuilder.build()))).map(FlapClient.EXECUTE_CALL);
                    observable = callObservable.map(new rx.functions.Func1() {
                        @Override
                        public final Object call(Object o) {
                            okhttp3.Response response = (okhttp3.Response) o;
                            return WatchedFile.writeResponse(response.code(), response.body(), response.headers(), WatchedFile.this);
                        }
                    });
                    observable.subscribe(new SimpleObserver() {
                        @Override
                        public final void onNext(Object o) {
                            LOG.info("%s: ready", filePath);
                            deliverToListeners(true);
                            notifyReady();
                        }

                        @Override
                        public final void onError(Throwable e) {
                            // Plain URLs have no server-message case; the retry delay follows the
                            // same ready rule.
                            LOG.debug("failed to load %s: %s", filePath, e.getMessage());
                            scheduleRefresh(ready ? 60 * 1000 : 5000);
                        }
                    });
                }
            } else {
                // Thrown before the flag reset below, so fetchWhilePaused stays set in this case.
                throw new IllegalArgumentException("Illegal static file: " + filePath);
            }
        } else if (force) {
            LOG.debug("not fetching %s: ready=%s", filePath, ready);
            deliverToListeners(false);
            notifyReady();
        }
        fetchWhilePaused = false;
    }

    /**
     * Prefers the downloaded copy, then the bundled asset. Returns null and logs a warning when
     * neither exists or reading fails. The buffer is sized by available() and filled with
     * readFully.
     */
    public final byte[] readLocalBytes() {
        byte[] data;
        try {
            InputStream is;
            if (localFile.exists()) {
                LOG.debug("Reading from downloaded version for " + filePath);
                is = new FileInputStream(localFile);
            } else if (BUNDLED_PATHS.containsKey(filePath)) {
                LOG.debug("Reading bundled version for " + filePath);
                is = FlipboardManager.getInstance().getAssetManager().open(BUNDLED_PATHS.get(filePath));

            } else {
                is = null;
            }
            if (is != null) {
                data = new byte[is.available()];
                try {
                    DataInputStream dataStream = new DataInputStream(is);
                    dataStream.readFully(data);
                } finally {
                    is.close();
                }
            } else {
                LOG.warning("failed to load %s", filePath);
                data = null;
            }
        } catch (IOException e) {
            LOG.warning("failed to load %s", filePath);
            data = null;
        }
        return data;
    }

    /**
     * Raises the ready state and notifies observers;
     */
    final void notifyReady() {
        setReady(true);
        readySubject.emit(this);
    }

    /**
     * Reads the local bytes once and hands them to every listener, starting with the last one
     * added. When the read fails, each listener gets onError instead. An IOException from a
     * listener ends the loop, so the rest get nothing, and then resets the local copy.
     */
    final void deliverToListeners(boolean fromNetwork) {
        IOException ex = null;
        byte[] data = readLocalBytes();
        String error = null;

        if (data == null) {
            error = "failed to load file: " + filePath;
        }
        try {
            setReady(true);
            for (int i = listeners.size(); i-- > 0; ) {
                WatchedFileListener listener = listeners.get(i);
                if (error != null) {
                    listener.onError(error);
                } else {
                    listener.onContent(filePath, data, fromNetwork);
                }
            }
        } catch (IOException e) {
            ex = e;
        }
        if (ex != null) {
            handleIoError(ex);
        }
    }

    final synchronized void scheduleRefresh(long delay) {
        // Skipped while the network is paused or a retry is already queued, so repeated failures
        // keep a single pending task.
        if (FlipboardManager.getInstance().getNetworkManager().paused || refreshTask != null) {
            return;
        }
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                // The retry runs an unforced fetch, then clears the slot so a later failure can
                // schedule again.
                fetch(false);
                synchronized (WatchedFile.this) {
                    refreshTask = null;
                }
            }
        };
        FlipboardManager.getInstance().timer.schedule(refreshTask, delay);
    }

    /**
     * Marks the file not ready and deletes it, so the next fetch downloads it without cache
     * headers, then retries after 2 seconds.
     */
    private void handleIoError(IOException e) {
        Log.MAIN.warning("Removing local copy of remote %s: exception=%E", filePath, e);
        setReady(false);
        localFile.delete();
        // try to reload after delay
        scheduleRefresh(2000);
    }

    public final Observable<WatchedFile> observe() {
        return readySubject.asObservable();
    }

    /**
     * Preference keys depend only on filePath, e.g. ETag-config.json and LastModified-config.json,
     * so they do not include the locale part of the cache name.
     */
    private String etagKey() {
        return String.format(ETAG_FORMAT, filePath);
    }

    private String lastModifiedKey() {
        return String.format(LAST_MODIFIED_FORMAT, filePath);
    }

    /**
     * Obtain cache headers to be used on an http request of the file
     */
    public final Pair<String,String> getCacheHeaders() {
        String etag = null;
        String lastModified = null;
        String eTagKey = etagKey();
        String lastModifiedKey = lastModifiedKey();
        if (localFile.exists()) {
            etag = FlipboardManager.getPrefs().getString(eTagKey, null);
            lastModified = FlipboardManager.getPrefs().getString(lastModifiedKey, null);
        }
        return new Pair<String,String>(etag, lastModified);
    }

    /**
     * Returns true only when a 200 body was written. A 304 returns false, but the caller still
     * delivers the existing file.
     */
    public static boolean writeResponse(int statusCode, okhttp3.ResponseBody body, okhttp3.Headers headers, WatchedFile watchedFile) {
        boolean changed = false;

        File file = watchedFile.localFile;
        File newFile = new File(file.toString() + ".new");

        try {
            // Not much to do on 304.
            if (statusCode == 304) {
                // Touching the file restarts the staleness clock without changing its content.
                file.setLastModified(System.currentTimeMillis());
            } else if (statusCode == 418) {
                String reason = headers.get("X-Flipboard-Reason");
                // A 418, any other non-200 status, or a missing body is thrown as an Error, so the
                // fetch subscriber takes its error path.
                throw new Error(reason != null ? reason : "service down for maintenance");
            } else if (statusCode != 200 || body == null) {
                String reason = (body != null) ? ("unexpected http response: " + body.toString()) : "unexpected http response";
                throw new Error(reason);
            } else {
                // The body goes into a .new file first, so the old copy is removed only after the
                // download has finished.
                okio.Sink targetFileOut = okio.Okio.sink(newFile);
                try {
                    body.source().readAll(targetFileOut);
                } finally {
                    targetFileOut.close();
                }

                if (file.exists()) {
                    file.delete();
                }
                if (!newFile.renameTo(file)) {
                    throw new Error("couldn't rename " + newFile + " to " + file);
                }

                SharedPreferences.Editor editor = FlipboardManager.getPrefs().edit();

                // A missing header clears the stored value, so an outdated validator is not sent
                // on the next request.
                String lastModified = headers.get("Last-Modified");
                if (lastModified != null) {
                    editor.putString(watchedFile.lastModifiedKey(), lastModified);
                } else {
                    editor.remove(watchedFile.lastModifiedKey());
                }
                String etag = headers.get("Etag");
                if (etag != null) {
                    editor.putString(watchedFile.etagKey(), etag);
                } else {
                    editor.remove(watchedFile.etagKey());
                }
                editor.apply();

                changed = true;
            }
        } catch (IOException e) {
            // An IOException is only printed, and the method returns false.
            e.printStackTrace();
        } finally {
            // The body is closed on every path, including the thrown errors.
            if (body != null) {
                body.close();
            }
        }

        return changed;
    }

}

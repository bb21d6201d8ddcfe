/*
 * Runs a one-off offline sync of a list of sections behind a cancelable progress dialog. start
 * checks connectivity, shows the dialog and asks SectionUpdater to update every section through
 * one shared observer. When a section reports its end message, the observer requests activity data
 * for that section's items that are due, then downloads each item's images and detail page,
 * counting queued and finished downloads to drive the progress bar. The first of three outcomes
 * sets finished, closes the dialog and makes the later ones do nothing: every section's downloads
 * completed, a download stream failed, or the user cancelled.
 */
package flipboard.service;

import android.content.DialogInterface;
import android.util.Pair;

import rx.Observable;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.Toasts;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.ProgressDialog;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.toolbox.ChangeObserver;
import flipboard.toolbox.rx.SimpleSubscriber;
import flipboard.util.DownloadHelper;
import flipboard.util.ImageLoader;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SectionSync {
    static final Log LOG = Log.getLog("sync");

    final HideReasons user;
    final FlipboardActivity activity;
    /**
     * Private copy of the caller's list without the sections flagged excludeFromSync; the caller's
     * list is not modified.
     */
    final List<Section> sections;
    final ProgressDialog progressDialog;

    /**
     * completedTasks and totalTasks count downloads finished and queued. totalTasks grows while
     * downloads run, so the percentage can drop: 2 of 2 shows 100, and a newly queued third task
     * makes it 66.
     */
    int completedTasks;
    int totalTasks;
    boolean syncEnabled;
    /**
     * Set by whichever of complete, failed or cancelled comes first.
     */
    boolean finished;

    /**
     * Counted down as each section reports its end message.
     */
    int pendingSections;
    /**
     * Activity fetches requested but not yet answered; success and failure both count it down
     * under the instance lock.
     */
    int pendingFetches;
    /** Sections whose image and detail downloads have not all ended. */
    int pendingDownloads;
    /**
     * Total bytes of the downloaded images and detail pages, logged when the sync completes.
     */
    long syncedBytes;

    /**
     * The dialog is built here so that cancelling it at any point routes to onSyncCancelled.
     */
    public SectionSync(FlipboardActivity activity, List<Section> sections) {
        this.activity = activity;
        this.user = FlipboardManager.getInstance().getHideReasons();
        this.sections = new ArrayList<Section>(sections);
        if (this.sections.size() > 0) {
            Iterator<Section> i = this.sections.iterator();
            while (i.hasNext()) {
                if (i.next().excludeFromSync) {
                    i.remove();
                }
            }
        }

        progressDialog = new ProgressDialog(activity, activity.getString(R.string.sync_fetching));
        progressDialog.setProgress(0);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onSyncCancelled();
            }
        });

        syncEnabled = FlipboardManager.getInstance().getNetworkManager().isSyncEnabled();
    }

    public void start() {
        // Without a connection the user gets an error toast, and no dialog is shown and no request
        // is made.
        if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
            Toasts.showError(activity, activity.getString(R.string.toc_no_internet));
            return;
        }
        progressDialog.show();
        fetchSections();
    }

    /**
     * Posts to the UI thread before touching the dialog and computes a whole percent, e.g. 3 of 8
     * tasks gives 300 / 8 = 37; the division is skipped while no task is queued.
     */
    void updateProgress() {
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int progress = 100 * completedTasks;
                if (totalTasks > 0) {
                    progress /= totalTasks;
                }
                progressDialog.setProgress(progress);
            }
        });
    }

    /**
     * Holds the instance lock while building the observer, setting pendingDownloads and starting
     * the updates, so callbacks that lock the instance wait until this setup ends.
     */
    private synchronized void fetchSections() {
        ChangeObserver cb = new ChangeObserver() {
            @Override
            public void onChanged(Object sender, Object messageObject, Object extra) {
                final Section section = (Section) sender;
                Section.Message message = (Section.Message) messageObject;
                // Only the end message is acted on; the observer then unregisters from that
                // section, so each section is processed once.
                if (message.isEndMessage()) {
                    section.removeObserver(this);
                    LOG.debug("updated %s, %s, %s", section.id, section.meta.getRemoteid(), section.getTitle());

                    pendingSections--;

                    long now = System.currentTimeMillis();
                    // Collects ids only for items whose activity is due at the current time; the
                    // list may be empty and is still sent.
                    List<String> fetchList = new ArrayList<String>();
                    for (FeedItem item : section.items) {
                        if (item.shouldFetchActivity(now)) {
                            fetchList.add(item.getActivityId());
                        }
                    }

                    // Counted up before the request so either callback can count it down.
                    pendingFetches++;
                    FlipboardManager.getInstance().fetchActivities(fetchList, new Flap.Callback() {
                        @Override
                        public void onSuccess(Object result) {
                            synchronized (SectionSync.this) {
                                pendingFetches--;
                            }
                        }

                        @Override
                        public void onFailure(String responseString) {
                            synchronized (SectionSync.this) {
                                pendingFetches--;
                            }
                        }
                    });

                    // fetch the feed images and the item details
                    Observable.from(section.items)
                            .flatMap(new rx.functions.Func1() {
                                @Override
                                public final Object call(Object o) {
                                    FeedItem feedItem = (FeedItem) o;
                                    List<String> imagesToFetch = new ArrayList<String>(2);
                                    // Up to two images per item: the URL best matching the display
                                    // size, and the primary item's author image when it has one.
                                    // Either may be missing, so an item adds zero, one or two
                                    // URLs.
                                    String primaryImage = feedItem.getBestUrl(FlipboardManager.getInstance().displayWidth, FlipboardManager.getInstance().displayHeight);
                                    if (primaryImage != null) {
                                        imagesToFetch.add(primaryImage);
                                    }
                                    Image authorImage = feedItem.getPrimaryItem().getAuthorImage();
                                    if (authorImage != null && authorImage.getImage() != null) {
                                        imagesToFetch.add(authorImage.getImage());
                                    }

                                    return Observable.from(imagesToFetch);
                                }
                            })
                            .flatMap(new rx.functions.Func1() {
                                @Override
                                public Object call(Object o) {
                                    String url = (String) o;
                                    // Each URL counts as queued before its load starts; load
                                    // errors become null, so one bad image does not end the
                                    // section's stream.
                                    totalTasks++;
                                    updateProgress();
                                    return ImageLoader.with(FlipboardManager.getInstance().appContext).load(url)
                                            .observe()
                                            .onErrorReturn(new rx.functions.Func1() {
                                                @Override
                                                public Object call(Object imageLoadResponse) {
                                                    return null;
                                                }
                                            });
                                }
                            })
                            .mergeWith(Observable.from(section.items)
                                    .flatMap(new rx.functions.Func1() {
                                        @Override
                                        public final Object call(Object o) {
                                            // Every item also contributes its detail URL,
                                            // requested with true, merged into the same stream as
                                            // the images.
                                            return Observable.just(FeedItemUrls.getDetailUrl((FeedItem) o, true));
                                        }
                                    })
                                    .flatMap(new rx.functions.Func1() {
                                        @Override
                                        public Object call(Object o) {
                                            String url = (String) o;
                                            // Detail downloads are counted like images, but their
                                            // errors are not replaced, so one reaches onError and
                                            // fails the whole sync.
                                            totalTasks++;
                                            updateProgress();
                                            return DownloadHelper.fetch(url);
                                        }
                                    }))
                            .doOnNext(new rx.functions.Action1() {
                                @Override
                                public void call(Object o) {
                                    // Every emitted result counts as a finished task, including
                                    // the null from a failed image.
                                    synchronized (SectionSync.this) {
                                        completedTasks++;
                                    }
                                    updateProgress();
                                }
                            })
                            .subscribe(new SimpleSubscriber() {
                                @Override
                                public void onNext(Object o) {
                                    Pair pair = (Pair) o;
                                    // A failed image arrives as null and adds no bytes.
                                    if (pair != null) {
                                        synchronized (SectionSync.this) {
                                            // Results are Pairs whose first element holds the
                                            // downloaded bytes.
                                            syncedBytes += ((byte[]) pair.first).length;
                                        }
                                    }
                                }

                                @Override
                                public void onCompleted() {
                                    // The sync is complete once every section's downloads ended.
                                    synchronized (SectionSync.this) {
                                        // With three sections the count goes 3, 2, 1, 0, and only
                                        // the stream that reaches 0 triggers onSyncComplete.
                                        if (--pendingDownloads == 0) {
                                            SectionSync.this.onSyncComplete(syncedBytes);
                                        }
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // A failure in any one section's stream ends the sync for all
                                    // of them; the finished flag stops later calls from showing a
                                    // second dialog.
                                    onSyncFailed();
                                }
                            });
                }
            }
        };

        // The observer above receives updates for every section. user is flushed once the
        // updates are requested.
        pendingDownloads = sections.size();
        // Runs after pendingDownloads holds the section count, so no section's completion can
        // bring it to zero before all sections are counted.
        SectionUpdater.updateSections(sections, true, -1, null, null, cb);
        user.flush();

    }

    /**
     * Called only from the stream that brings pendingDownloads to zero. The result dialog is
     * posted to the UI thread and skipped when the activity is no longer active.
     */
    synchronized void onSyncComplete(long bytes) {
        if (!finished) {
            LOG.info("sync completed, %,d bytes", bytes);
            finish();
            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.active) {
                        AlertDialogFragment frag = new AlertDialogFragment();
                        frag.setTitle(R.string.sync_complete);
                        frag.setPositiveButton(R.string.ok_button);
                        frag.show(activity.getSupportFragmentManager(), "success");
                    }
                }
            });
        }
    }

    /**
     * Same guard and UI-thread posting as onSyncComplete, but the dialog reports the failure and
     * asks the user to try again later.
     */
    synchronized void onSyncFailed() {
        if (!finished) {
            LOG.info("sync failed");
            finish();
            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.active) {
                        AlertDialogFragment fragment = new AlertDialogFragment();
                        fragment.setTitle(R.string.sync_failed);
                        fragment.setMessage(R.string.please_try_again_later);
                        fragment.setPositiveButton(R.string.ok_button);
                        fragment.show(activity.getSupportFragmentManager(), "success");
                    }
                }
            });
        }
    }

    /**
     * Runs from the dialog's cancel listener. It only closes the session and shows no dialog;
     * downloads already running are not stopped.
     */
    synchronized void onSyncCancelled() {
        if (!finished) {
            LOG.info("sync cancelled");
            finish();
        }
    }

    /**
     * The complete, failed and cancelled paths all end here; the flag is checked again so the
     * dialog is dismissed once.
     */
    private synchronized void finish() {
        if (!finished) {
            finished = true;
            activity.dismissSafely(progressDialog);
        }
    }
}

/*
 * Holds a followed feed's id, remote id, title and items, and the observers that notifyObservers
 * tells of update messages in the order they were added. SectionUpdater adds an observer, sends
 * BEGIN_UPDATE, replaces items and then sends END_UPDATE.
 */
package flipboard.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import flipboard.model.FeedItem;
import flipboard.toolbox.ChangeObserver;

/** A feed the user follows; its items come from the server under meta's remote id. */
public class Section {
    public enum Message {
        BEGIN_UPDATE, END_UPDATE;

        public boolean isEndMessage() {
            return this == END_UPDATE;
        }
    }

    public static class Meta {
        public String remoteid;
        public String title;

        public String getRemoteid() {
            return remoteid;
        }
    }

    public final String id;
    public final Meta meta = new Meta();
    public List<FeedItem> items = new ArrayList<FeedItem>();
    public boolean excludeFromSync;
    // Observers may remove themselves while being told.
    private final List<ChangeObserver> observers = new CopyOnWriteArrayList<ChangeObserver>();

    public Section(String id, String remoteId, String title) {
        this.id = id;
        meta.remoteid = remoteId;
        meta.title = title;
    }

    public String getTitle() {
        return meta.title;
    }

    public void addObserver(ChangeObserver observer) {
        // The check registers each observer only once, so calling updateSections again with the
        // same observer does not make it hear each message twice.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(ChangeObserver observer) {
        observers.remove(observer);
    }

    public void notifyObservers(Message message, Object extra) {
        for (ChangeObserver observer : observers) {
            observer.onChanged(this, message, extra);
        }
    }
}

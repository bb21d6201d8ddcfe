package flipboard.model;

import java.util.List;

/** The server's commentary for the item ids asked. */
public class CommentaryResult {
    public List<Item> items;

    /** The commentary of one item; it holds for ttl seconds. */
    public static class Item {
        public String id;
        public long ttl;
        public int likeCount;
        public int shareCount;
        public int commentCount;
        public List<Commentary> commentary;
        public FeedItem item;
    }
}

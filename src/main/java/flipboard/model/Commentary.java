package flipboard.model;

/** One comment, like or share of an item, from one service. */
public class Commentary {
    public String service;
    public String text;
}

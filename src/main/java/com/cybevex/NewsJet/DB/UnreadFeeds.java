package com.cybevex.NewsJet.DB;

/**
 * Unread count of one feed stream as the service reports it. count is 0 until it is set.
 */
public class UnreadFeeds {
    String id;
    Integer count = 0;
    String newestItemTimestampUsec;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public Integer getCount() {
        return count;
    }
    public void setCount(Integer count) {
        this.count = count;
    }
    public String getNewestItemTimestampUsec() {
        return newestItemTimestampUsec;
    }
    public void setNewestItemTimestampUsec(String newestItemTimestampUsec) {
        this.newestItemTimestampUsec = newestItemTimestampUsec;
    }
}

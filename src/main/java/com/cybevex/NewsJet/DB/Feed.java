/*
 * Plain data holder for one subscribed feed: its id, title, URLs, sort key, folder membership,
 * unread count, newest-item timestamp and prefetch flag. All of these are read and written through
 * paired getters and setters with no validation.
 */
package com.cybevex.NewsJet.DB;

public class Feed {
    Integer id;
    String title;
    String feedurl;
    String htmlurl;
    String sortid;
    Boolean infolder;
    Integer unread_count;

    /**
     * Stored as text rather than a number, and never parsed in this class.
     */
    String newestItemTimestampUsec;

    /**
     * Stored as one String; no splitting or parsing of it happens in this class.
     */
    String folders;

    Boolean prefetch;

    /**
     * Arguments are assigned in order with no defaults, so a null infolder or prefetch stays null
     * here, unlike with the no-argument constructor.
     */
    public Feed (Integer id, String title, String feedurl, String htmlurl, String sortid, Boolean infolder, Integer unread_count, String newestItemTimestampUsec, String folders, Boolean prefetch){
        this.id = id;
        this.title = title;
        this.feedurl = feedurl;
        this.htmlurl = htmlurl;
        this.sortid = sortid;
        this.infolder = infolder;
        this.unread_count = unread_count;
        this.newestItemTimestampUsec = newestItemTimestampUsec;
        this.folders = folders;
        this.prefetch = prefetch;
    }

    /**
     * Starts infolder at false so getInfolder has a value before any setter runs; every other
     * field, prefetch included, starts null.
     */
    public Feed() {
        this.infolder = false;
    }

    public String getFolders(){
        return folders;
    }
    public void setFolders(String folders){
        this.folders = folders;
    }

    public Integer getUnread_count(){
        return unread_count;
    }
    public void setUnread_count(Integer unread_count){
        this.unread_count = unread_count;
    }
    public Integer getId() {
        return id;
    }
    public void setId(Integer id) {
        this.id = id;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getFeedurl() {
        return feedurl;
    }
    public void setFeedurl(String feedurl) {
        this.feedurl = feedurl;
    }
    public String getHtmlurl() {
        return htmlurl;
    }
    public void setHtmlurl(String htmlurl) {
        this.htmlurl = htmlurl;
    }
    public String getSortid() {
        return sortid;
    }
    public void setSortid(String sortid) {
        this.sortid = sortid;
    }
    public String getNewestItemTimestampUsec() {
        return newestItemTimestampUsec;
    }

    public void setNewestItemTimestampUsec(String newestItemTimestampUsec) {
        this.newestItemTimestampUsec = newestItemTimestampUsec;
    }
    public Boolean getInfolder() {
        return infolder;
    }
    public void setInfolder(Boolean infolder) {
        this.infolder = infolder;
    }
    /**
     * Can return null when the feed came from the no-argument constructor and setPrefetch was
     * never called, so unboxing the result needs a null check.
     */
    public Boolean getPrefetch(){
        return this.prefetch;
    }

    public void setPrefetch(Boolean prefetch) {
        this.prefetch = prefetch;
    }
}

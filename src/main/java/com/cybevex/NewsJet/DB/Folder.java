/*
 * Plain data holder for one folder: its id, owning service id, title, sort key, unread count and
 * last-sync text, exposed through getters and setters.
 */
package com.cybevex.NewsJet.DB;

public class Folder {
    Integer id;
    String title;
    String sortid;

    Integer service_id;
    String lastsync;
    Integer unreadcount;

    /**
     * Leaves every field null until the setters fill them.
     */
    public Folder() {
    }

    /**
     * Argument order differs from field declaration order: service_id comes second and lastsync
     * last, so positional calls must follow this signature.
     */
    public Folder(Integer id, Integer service_id, String title, String sortid, Integer unreadcount, String lastsync) {
        this.id = id;
        this.service_id = service_id;
        this.title = title;
        this.sortid = sortid;
        this.unreadcount = unreadcount;

        this.lastsync = lastsync;
    }

    public Integer getService_id() {
        return service_id;
    }

    public void setService_id(Integer service_id) {
        this.service_id = service_id;
    }


    public Integer getUnreadcount() {
        return unreadcount;
    }

    public void setUnreadcount(Integer unreadcount) {
        this.unreadcount = unreadcount;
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
    public String getSortid() {
        return sortid;
    }
    public void setSortid(String sortid) {
        this.sortid = sortid;
    }
    public String getLastsync() {
        return lastsync;
    }
    public void setLastsync(String lastsync) {
        this.lastsync = lastsync;
    }
}

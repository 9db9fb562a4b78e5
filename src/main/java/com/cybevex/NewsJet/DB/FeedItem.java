package com.cybevex.NewsJet.DB;

import java.util.Date;

/**
 * Data holder for one article (a row of the items table). Dates are kept as Date and stored as
 * epoch milliseconds. unread and stared start as true and false, so an item whose source does not
 * give them is still written with a value.
 */
public class FeedItem {
    Integer _id;
    Integer feed_app_id;
    String feedid;
    String feedtitle;
    String numericId;
    String itemid;
    String contentType;
    String website;
    String author;
    String title;
    String contentTextDirection;
    String content;
    String url;
    String imageURL;
    String summary;
    Date updatedOn;
    Date publishedOn;
    Date crawledAt;
    Long timestampUsec;
    Boolean unread = true;
    Boolean stared = false;
    Long unread_sid;

    public FeedItem() {
    }

    public Integer get_id() {
        return _id;
    }
    public void set_id(Integer _id) {
        this._id = _id;
    }
    public Integer getFeed_app_id() {
        return feed_app_id;
    }
    public void setFeed_app_id(Integer feed_app_id) {
        this.feed_app_id = feed_app_id;
    }
    public String getFeedid() {
        return feedid;
    }
    public void setFeedid(String feedid) {
        this.feedid = feedid;
    }
    public String getFeedtitle() {
        return feedtitle;
    }
    public void setFeedtitle(String feedtitle) {
        this.feedtitle = feedtitle;
    }
    public String getNumericId() {
        return numericId;
    }
    public void setNumericId(String numericId) {
        this.numericId = numericId;
    }
    public String getItemid() {
        return itemid;
    }
    public void setItemid(String itemid) {
        this.itemid = itemid;
    }
    public String getContentType() {
        return contentType;
    }
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
    public String getWebsite() {
        return website;
    }
    public void setWebsite(String website) {
        this.website = website;
    }
    public String getAuthor() {
        return author;
    }
    public void setAuthor(String author) {
        this.author = author;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getContentTextDirection() {
        return contentTextDirection;
    }
    public void setContentTextDirection(String contentTextDirection) {
        this.contentTextDirection = contentTextDirection;
    }
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getImageURL() {
        return imageURL;
    }
    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }
    public String getSummary() {
        return summary;
    }
    public void setSummary(String summary) {
        this.summary = summary;
    }
    public Date getUpdatedOn() {
        return updatedOn;
    }
    public void setUpdatedOn(Date updatedOn) {
        this.updatedOn = updatedOn;
    }
    public Date getPublishedOn() {
        return publishedOn;
    }
    public void setPublishedOn(Date publishedOn) {
        this.publishedOn = publishedOn;
    }
    public Date getCrawledAt() {
        return crawledAt;
    }
    public void setCrawledAt(Date crawledAt) {
        this.crawledAt = crawledAt;
    }
    public Long getTimestampUsec() {
        return timestampUsec;
    }
    public void setTimestampUsec(Long timestampUsec) {
        this.timestampUsec = timestampUsec;
    }
    public Boolean getUnread() {
        return unread;
    }
    public void setUnread(Boolean unread) {
        this.unread = unread;
    }
    public Boolean getStared() {
        return stared;
    }
    public void setStared(Boolean stared) {
        this.stared = stared;
    }
    public Long getUnread_sid() {
        return unread_sid;
    }
    public void setUnread_sid(Long unread_sid) {
        this.unread_sid = unread_sid;
    }
}

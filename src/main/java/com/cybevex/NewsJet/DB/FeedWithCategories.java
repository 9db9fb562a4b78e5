package com.cybevex.NewsJet.DB;

import java.util.ArrayList;

/**
 * A feed together with the folders (categories) it is filed under. The folder list starts empty
 * and is never null.
 */
public class FeedWithCategories {
    Feed feed;
    ArrayList<Folder> folders = new ArrayList<Folder>();

    public Feed getFeed() {
        return feed;
    }
    public void setFeed(Feed feed) {
        this.feed = feed;
    }
    public ArrayList<Folder> getFolders() {
        return folders;
    }
    public void setFolders(ArrayList<Folder> folders) {
        this.folders = (folders != null) ? folders : new ArrayList<Folder>();
    }
}

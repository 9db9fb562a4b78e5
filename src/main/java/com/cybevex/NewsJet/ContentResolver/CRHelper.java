/*
 * Copies every column of a FeedItem into ContentValues and writes them back through the app's
 * content provider. The row is addressed by the item's _id appended to the items URI, so no
 * selection clause is needed.
 */
package com.cybevex.NewsJet.ContentResolver;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.cybevex.NewsJet.DB.FeedItem;
import com.cybevex.NewsJet.FeedContentProvider;

public class CRHelper {
    static String TAG = "NewsJet-CRHelper";

    /**
     * Overwrites the stored row with all of the item's fields. Both item and its _id must be
     * non-null, since each is dereferenced for the log line and the URI.
     */
    public static void updateItem(Context context, FeedItem item){
        Log.d(TAG, "UPDATING ITEM ID: " + item.get_id());

        ContentValues values = new ContentValues();
        values.put("feed_app_id", item.getFeed_app_id());
        values.put("feedid", item.getFeedid());
        values.put("feedtitle", item.getFeedtitle());
        values.put("numericId", item.getNumericId());
        values.put("itemid", item.getItemid());
        values.put("contentType", item.getContentType());
        values.put("website", item.getWebsite());
        values.put("author", item.getAuthor());
        values.put("title", item.getTitle());
        values.put("contentTextDirection", item.getContentTextDirection());
        values.put("content", item.getContent());
        values.put("url", item.getUrl());
        values.put("imageurl", item.getImageURL());
        values.put("summary", item.getSummary());
        // Dates are stored as epoch milliseconds from getTime(). A null date leaves its column out
        // of the update, so the row keeps its old value instead of being cleared.
        if (item.getUpdatedOn()!=null) values.put("updatedOn", item.getUpdatedOn().getTime());
        if (item.getPublishedOn()!=null) values.put("publishedOn", item.getPublishedOn().getTime());
        if (item.getCrawledAt()!=null) values.put("crawledAt", item.getCrawledAt().getTime());
        values.put("timestampUsec", item.getTimestampUsec());
        values.put("unread", item.getUnread());
        values.put("stared", item.getStared());
        values.put("unread_sid", item.getUnread_sid());

        // The URI path alone picks the row: id 42 gives CONTENT_URI_ITEMS + "/42". Selection and
        // its arguments are null, and the returned row count is ignored.
        context.getContentResolver().update(Uri.parse(FeedContentProvider.CONTENT_URI_ITEMS + "/" + item.get_id().toString()), values, null, null);
    }
}

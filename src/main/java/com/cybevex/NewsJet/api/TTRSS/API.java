/*
 * Wraps a feed-reader server's JSON API: each public call builds a JSON body holding an "op" name
 * and, except for login, the session id "sid", then POSTs it through getAPIJson and walks the
 * streamed reply. Replies share one top-level shape of status, seq and content. A non-zero status
 * makes the call throw an Exception carrying whatever error text it picked up. The session id
 * comes from getAuthKey and must be passed as authKey to the other calls. getFeedItems and
 * getArticle parse items with readItem and store new ones through readItems, which runs
 * processItemForDB on each. The one piece of shared state is the process-wide default TLS socket
 * factory that https calls install.
 */
package com.cybevex.NewsJet.api.TTRSS;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.cybevex.NewsJet.DB.DatabaseHandler;
import com.cybevex.NewsJet.DB.Feed;
import com.cybevex.NewsJet.DB.FeedItem;
import com.cybevex.NewsJet.DB.Folder;
import com.cybevex.NewsJet.HttpStatusException;
import com.cybevex.NewsJet.Utils;
import com.cybevex.NewsJet.api.Services;

import de.duenndns.ssl.MemorizingTrustManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.StatusLine;

import org.json.JSONObject;

public class API {

    /**
     * Passed as the field argument of updateArticle, which sends the number unchanged to the
     * server.
     */
    public static Integer FIELD_UNREAD = 2;
    public static Integer FIELD_STARRED = 0;



    /**
     * Throws HttpStatusException with the reason phrase and code for any status other than 200, so
     * a 201 or 204 also counts as failure; the third argument is always empty here.
     */
    public static void statusCodeCheck(StatusLine httpResponse) throws HttpStatusException {

        if (httpResponse.getStatusCode() != HttpURLConnection.HTTP_OK) {
            throw new HttpStatusException(httpResponse.getReasonPhrase(), httpResponse.getStatusCode(), "");
        }
    }
    /**
     * Same check for a plain code and message, as HttpURLConnection reports them; getAPIJson calls
     * it before opening the response stream, so a non-200 reply is never handed to a JsonReader.
     */
    public static void statusCodeCheck(int response_code, String response_msg) throws HttpStatusException {

        if (response_code != HttpURLConnection.HTTP_OK) {
            throw new HttpStatusException(response_msg, response_code, "");
        }
    }

    /**
     * POSTs data as the request body to url and returns a JsonReader placed before the reply's
     * first token. The caller owns the reader and must close it, which also closes the response
     * stream. Every caller passes a JSONObject's toString() as data.
     */
    public static JsonReader getAPIJson(String url, String data, Context context) throws Exception{

        JsonReader reader = null;

        // https URLs get a TLS context whose trust managers come from MemorizingTrustManager,
        // backed by the key store file named here; every other url, plain http included, takes the
        // second branch.
        if (url != null && url.startsWith("https")) {
            MemorizingTrustManager.setKeyStoreFile("private","sslkeys.bks");
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, MemorizingTrustManager.getInstanceList(context),
                    new SecureRandom());
            // This replaces the default socket factory for the whole process, so
            // HttpsURLConnections opened later anywhere in the app use these trust managers too.
            // It must run before openConnection below for this request to pick it up.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            URL u = new URL(url);
            HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("User-Agent", Utils.getUserAgent());
            c.setRequestMethod("POST");
            c.setDoInput(true);
            c.setDoOutput(true);
            // Headers and method must be set before connect(), because they can no longer be
            // changed once the connection is open.
            c.connect();
            DataOutputStream wr = new DataOutputStream(c.getOutputStream());

            // The JSON goes out as UTF-8, the charset the server reads it in.
            wr.write(data.getBytes("UTF-8"));
            wr.flush();
            // Closing the output stream ends the request body; getResponseCode then waits for the
            // server's reply.
            wr.close();

            // A non-200 reply throws here, before getInputStream, which would itself throw an
            // IOException for error codes.
            statusCodeCheck( c.getResponseCode(), c.getResponseMessage());

            InputStream input = c.getInputStream();
            reader = new JsonReader(new InputStreamReader(input));
        }
        else{

            // Same request without the custom TLS setup; the connection uses whatever socket
            // factory is already the default.
            URL u = new URL(url);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("User-Agent", Utils.getUserAgent());
            c.setRequestMethod("POST");
            c.setDoInput(true);
            c.setDoOutput(true);
            c.connect();
            DataOutputStream wr = new DataOutputStream(c.getOutputStream());

            wr.write(data.getBytes("UTF-8"));
            wr.flush();
            wr.close();

            statusCodeCheck( c.getResponseCode(), c.getResponseMessage());

            InputStream input = c.getInputStream();
            reader = new JsonReader(new InputStreamReader(input));
        }
        return reader;
    }

    /**
     * Holds the top-level status and seq of one reply. Both stay null until read. Every caller
     * treats status 0 as success and any other value as failure.
     */
    static public class TTResultHeader {

        Integer status;
        Integer seq;

        public TTResultHeader ()  {

        }

        public Integer getStatus() {
            return status;
        }

        public void setStatus(Integer status) {
            this.status = status;
        }

        public Integer getSeq() {
            return seq;
        }

        public void setSeq(Integer seq) {
            this.seq = seq;
        }

    }


    /**
     * Log tag; only subscribeToFeed writes to the log with it.
     */
    static String TAG = "NewsJet-TTRSS-API";


    /**
     * Requests the category list and returns it as Folder objects in reply order. When status is
     * non-zero it throws an Exception carrying the server's error text.
     */
    public static ArrayList<Folder> getCategoriesList(String BASEURL, String authKey, Context context) throws Exception {

        ArrayList<Folder> folders_array = new ArrayList<Folder>();

        JSONObject data = new JSONObject();
        data.put("op", "getCategories");
        data.put("sid", authKey);

        JsonReader reader = getAPIJson(BASEURL + Constants._API_URL, data.toString(), context);

        reader.beginObject();
        TTResultHeader resultHeader = new TTResultHeader();
        String error = "";

        while (reader.hasNext()){

            String name = reader.nextName();

            if (name.equals("status") && reader.peek() != JsonToken.NULL) {
                resultHeader.setStatus(reader.nextInt());
            }
            else
            if (name.equals("seq") && reader.peek() != JsonToken.NULL) {
                resultHeader.setSeq(reader.nextInt());
            }
            else
            if (name.equals("content") && reader.peek() != JsonToken.NULL) {
                // Reads the status that was already stored, so the reply must put status before
                // content. On success content is an array of categories; on failure it is an
                // object holding an error string.
                if (resultHeader.getStatus() == 0) {
                    folders_array = parseCategories(reader);
                }
                else{
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name2 = reader.nextName();
                        if (name2.equals("error") && reader.peek() != JsonToken.NULL) {
                            error = reader.nextString();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
            }
            else{
                reader.skipValue();
            }
        }

        reader.endObject();
        reader.close();

        // The throw comes only after the whole reply has been consumed, so the reader is closed
        // first.
        if (resultHeader.getStatus() != 0) {
            throw new Exception(error);
        }
        return folders_array;
    }

    /**
     * Reads the content array one object at a time and drops entries that have no title or an id
     * of zero or below. For example, ids 0, 4 and 9 yield folders for 4 and 9 only.
     */
    public static ArrayList<Folder> parseCategories(JsonReader reader) throws IOException {
        ArrayList<Folder> folderArray = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            Folder folder = parseCategory(reader);
            if (folder.getTitle() != null && folder.getService_id() > 0) {
                folderArray.add(folder);
            }
        }
        reader.endArray();
        return folderArray;
    }

    /**
     * Fills a Folder from one category object with its id, title and unread count. Other keys and
     * null values are skipped, and those fields keep Folder's defaults.
     */
    public static Folder parseCategory(JsonReader reader) throws IOException {
        Folder folder = new Folder();

        reader.beginObject();

        while (reader.hasNext()){

            String name = reader.nextName();

            if (name.equals("id") && reader.peek() != JsonToken.NULL) {
                folder.setService_id(reader.nextInt());
            }
            else
            if ((name.equals("title")) && reader.peek() != JsonToken.NULL) {
                folder.setTitle(reader.nextString());
            }
            else
            if ((name.equals("unread")) && reader.peek() != JsonToken.NULL) {
                folder.setUnreadcount(reader.nextInt());
            }
            else{
                reader.skipValue();
            }
        }

        reader.endObject();

        return folder;
    }

    /**
     * Fetches the subscribed feeds and parses each one with parseSubscrition. unread_only is sent
     * as given, and cat_id is fixed at "-3" on every call.
     */
    public static ArrayList<Feed> getSubList(String BASEURL, String authKey, Boolean unread_only, Context context) throws Exception {

        ArrayList<Feed> feedsList = new ArrayList<Feed>();

        JSONObject data = new JSONObject();
        data.put("op", "getFeeds");
        data.put("sid", authKey);
        data.put("unread_only", unread_only);
        data.put("cat_id", "-3");

        JsonReader reader = getAPIJson(BASEURL + Constants._API_URL, data.toString(), context);

        reader.beginObject();
        TTResultHeader resultHeader = new TTResultHeader();
        String error = "";

        while (reader.hasNext()){

            String name = reader.nextName();

            if (name.equals("status") && reader.peek() != JsonToken.NULL) {
                resultHeader.setStatus(reader.nextInt());
            }
            else
            if (name.equals("seq") && reader.peek() != JsonToken.NULL) {
                resultHeader.setSeq(reader.nextInt());
            }
            else
            if (name.equals("content") && reader.peek() != JsonToken.NULL) {
                // As in getCategoriesList, a non-zero status means content is an error object
                // rather than the feed array.
                if (resultHeader.getStatus() == 0){
                    reader.beginArray();
                    while (reader.hasNext()) {
                        feedsList.add(parseSubscrition(reader));
                    }
                    reader.endArray();
                }
                else{
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name2 = reader.nextName();
                        if (name2.equals("error") && reader.peek() != JsonToken.NULL) {
                            error = reader.nextString();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }

            }
            else{
                reader.skipValue();
            }
        }

        reader.endObject();
        reader.close();

        if (resultHeader.getStatus() != 0) {
            throw new Exception(error);
        }
        return feedsList;
    }

    /**
     * Maps one feed object onto Feed. The server's id goes into feedurl and its feed_url into
     * htmlurl. Later calls such as getFeedItems, and the lookup in processItemForDB, therefore
     * treat feed.getFeedurl() as the server id.
     */
    public static Feed parseSubscrition(JsonReader reader) throws IOException {

        Feed feed = new Feed();
        // Starts at -1, so a feed without cat_id falls through to the last branch below and is
        // stored with no folder.
        Integer category_id = -1;

        reader.beginObject();

        while (reader.hasNext()){

            String name = reader.nextName();

            if (name.equals("id") && reader.peek() != JsonToken.NULL) {
                feed.setFeedurl(reader.nextString());
            }
            else
            if ((name.equals("title")) && reader.peek() != JsonToken.NULL) {
                // The title goes through Utils.replaceSpecialChars first, and HTML4 entities are
                // decoded afterwards.
                feed.setTitle(StringEscapeUtils.unescapeHtml4(Utils.replaceSpecialChars(reader.nextString())));
            }
            else
            if ((name.equals("feed_url")) && reader.peek() != JsonToken.NULL) {
                feed.setHtmlurl(reader.nextString());
            }
            else
            if (name.equals("order_id") && reader.peek() != JsonToken.NULL) {
                feed.setSortid(reader.nextString());
            }
            else
            if (name.equals("cat_id") && reader.peek() != JsonToken.NULL) {
                category_id = reader.nextInt();
            }
            else
            if (name.equals("unread") && reader.peek() != JsonToken.NULL) {
                feed.setUnread_count(reader.nextInt());
            }
            else
            if (name.equals("last_updated") && reader.peek() != JsonToken.NULL) {
                // last_updated is kept as the raw string the server sends and is stored in the
                // newest-item timestamp field.
                feed.setNewestItemTimestampUsec(reader.nextString());
            }
            else{
                reader.skipValue();
            }
        }

        reader.endObject();

        // Only a positive cat_id puts the feed in a folder; cat_id 7, for example, gives infolder
        // true and folders "7". Zero and negative ids both give no folder and an empty folders
        // string.
        if (category_id == 0) {
            feed.setInfolder(false);
            feed.setFolders("");
        }
        else
        if (category_id > 0){
            feed.setInfolder(true);
            feed.setFolders(category_id.toString());
        }
        else{
            feed.setInfolder(false);
            feed.setFolders("");
        }
        return feed;
    }

    /**
     * Logs in and returns the session id that every other call sends as sid. If status is 0 but
     * content has no session_id, the result is an empty string.
     */
    public static String getAuthKey(String BASEURL, String _USERNAME, String _PASSWORD, Context context) throws Exception {

        JSONObject data = new JSONObject();
        data.put("op", "login");
        data.put("user", _USERNAME);
        data.put("password", _PASSWORD);

        JsonReader reader = getAPIJson(BASEURL + Constants._API_URL, data.toString(), context);

        reader.beginObject();
        TTResultHeader resultHeader = new TTResultHeader();
        String session_id = "";
        String error = "";

        while (reader.hasNext()){

            String name = reader.nextName();

            if (name.equals("status") && reader.peek() != JsonToken.NULL) {
                resultHeader.setStatus(reader.nextInt());
            }
            else
            if (name.equals("seq") && reader.peek() != JsonToken.NULL) {
                resultHeader.setSeq(reader.nextInt());
            }
            else
            if (name.equals("content") && reader.peek() != JsonToken.NULL) {

                // Unlike the list calls, content is read here without checking status first,
                // because both success and failure carry an object; session_id and error are
                // picked out of it.
                reader.beginObject();
                while (reader.hasNext()) {
                    String name2 = reader.nextName();
                    if (name2.equals("session_id") && reader.peek() != JsonToken.NULL) {
                        session_id = reader.nextString();
                    }
                    else
                    if (name2.equals("error") && reader.peek() != JsonToken.NULL) {
                        error = reader.nextString();
                    }
                    else{
                        reader.skipValue();
                    }
                }
                reader.endObject();
            }
            else{
                reader.skipValue();
            }
        }

        reader.endObject();
        reader.close();
        if (resultHeader.getStatus() != 0) {
            throw new Exception(error);
        }
        return session_id;
    }

    /**
     * Fetches one page of headlines for a feed without article bodies and returns only their ids,
     * in reply order. skip and limit select the page, so stepping skip by the limit walks through
     * a long feed.
     */
    public static List<String> getFeedItemsIDs(String BASEURL, Integer skip, Boolean onlyUnRead,
                                               String authkey, Feed feed, String last_sync_time,
                                               DatabaseHandler db_handler, Context context) throws Exception {

        List<String> ids_to_return = new ArrayList<>();

        JSONObject data = new JSONObject();
        data.put("op", "getHeadlines");
        data.put("sid", authkey);
        data.put("feed_id", feed.getFeedurl());
        data.put("limit", Constants._ITEMS_PER_REQUEST_LIMIT);
        data.put("skip", skip);
        data.put("show_content", false);

        // When onlyUnRead is false all articles are asked for; when it is true, only unread ones.
        if (!onlyUnRead) {
            data.put("view_mode", "all_articles");
        }
        else{
            data.put("view_mode", "unread");
        }

        JsonReader reader = getAPIJson(BASEURL + Constants._API_URL, data.toString(), context);

        reader.beginObject();
        TTResultHeader resultHeader = new TTResultHeader();
        String error = "";

        while (reader.hasNext()){

            String name = reader.nextName();

            if ( name.equals("status") && reader.peek() != JsonToken.NULL){
                resultHeader.setStatus(reader.nextInt());
            }
            else
            if ( name.equals("seq") && reader.peek() != JsonToken.NULL){
                resultHeader.setSeq(reader.nextInt());
            }
            else
            if ( name.equals("content") && reader.peek() != JsonToken.NULL){

                // content is the headline array. readItemsIDS only collects ids, so this path
                // writes nothing to the database.
                ids_to_return = readItemsIDS(reader, feed, db_handler);
            }
            else{
                reader.skipValue();
            }
        }

        reader.close();

        if (resultHeader.getStatus() != 0) {
            throw new Exception(error);
        }

        return ids_to_return;
    }

    /**
     * Fetches the articles named in ids, stores the new ones through readItems and returns how
     * many were read. ids is sent exactly as the caller formatted it.
     */
    public static Integer getArticle(String BASEURL, String authkey, Feed feed, DatabaseHandler db_handler, String ids, Context context) throws Exception {

        Integer return_items_number = 0;

        JSONObject data = new JSONObject();
        data.put("op", "getArticle");
        data.put("sid", authkey);
        data.put("article_id", ids);

        JsonReader reader = getAPIJson(BASEURL + Constants._API_URL, data.toString(), context);

        reader.beginObject();
        TTResultHeader resultHeader = new TTResultHeader();
        String error = "";

        while (reader.hasNext()){

            String name = reader.nextName();

            if ( name.equals("status") && reader.peek() != JsonToken.NULL){
                resultHeader.setStatus(reader.nextInt());
            }
            else
            if ( name.equals("seq") && reader.peek() != JsonToken.NULL){
                resultHeader.setSeq(reader.nextInt());
            }
            else
            if ( name.equals("content") && reader.peek() != JsonToken.NULL){

                // The reply is parsed and saved the same way as in getFeedItems, and the given
                // feed supplies the stored feed fields.
                return_items_number = readItems(reader, feed, db_handler);
            }
            else{
                reader.skipValue();
            }
        }

        reader.close();

        if (resultHeader.getStatus() != 0) {
            throw new Exception(error);
        }

        return return_items_number;
    }

    /**
     * Like getFeedItemsIDs but with content, and every item is saved through readItems.
     */
    public static Integer getFeedItems(String BASEURL, Integer skip, Boolean onlyUnRead,
                                       String authkey, Feed feed, String last_sync_time,
                                       DatabaseHandler db_handler, Context context) throws Exception {

        Integer return_items_number = 0;

        JSONObject data = new JSONObject();
        data.put("op", "getHeadlines");
        data.put("sid", authkey);
        data.put("feed_id", feed.getFeedurl());
        data.put("limit", Constants._ITEMS_PER_REQUEST_LIMIT);
        data.put("skip", skip);
        // Unlike getFeedItemsIDs, content is requested here, so processItemForDB can derive each
        // item's image and summary from it.
        data.put("show_content", true);

        if (!onlyUnRead) {
            data.put("view_mode", "all_articles");
        }
        else{
            data.put("view_mode", "unread");
        }

        JsonReader reader = getAPIJson(BASEURL + Constants._API_URL, data.toString(), context);

        reader.beginObject();
        TTResultHeader resultHeader = new TTResultHeader();
        String error = "";

        while (reader.hasNext()){

            String name = reader.nextName();

            if ( name.equals("status") && reader.peek() != JsonToken.NULL){
                resultHeader.setStatus(reader.nextInt());
            }
            else
            if ( name.equals("seq") && reader.peek() != JsonToken.NULL){
                resultHeader.setSeq(reader.nextInt());
            }
            else
            if ( name.equals("content") && reader.peek() != JsonToken.NULL){

                return_items_number = readItems(reader, feed, db_handler);
            }
            else{
                reader.skipValue();
            }
        }

        reader.close();

        if (resultHeader.getStatus() != 0) {
            throw new Exception(error);
        }

        return return_items_number;
    }

    /**
     * Reads each headline object with readItem and keeps only its id, adding one entry per array
     * element.
     */
    public static List<String> readItemsIDS(JsonReader reader, Feed feed, DatabaseHandler db_handler) throws IOException {

        FeedItem item;
        List<String> return_ids = new ArrayList<>();

        reader.beginArray();

        while (reader.hasNext()){

            item = readItem(reader);
            return_ids.add(item.getItemid());
        }

        reader.endArray();

        return return_ids;
    }

    /**
     * All items of one reply are inserted inside a single transaction. It is marked successful
     * only after the whole array has been read. Items already stored are not added again. The
     * count is the number of items read.
     */
    public static Integer readItems(JsonReader reader, Feed feed, DatabaseHandler db_handler) throws IOException {

        Integer counter = 0;

        reader.beginArray();

        // The transaction opens after beginArray, so a reply whose content is not an array throws
        // before any transaction exists.
        SQLiteDatabase db = db_handler.getWritableDatabase();
        db.beginTransaction();
        try {

            while (reader.hasNext()){

                FeedItem item = readItem(reader);
                // Items already stored for this service are skipped but still counted. For
                // example, a reply of 5 items with 2 already stored inserts 3 and returns 5.
                if (!db_handler.isIDDownloaded(item.getItemid(), Services.TTRSS))
                    db_handler.addItem(processItemForDB(item, feed, db_handler), db);
                counter++;
            }

            reader.endArray();

            db.setTransactionSuccessful();
        } finally {
            // a reply cut short ends the transaction too, with nothing of it kept
            db.endTransaction();
        }

        return counter;
    }

    /**
     * Builds a FeedItem from one headline or article object. Unknown keys, tags included, are
     * skipped, and null values leave their fields unset.
     */
    public static FeedItem readItem(JsonReader reader) throws IOException {

        FeedItem r_item = new FeedItem();

        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("id")) {
                r_item.setItemid(reader.nextString());
            }
            else
            if (name.equals("title") && reader.peek() != JsonToken.NULL) {
                r_item.setTitle(StringEscapeUtils.unescapeHtml4(Utils.replaceSpecialChars(reader.nextString())));
            }
            else
            if (name.equals("unread") && reader.peek() != JsonToken.NULL) {
                // unread and marked must be JSON booleans, since nextBoolean throws on any other
                // token type.
                r_item.setUnread(reader.nextBoolean());
            }
            else
            if (name.equals("author") && reader.peek() != JsonToken.NULL) {
                r_item.setAuthor(reader.nextString());
            }
            else
            if (name.equals("updated") && reader.peek() != JsonToken.NULL) {
                // updated is in seconds since the epoch, while Date takes milliseconds, so
                // 1500000000 becomes 1500000000000 ms. The timestamp field keeps the raw seconds,
                // and updated, published and crawled all get the same instant.
                Long date_long = reader.nextLong();
                r_item.setUpdatedOn(new Date(date_long * 1000L));
                r_item.setTimestampUsec(date_long);
                r_item.setPublishedOn(new Date(date_long * 1000L));
                r_item.setCrawledAt(new Date(date_long * 1000L));
            }
            else
            if (name.equals("feed_title") && reader.peek() != JsonToken.NULL) {
                r_item.setFeedtitle(reader.nextString());
            }
            else
            if (name.equals("feed_id") && reader.peek() != JsonToken.NULL) {
                r_item.setFeedid(reader.nextString());
            }
            else
            if (name.equals("content") && reader.peek() != JsonToken.NULL) {
                r_item.setContent(reader.nextString());
            }
            else
            if (name.equals("marked") && reader.peek() != JsonToken.NULL) {
                r_item.setStared(reader.nextBoolean());
            }
            else
            if (name.equals("link") && reader.peek() != JsonToken.NULL) {
                r_item.setUrl(reader.nextString());
            }
            else
            if (name.equals("tags") && reader.peek() != JsonToken.NULL) {

                reader.skipValue();
            }
            else{
                reader.skipValue();
            }
        }

        reader.endObject();
        return r_item;
    }
    /**
     * Prepares a parsed item for storage: picks an image and a summary from its content and copies
     * feed fields onto it. A null item is returned as null.
     */
    private static FeedItem processItemForDB(FeedItem item, Feed feed, DatabaseHandler db_handler)
    {
        if (item!= null) {
            // The non-greedy match takes the first img tag's src, single- or double-quoted. For
            // example, <img class="a" src="p.jpg" alt=""> gives p.jpg.
            Pattern p = Pattern.compile("<img.*?src=[\"'](.+?)[\"'].*?>");

            if (item.getContent() != null) {
                Matcher m = p.matcher(item.getContent());

                // first image in the content becomes the item's image
                if (m.find()) {
                    item.setImageURL(m.group(1));
                }

                // Cuts to 2000 chars before removing tags, so a tag split at that limit has no
                // closing '>' and its start stays in the text. Unescaping runs after the strip, so
                // escaped markup such as "&lt;b&gt;" becomes "<b>" and remains in the summary.
                item.setSummary(StringEscapeUtils.unescapeHtml4(StringUtils.substring(item.getContent(), 0, 2000).replaceAll("<.+?>", "")));
            }

            // A feed whose id is "-1" (starred) is replaced by the stored feed of the item's own
            // feed id. If the lookup gives null, the item gets no feed fields.
            if (feed != null && feed.getFeedurl() != null && feed.getFeedurl().equals("-1")) {
                feed = db_handler.getFeedbyFeedURL(item.getFeedid());
            }
            // The item's app feed id, title and website come from the feed, replacing the
            // feed_title that readItem took from the reply.
            if (feed != null) {
                item.setFeed_app_id(feed.getId());
                item.setFeedtitle(feed.getTitle());
                item.setWebsite(feed.getHtmlurl());
            }
        }
        return item;
    }

    /**
     * Applies mode to field for several articles in one request. It returns true only when
     * content.status equals "OK" in any letter case, so a missing status gives false; a non-zero
     * top-level status throws instead.
     */
    public static Boolean updateArticle(String BASEURL, String authkey, List<String> ids,
                                        Integer mode, Integer field, Context context) throws Exception {
        JSONObject data = new JSONObject();
        data.put("op", "updateArticle");
        data.put("sid", authkey);
        data.put("mode", mode);
        data.put("field", field);
        // Ids are joined with a comma and a space, so ["3", "9"] becomes "3, 9"; an empty list
        // sends an empty string.
        data.put("article_ids", TextUtils.join(", ", ids));

        JsonReader reader  = getAPIJson(BASEURL + Constants._API_URL, data.toString(), context);

        reader.beginObject();

        TTResultHeader resultHeader = new TTResultHeader();
        String error = "";
        String status = "";

        while (reader.hasNext()) {

            String name = reader.nextName();

            if (name.equals("status") && reader.peek() != JsonToken.NULL) {
                resultHeader.setStatus(reader.nextInt());
            }
            else
            if (name.equals("seq") && reader.peek() != JsonToken.NULL) {
                resultHeader.setSeq(reader.nextInt());
            }
            else
            if (name.equals("content") && reader.peek() != JsonToken.NULL) {

                reader.beginObject();
                while (reader.hasNext()) {
                    String name2 = reader.nextName();
                    if (name2.equals("status") && reader.peek() != JsonToken.NULL) {
                        status = reader.nextString();
                    }
                    else
                    if (name2.equals("error") && reader.peek() != JsonToken.NULL) {
                        error = reader.nextString();
                    }
                    else{
                        reader.skipValue();
                    }
                }
                reader.endObject();
            }
            else{
               reader.skipValue();
            }
        }

        reader.close();

        if (resultHeader.getStatus() != 0) {
            throw new Exception(error);
        }
        return status.toUpperCase().equals("OK");
    }

    /**
     * Sends catchupFeed for feed_id, and is_cat tells the server whether that id is a category.
     * The result is read the same way as in updateArticle.
     */
    public static Boolean catchupFeed(String BASEURL, String authkey, String feed_id,
                                      Boolean is_folder, Context context) throws Exception {

        JSONObject data = new JSONObject();

        data.put("op", "catchupFeed");
        data.put("sid", authkey);
        data.put("is_cat", is_folder);
        data.put("feed_id", feed_id);

        JsonReader reader  = getAPIJson(BASEURL + Constants._API_URL, data.toString(), context);

        reader.beginObject();

        TTResultHeader resultHeader = new TTResultHeader();
        String error = "";
        String status = "";

        while (reader.hasNext()) {

            String name = reader.nextName();

            if (name.equals("status") && reader.peek() != JsonToken.NULL) {
                resultHeader.setStatus(reader.nextInt());
            }
            else
            if (name.equals("seq") && reader.peek() != JsonToken.NULL) {
                resultHeader.setSeq(reader.nextInt());
            }
            else
            if (name.equals("content") && reader.peek() != JsonToken.NULL) {

                reader.beginObject();
                while (reader.hasNext()) {
                    String name2 = reader.nextName();
                    if (name2.equals("status") && reader.peek() != JsonToken.NULL) {
                        status = reader.nextString();
                    }
                    else
                    if (name2.equals("error") && reader.peek() != JsonToken.NULL) {
                        error = reader.nextString();
                    }
                    else{
                        reader.skipValue();
                    }
                }
                reader.endObject();
            }
            else{
                reader.skipValue();
            }
        }

        reader.close();

        if (resultHeader.getStatus() != 0) {
            throw new Exception(error);
        }

        return status.toUpperCase().equals("OK");
    }

    /**
     * Requests counters with output_mode "c" and returns the auxcounter of the entry whose id is
     * "-1", or 0 when there is no such entry.
     */
    public static Integer getCountersStarred(String BASEURL, String authKey, Context context) throws Exception {

        Integer counter = 0;

        JSONObject data = new JSONObject();

        data.put("op", "getCounters");
        data.put("sid", authKey);
        data.put("output_mode", "c");

        JsonReader reader = getAPIJson(BASEURL + Constants._API_URL, data.toString(), context);

        reader.beginObject();
        TTResultHeader resultHeader = new TTResultHeader();
        String error = "";

        while (reader.hasNext()){

            String name = reader.nextName();

            if (name.equals("status") && reader.peek() != JsonToken.NULL) {
                resultHeader.setStatus(reader.nextInt());
            }
            else
            if (name.equals("seq") && reader.peek() != JsonToken.NULL) {
                resultHeader.setSeq(reader.nextInt());
            }
            else
            if (name.equals("content") && reader.peek() != JsonToken.NULL) {
                if (resultHeader.getStatus() == 0){

                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        // These defaults reset for each entry, so an entry without an id compares
                        // as "0" and never matches. If several entries match, the last one wins.
                        String temp_id = "0";
                        int temp_counter = 0;
                        while (reader.hasNext()) {
                            String name2 = reader.nextName();
                            if (name2.equals("id") && reader.peek() != JsonToken.NULL) {
                                temp_id = reader.nextString();
                            }
                            else
                            if (name2.equals("auxcounter") && reader.peek() != JsonToken.NULL) {
                                temp_counter = reader.nextInt();
                            }
                            else{
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        // counter entry with id -1 holds the starred count
                        if (temp_id.equals("-1")){
                            counter = temp_counter;
                        }
                    }
                    reader.endArray();
                }
                else{
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name2 = reader.nextName();
                        if (name2.equals("error") && reader.peek() != JsonToken.NULL) {
                            error = reader.nextString();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }

            }
            else{
                reader.skipValue();
            }
        }

        reader.endObject();
        reader.close();

        if (resultHeader.getStatus() != 0) {
            throw new Exception(error);
        }
        return counter;
    }

    /**
     * Subscribes to feed_url under category_id and returns true when content.status.code is "1" or
     * "0"; any other code, or none, gives false.
     */
    public static Boolean subscribeToFeed(String BASEURL, String authkey, String feed_url,
                                          String category_id, Context context) throws Exception{

        JSONObject data = new JSONObject();
        data.put("op", "subscribeToFeed");
        data.put("sid", authkey);
        data.put("feed_url", feed_url);
        data.put("category_id", category_id);

        JsonReader reader = getAPIJson(BASEURL + Constants._API_URL, data.toString(), context);

        reader.beginObject();
        TTResultHeader resultHeader = new TTResultHeader();
        String error = "";
        String status_code = "";

        while (reader.hasNext()) {

            String name = reader.nextName();

            if (name.equals("status") && reader.peek() != JsonToken.NULL) {
                resultHeader.setStatus(reader.nextInt());
            }
            else
            if (name.equals("seq") && reader.peek() != JsonToken.NULL) {
                resultHeader.setSeq(reader.nextInt());
            }
            else
            if (name.equals("content") && reader.peek() != JsonToken.NULL) {

                reader.beginObject();
                while (reader.hasNext()) {
                    String name2 = reader.nextName();
                    // Here status is a nested object, and only its code is kept, read as a string.
                    if (name2.equals("status") && reader.peek() != JsonToken.NULL) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String name3 = reader.nextName();
                            if (name3.equals("code") && reader.peek() != JsonToken.NULL) {
                                status_code = reader.nextString();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            }
            else{
                reader.skipValue();
            }
        }

        reader.close();

        if (resultHeader.getStatus() != 0) {
            throw new Exception(error);
        }
        Log.d(TAG, "status_code:"+status_code);

        return status_code.equals("1") || status_code.equals("0");
    }

    /**
     * Unsubscribes the feed whose server id is feed_id and returns true when content.status is
     * "1", "0", or "OK" in any letter case.
     */
    public static Boolean unsubscribeFromFeed(String BASEURL, String authkey, String feed_id, Context context) throws Exception{

        JSONObject data = new JSONObject();
        data.put("op", "unsubscribeFeed");
        data.put("sid", authkey);
        data.put("feed_id", feed_id);

        JsonReader reader = getAPIJson(BASEURL + Constants._API_URL, data.toString(), context);

        reader.beginObject();
        TTResultHeader resultHeader = new TTResultHeader();
        String error = "";
        String status_code = "";

        while (reader.hasNext()) {

            String name = reader.nextName();

            if (name.equals("status") && reader.peek() != JsonToken.NULL) {
                resultHeader.setStatus(reader.nextInt());
            }
            else
            if (name.equals("seq") && reader.peek() != JsonToken.NULL) {
                resultHeader.setSeq(reader.nextInt());
            }
            else
            if (name.equals("content") && reader.peek() != JsonToken.NULL) {

                reader.beginObject();
                while (reader.hasNext()) {
                    String name2 = reader.nextName();
                    if (name2.equals("status") && reader.peek() != JsonToken.NULL) {
                        status_code = reader.nextString();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            }
            else{
                reader.skipValue();
            }
        }

        reader.close();

        if (resultHeader.getStatus() != 0) {
            throw new Exception(error);
        }

        return status_code != null && status_code.equals("1") || status_code.equals("0") || status_code.toUpperCase().equals("OK");
    }
}

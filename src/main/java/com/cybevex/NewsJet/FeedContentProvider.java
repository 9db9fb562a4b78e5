/*
 * Exposes the feed reader's SQLite data through a content provider. Each URI maps to a code, and
 * query builds SQL for that code: folders plus unfiled feeds as one union, the feeds of a folder,
 * all items or one feed's items, items flagged stared, or all feeds. A session id can widen the
 * unread filter so that items read in that session stay listed. update writes item rows, then runs
 * the feed count update and notifies folder and item observers. Both use the handler obtained in
 * onCreate.
 */
package com.cybevex.NewsJet;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import org.apache.commons.lang3.ArrayUtils;

import com.cybevex.NewsJet.DB.DatabaseHandler;
import com.cybevex.NewsJet.DB.DatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class FeedContentProvider extends ContentProvider {
  String TAG = "NewsJet-FeedContentProvider";
  
  /**
   * Shared with the rest of the app through DatabaseHelper; onCreate must run before query or
   * update.
   */
  DatabaseHandler db_handler;
  private SQLiteDatabase db;

  // Used for the UriMatcher
  private static final int FOLDERS = 10;
  private static final int FOLDER_ID = 20;
  private static final int ITEMS = 30;
  private static final int ITEM_ID = 40;
  private static final int STARED = 50;
  private static final int ALL_FEEDS = 60;

  private static final String FEED_PATH = "feeds";
  private static final String ITEM_PATH = "items";
  private static final String STARED_PATH = "stared";
  private static final String ALL_FEEDS_PATH = "allfeeds";

  public static final String AUTHORITY = "com.cybevex.NewsJet.contentprovider";

  public static final Uri CONTENT_URI_FOLDERS = Uri.parse("content://" + AUTHORITY + "/" + FEED_PATH);
  public static final Uri CONTENT_URI_ITEMS = Uri.parse("content://" + AUTHORITY + "/" + ITEM_PATH);
  public static final Uri CONTENT_URI_STARED = Uri.parse("content://" + AUTHORITY + "/" + STARED_PATH);
  public static final Uri CONTENT_URI_ALLFEEDS = Uri.parse("content://" + AUTHORITY + "/" + ALL_FEEDS_PATH);
  
  private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    sURIMatcher.addURI(AUTHORITY, FEED_PATH, FOLDERS);
    sURIMatcher.addURI(AUTHORITY, FEED_PATH + "/#", FOLDER_ID);
    sURIMatcher.addURI(AUTHORITY, ITEM_PATH, ITEMS);
    sURIMatcher.addURI(AUTHORITY, ITEM_PATH + "/#", ITEM_ID);
    sURIMatcher.addURI(AUTHORITY, STARED_PATH, STARED);
    sURIMatcher.addURI(AUTHORITY, ALL_FEEDS_PATH, ALL_FEEDS);
  }

  @Override
  public boolean onCreate() {
    // Creates the shared handler on first use, so the provider and the app reuse one instance.
    if (DatabaseHelper.isNull()) {
    	DatabaseHelper.setDbHandler(getContext());
    	db_handler = DatabaseHelper.getDbHandler();
    }
    else db_handler = DatabaseHelper.getDbHandler();
    db = db_handler.getWritableDatabase();
    return false;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
	  // Unread filtering stays on unless the URI carries exactly onlyunread=false; any other value
	  // keeps it on.
	  Boolean only_unread = true;
	  String sid = uri.getQueryParameter("sid");
	  String unread_s = uri.getQueryParameter("onlyunread");
	  if ((unread_s != null) && (unread_s.equals("false"))) only_unread = false;
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    SQLiteQueryBuilder query_folders_builder = new SQLiteQueryBuilder();
    SQLiteQueryBuilder query_feeds_builder = new SQLiteQueryBuilder();
    SQLiteQueryBuilder query_items_builder = new SQLiteQueryBuilder();
    
    String query_sql = "";
    

    int uriType = sURIMatcher.match(uri);
    switch (uriType) {
    case FOLDERS:
    	// projection must not be null here, since Arrays.asList below copies it. Only feeds with
    	// infolder=0 join the union.
    	query_folders_builder.setTables("folders");
    	query_feeds_builder.setTables("feeds");
    	query_feeds_builder.appendWhere("infolder=0");
    	// feeds carry their htmlurl, folders get a NULL column so both sides of the union match
    	ArrayList<String> p_list=new ArrayList<String>(Arrays.asList(projection));
    	p_list.add("htmlurl");
    	String[] projection_feeds = p_list.toArray(new String[p_list.size()]);
    	ArrayList<String> p_list2=new ArrayList<String>(Arrays.asList(projection));
    	p_list2.add("Null as htmlurl");
    	String[] projection_tables = p_list2.toArray(new String[p_list2.size()]);

    	String[] sub_queries = new String[2];
    	// Both halves take the same selection; sortOrder applies to the union as a whole, which is
    	// the only place SQLite takes an ORDER BY.
    	sub_queries[0] = query_folders_builder.buildQuery(projection_tables, selection, null, null, null, null, null);
    	sub_queries[1] = query_feeds_builder.buildQuery(projection_feeds, selection, null, null, null, null, null);
    	query_sql = queryBuilder.buildUnionQuery(sub_queries, sortOrder, null);
    	// Each half holds its own copy of selection, so the arguments are repeated; for example
    	// ["%a%"] becomes ["%a%", "%a%"]. A null array stays null.
    	selectionArgs = ArrayUtils.addAll(selectionArgs, selectionArgs);
    	break;
    case FOLDER_ID:
    	query_folders_builder.setTables("folders");
    	query_feeds_builder.setTables("feeds");
    	query_feeds_builder.appendWhere("infolder=0");
    	// This case runs hand-written SQL that joins feeds2folders to feeds for the folder id in
    	// the path, which the matcher limits to digits. The selection is appended with its
    	// arguments bound once, and sortOrder is not applied.
    	query_sql = "SELECT feeds2folders.feedid AS _id, feeds.title, feeds.type, feeds.unread_count, feeds.htmlurl FROM feeds2folders, feeds WHERE folderid="+uri.getLastPathSegment()+" AND feeds2folders.feedid=feeds._id";
    	if (!TextUtils.isEmpty(selection)) query_sql +=" AND " + selection;
    	break;
    
    case ITEMS:
    	queryBuilder.setTables("items");
    	// With the filter off and no sid, every item matching selection is returned.
    	if (only_unread) queryBuilder.appendWhere("unread=1");
	      // also include items read during the given session
	      if ((sid!=null)&&(sid.length() > 0)) {
	    	  query_items_builder.setTables("items");
	    	  // sqlEscapeString quotes the sid as a string literal before it is placed in the
	    	  // WHERE text.
	    	  query_items_builder.appendWhere("unread=0 AND unread_sid="+DatabaseUtils.sqlEscapeString(sid));
	    	  String[] item_queries = new String[2];
	    	  item_queries[0] = queryBuilder.buildQuery(projection, selection, null, null, null, null, null);
	    	  item_queries[1] = query_items_builder.buildQuery(projection, selection, null, null, null, null, null);
	    	  // buildUnionQuery joins the halves with UNION, so a row that both halves return, as
	    	  // when onlyunread=false, appears once.
	    	  query_sql = queryBuilder.buildUnionQuery(item_queries, sortOrder, null);
	    	  // the selection stands in both halves, so its arguments are bound twice
	    	  selectionArgs = ArrayUtils.addAll(selectionArgs, selectionArgs);
	    	}
	      else query_sql = queryBuilder.buildQuery(projection, selection, null, null, null, sortOrder, null);
      break;
    case ITEM_ID:
    	queryBuilder.setTables("items");
    	// Here the number in the path is a feed_app_id, so the URI lists one feed's items, and
    	// unread=1 holds whatever onlyunread says.
    	queryBuilder.appendWhere("feed_app_id=" + uri.getLastPathSegment());
    	// appendWhere concatenates text as given, which is why this piece starts with a space and
    	// AND.
    	queryBuilder.appendWhere(" AND unread=1");
	      if ((sid!=null)&&(sid.length() > 0)) {
	    	  query_items_builder.setTables("items");
	    	  query_items_builder.appendWhere("unread=0 AND unread_sid="+DatabaseUtils.sqlEscapeString(sid));
	    	  String[] item_queries = new String[2];
	    	  item_queries[0] = queryBuilder.buildQuery(projection, selection, null, null, null, null, null);
	    	  item_queries[1] = query_items_builder.buildQuery(projection, selection, null, null, null, null, null);
	    	  query_sql = queryBuilder.buildUnionQuery(item_queries, sortOrder, null);
	    	  // the selection stands in both halves, so its arguments are bound twice
	    	  selectionArgs = ArrayUtils.addAll(selectionArgs, selectionArgs);
	    	}
	      else query_sql = queryBuilder.buildQuery(projection, selection, null, null, null, sortOrder, null);
      break;
    case ALL_FEEDS:
    	queryBuilder.setTables("feeds");
    	query_sql = queryBuilder.buildQuery(projection, selection, null, null, null, sortOrder, null);
      break;
    case STARED: 
    	queryBuilder.setTables("items");
    	queryBuilder.appendWhere("stared=1");
    	query_sql = queryBuilder.buildQuery(projection, selection, null, null, null, sortOrder, null);
    	break;
    default:
      throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    // This local connection shadows the field. rawQuery runs the built text with the possibly
    // doubled selectionArgs.
    SQLiteDatabase db = db_handler.getWritableDatabase();
    Cursor cursor = db.rawQuery(query_sql,
        selectionArgs);
    // make sure that potential listeners are getting notified
    cursor.setNotificationUri(getContext().getContentResolver(), uri);

    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    // No MIME type is reported for any URI.
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
      // Nothing is written, and callers get null.
      return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
      // Nothing is deleted, and the count is zero.
      return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {

    // Only ITEMS and ITEM_ID accept writes; any other URI throws before the database is touched.
    int uriType = sURIMatcher.match(uri);
    int rowsUpdated = 0;
    switch (uriType) {
    case ITEMS:
    	rowsUpdated =
        db.update("items",
            values, 
            selection,
            selectionArgs);
      break;
    case ITEM_ID:
      // Unlike query, the path number here is matched against the item's _ID, and a non-empty
      // selection is added in parentheses. For example, items/12 with selection stared=1 gives
      // "_ID = 12 AND (stared=1)".
      rowsUpdated = db.update("items",
          values,
          "_ID = " + uri.getPathSegments().get(1) +
              (!TextUtils.isEmpty(selection) ? " AND ("
                  + selection + ')' : ""), 
                  selectionArgs);

      break;
    default:
      throw new IllegalArgumentException("Unknown URI " + uri);
    }
    // values must carry feed_app_id as an Integer. A missing key fails when unboxed below, and
    // another numeric type fails the cast, after the rows are already written.
    Integer feed_id = (Integer)values.get("feed_app_id");
    Uri uri_new = Uri.parse(CONTENT_URI_ITEMS + "/" + feed_id);
    // The handler's updateFeedCount runs for this feed before observers are notified, so listeners
    // that reload on the change see its result.
    db_handler.updateFeedCount((long)feed_id);
    // Both the folders list and this feed's item list are signalled to reload.
    getContext().getContentResolver().notifyChange(CONTENT_URI_FOLDERS, null);
    getContext().getContentResolver().notifyChange(uri_new, null);
    return rowsUpdated;
  }  
}

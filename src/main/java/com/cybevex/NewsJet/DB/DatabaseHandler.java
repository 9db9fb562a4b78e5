/*
 * Keeps a feed reader's folders, feeds, articles, feed-to-folder links and pending status changes
 * in one local SQLite database, whose schema comes from SQL scripts in the app assets. On first
 * open every script under database/create runs in sorted order. Upgrades from version 3 or 4
 * replay scripts under database/update; any other upgrade drops all five tables, resets the
 * lastSync preference and rebuilds them. Every public method opens the helper's database on demand
 * and runs its own queries. Unread counts in the feeds and folders tables are recomputed only by
 * updateFeedCount and zeroed by makeAllAsRead, so inserts and single-item changes leave them as
 * they were. Service article ids go through API.ShortID2Long before they are matched against the
 * itemid column.
 */
package com.cybevex.NewsJet.DB;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.cybevex.NewsJet.api.ReaderAPI.API;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

/**
 * SQLiteOpenHelper calls onCreate when the file has no schema yet and onUpgrade when the stored
 * version is below DATABASE_VERSION. All methods below share the single connection this helper
 * hands out through getReadableDatabase and getWritableDatabase.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	/**
	 * Log tag shared by the script runner and the upgrade path.
	 */
	String TAG = "NewsJet-DatabaseHandler";

	/**
	 * Read only in onUpgrade, to reach the default SharedPreferences when the database is rebuilt.
	 */
	Context mContext;
	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 5;
	// Database Name
	private static final String DATABASE_NAME = "readthefeed";
	// folders table name
	public static final String TABLE_FOLDERS = "folders";
	/**
	 * Asset folders are addressed relative to the assets root. File.separator is '/' on Android,
	 * the same separator that runAllSQLScripts and onUpgrade use when they append file names.
	 */
	private static final String DATABASE_PATH = "database";
	/**
	 * Folder whose scripts build the schema from scratch in onCreate.
	 */
	private static final String CREATE_PATH = DATABASE_PATH + File.separator + "create";
	/**
	 * Folder holding the numbered scripts that onUpgrade replays, such as 3.sql and 4.sql.
	 */
	private static final String UPDATE_PATH = DATABASE_PATH + File.separator + "update";
	// Feeds table name
	public static final String TABLE_FEEDS = "feeds";
	// items table name
	public static final String TABLE_ITEMS = "items";
	/**
	 * Link table between feeds and folders. A feed gets one row per folder it belongs to, so it
	 * can have several rows or none.
	 */
	public static final String TABLE_F2C = "feeds2folders";
	// status sync table name
	public static final String TABLE_STATUSSYNC = "statussync";
	// Folder Table Columns names
	public static final String KEY_FOLDERS_ID = "_id";
	/**
	 * Folder id as known to the sync service. getFolderIDbyServiceID and isFolderExistByServiceID
	 * match on it, while getFolderID and isFolderExist match on the title instead.
	 */
	public static final String KEY_FOLDERS_SERVICE_ID = "service_id";
	public static final String KEY_FOLDERS_TITLE = "title";
	/**
	 * Written and read back as a string.
	 */
	public static final String KEY_FOLDERS_SORTID = "sortid";
	/**
	 * Cached count, rewritten by updateFeedCount as the sum of the linked feeds' counts and zeroed
	 * by makeAllAsRead.
	 */
	public static final String KEY_FOLDERS_UNREADCOUNT = "unread_count";
	/**
	 * Stored and read as a string.
	 */
	public static final String KEY_FOLDERS_LASTSYNC = "lastsync";
	// Feeds Table Columns names
	public static final String KEY_FEEDS_ID = "_id";
	public static final String KEY_FEEDS_TITLE = "title";
	public static final String KEY_FEEDS_FEEDURL = "feedurl";
	public static final String KEY_FEEDS_HTMLURL = "htmlurl";
	public static final String KEY_FEEDS_SORTID = "sortid";
	/**
	 * Boolean flag, read back through convertIntToBoolean. The TT-RSS insert paths create a link
	 * row only when it is true.
	 */
	public static final String KEY_FEEDS_INFOLDER = "infolder";
	public static final String KEY_FEEDS_UNREADCOUNT = "unread_count";
	/**
	 * Kept as text and round-tripped as a string.
	 */
	public static final String KEY_FEEDS_NEWESTTIMESTAMP = "newestItemTimestampUsec";
	/**
	 * Text column. In the TT-RSS insert paths it holds the folder's service id, which
	 * getFolderIDbyServiceID resolves to a local folder row.
	 */
	public static final String KEY_FEEDS_FOLDERS = "folders";
	/**
	 * getAllPrefetchFeeds selects rows where this is 1. setAsPrefetched toggles it.
	 */
	public static final String KEY_FEEDS_PREFETCH = "prefetch";
	// Items Table Columns names
	public static final String KEY_ITM_ID = "_id";
	/**
	 * Local _id of the owning feed row. The per-feed deletes, unread counts, mark-as-read updates
	 * and prefetch queries all filter on this column, not on feedid.
	 */
	public static final String KEY_ITM_FEED_APP_ID = "feed_app_id";
	/**
	 * The feed's id from the service, kept as a string.
	 */
	public static final String KEY_ITM_FEEDID = "feedid";
	public static final String KEY_ITM_FEEDTITLE = "feedtitle";
	public static final String KEY_ITM_IMAGEURL = "imageurl";
	public static final String KEY_ITM_NUMERICID = "numericId";
	/**
	 * Long-form service item id. The star, unstar, make-read-except and downloaded checks compare
	 * it with ids converted by API.ShortID2Long.
	 */
	public static final String KEY_ITM_ITEMID = "itemid";
	public static final String KEY_ITM_CTYPE = "contentType";
	public static final String KEY_ITM_WEBSITE = "website";
	public static final String KEY_ITM_AUTHOR = "author";
	public static final String KEY_ITM_TITLE = "title";
	public static final String KEY_ITM_TDIR = "contentTextDirection";
	public static final String KEY_ITM_CONTENT = "content";
	public static final String KEY_ITM_URL = "url";
	public static final String KEY_ITM_SUMMARY = "summary";
	public static final String KEY_ITM_UPDATEDON = "updatedOn";
	public static final String KEY_ITM_PUBLISHEDON = "publishedOn";
	public static final String KEY_ITM_CRAWLEDAT = "crawledAt";
	/**
	 * Sort key for getNewestTimeStampForFeed, which returns its highest value for a feed.
	 */
	public static final String KEY_ITM_TIMESTAMPUSEC = "timestampUsec";
	public static final String KEY_ITM_STARED = "stared";
	public static final String KEY_ITM_UNREAD = "unread";
	/**
	 * Set to the timestamp passed into the mark-as-read methods. deleteAllReadItemsOlder deletes
	 * read, unstarred rows whose value is below its cutoff.
	 */
	public static final String KEY_ITM_UNREAD_SID = "unread_sid";
	/**
	 * Fetched page content stored by setPrefetchedContent. It is not in getAllItemsColumns, so
	 * none of the item readers load it.
	 */
	public static final String KEY_ITM_PREFETCHED_CONTENT="prefetchedContent";
	/**
	 * Set by setPrefetchedContent. getAllUnreadItemIDSwithURLForFeedID selects only rows where it
	 * is 0.
	 */
	public static final String KEY_ITM_PREFETCHED="prefetched";
	// feeds to folders cross-reference table columns
	public static final String KEY_F2C_ID = "_id";
	/**
	 * Holds a feed's local _id.
	 */
	public static final String KEY_F2C_FEEDID = "feedid";
	/**
	 * Holds a folder's local _id. The TT-RSS paths insert NULL here when no folder matches the
	 * service id.
	 */
	public static final String KEY_F2C_FOLDERID = "folderid";

	// StatusSync table
	public static final String KEY_STA_ID = "_id";
	/**
	 * Item id recorded for a pending status change. getAllSyncIDSForType and
	 * deleteAllStatusSyncForITEMID read and match this column.
	 */
	public static final String KEY_STA_ITEMID = "itemid";
	/**
	 * Free-form type string that groups the pending entries.
	 */
	public static final String KEY_STA_TYPE = "type";

	/**
	 * Passes no CursorFactory, so default cursors are used. The database file itself is opened
	 * lazily, on the first getReadableDatabase or getWritableDatabase call.
	 */
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Kept for reading the schema scripts. It must be set here because onCreate and onUpgrade
		// can run on the first database open.
		this.assetManager = context.getAssets();
		mContext = context;
	}

	/**
	 * Assigned once in the constructor and used only by readFile and runAllSQLScripts.
	 */
	private final AssetManager assetManager;

	/**
	 * Read script file into memory.
	 */
	private String readFile(String scriptFile) throws IOException {
		// Every line is trimmed and appended with one trailing space, so the whole script becomes
		// a single line. A '--' line comment in a script would therefore run on to the end of its
		// statement.
		StringBuilder sb = new StringBuilder();
		InputStream is = assetManager.open(scriptFile);

		// The Scanner reads the asset stream with the platform default charset.
		Scanner scanner = new Scanner(is);
		try {
			while (scanner.hasNextLine()){
				String line = scanner.nextLine();
				line = line.trim();
				sb.append(line).append(" ");
			}
		}finally {
			scanner.close();
			is.close();
		}

		// Drops the space added after the last line.
		return sb.toString().trim();
	}

	/**
	 * Allow sub-classes to sort the scripts. Only called for onCreate.
	 */
	protected String[] sortScripts(String[] scripts) {
		// Arrays.sort orders names as strings, so "10.sql" runs before "2.sql". Script names need
		// fixed-width numbering if their order matters.
		Arrays.sort(scripts);
		return scripts;
	}

	/**
	 * Runs every SQL script in the given assets folder, in sorted order.
	 */
	private void runAllSQLScripts(SQLiteDatabase db, String path) throws IOException {
		// AssetManager.list returns the bare file names inside the folder. An empty folder gives
		// an empty array, and nothing runs.
		String[] scripts = sortScripts(assetManager.list(path));
		for (String scriptFile : scripts) {
			// Rebuilds the asset-relative path that readFile opens.
			String script = path + "/" + scriptFile;
			Log.i(TAG, "Run script: " + script);
			runSqlFile(db, script);
		}
	}

	/**
	 * run script  from assets
	 */

	private void runSqlFile(SQLiteDatabase db, String script) throws IOException {
		// Statements are split on every ';', including one inside a string literal or a trigger
		// body. Scripts must avoid both.
		String[] content = readFile(script).split(";");
		for (String s : content) {
			String sql = s.trim();
			// Skips empty or one-character fragments, such as the blank piece after the final ';'.
			if (sql.length() > 1) {
				try {
					db.execSQL(sql);
				} catch (SQLiteException exception) {
					// Logs the failing statement, then rethrows. Any statements already run stay
					// applied, and the caller decides what happens next.
					Log.e(TAG, "Failed to run script: " + sql, exception);
					// onCreate turns this into a RuntimeException. The upgrade branches catch it
					// and rebuild the whole database.
					throw exception;
				}
			}
		}
	}

	/**
	 * The helper calls this inside its own transaction. If any create script fails, the wrapped
	 * exception aborts the open and the version number is not recorded.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			Log.i(TAG, "Runing db create scripts...");
			runAllSQLScripts(db, CREATE_PATH);
		} catch (Exception exception) {
			// onCreate cannot declare IOException, so asset and SQL errors are wrapped in an
			// unchecked exception and propagate out of getReadableDatabase or getWritableDatabase.
			throw new RuntimeException("DB Error: ", exception);
		}
	}

	/**
	 * Only acts when the version grows. The supported upgrade paths are 3→5, which runs 3.sql then
	 * 4.sql, and 4→5, which runs only 4.sql. Any other pair, or an update script that fails, wipes
	 * and recreates the database.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Equal or lower versions do nothing here.
		if (newVersion > oldVersion) {
			String script3 = UPDATE_PATH + "/3.sql";
			String script4 = UPDATE_PATH + "/4.sql";
			// From 3, script 3.sql must run before 4.sql, because each script starts from the
			// schema the previous one leaves.
			if (oldVersion == 3 && newVersion==5) {
				try {
					Log.d(TAG,"Performing db update");
					runSqlFile(db, script3);
					runSqlFile(db, script4);
				} catch (Exception e) {
					// The error is reported, then the half-updated schema is dropped and rebuilt as
					// for an unknown version, before the helper records version 5.
					Crashlytics.logException(e);
					e.printStackTrace();
					Log.d(TAG, "UPDATE ERROR. DROPing ALL.");
					// Calling again with oldVersion 0 matches neither migration branch, so the
					// drop-and-recreate branch below runs.
					onUpgrade(db, 0, newVersion);
				}
			}else if (oldVersion == 4 && newVersion==5) {
				// Same handling as the 3→5 branch: on an error everything is dropped and rebuilt.
				try {
					Log.d(TAG,"Performing db update");
					runSqlFile(db, script4);
				} catch (Exception e) {
					Crashlytics.logException(e);
					e.printStackTrace();
					Log.d(TAG, "UPDATE ERROR. DROPing ALL.");
					// Same fallback as above: oldVersion 0 forces the full rebuild.
					onUpgrade(db, 0, newVersion);
				}
			} else {
				// Reached for any upgrade pair without a script path, for example 2 to 5, and by
				// the recursive fallback calls.
				Log.v(TAG,"Database version higher than old. Perform upgrade");
				// Stored feeds, folders, items and pending sync entries are all lost here.
				dropAllTables(db);
				// reset last sync time
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				SharedPreferences.Editor editor = prefs.edit();
				// With the tables emptied, the stored last sync time is reset to "0". commit()
				// writes synchronously before the schema is rebuilt.
				editor.putString("lastSync", "0");
				editor.commit();
				// Recreates the schema from the create scripts. A failure here escapes as a
				// RuntimeException and aborts the upgrade.
				onCreate(db);
			}
		}
	}

	/**
	 * IF EXISTS lets this run on a schema that was only partly built or partly migrated.
	 */
	private void dropAllTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FOLDERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_F2C);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FEEDS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEMS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATUSSYNC);
	}

	// Getting All Folders columns names
	public String[] getAllFolderColumns() {
		// Projection order for folder queries. getFolder and the exists checks read columns by
		// name, so the order only matters to new callers that read by index.
		return new String[] { KEY_FOLDERS_ID, KEY_FOLDERS_SERVICE_ID, KEY_FOLDERS_TITLE,
				KEY_FOLDERS_SORTID, KEY_FOLDERS_UNREADCOUNT,KEY_FOLDERS_LASTSYNC };
	}

	// Adding new Folder
	public long addFolder(Folder folder) {
		// Returns the new row id, or -1 if the insert fails. The Folder's own id is not written,
		// so _id is assigned by the database.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_FOLDERS_SERVICE_ID, folder.getService_id());
		values.put(KEY_FOLDERS_TITLE, folder.getTitle());
		values.put(KEY_FOLDERS_SORTID, folder.getSortid());
		values.put(KEY_FOLDERS_UNREADCOUNT, folder.getUnreadcount());
		values.put(KEY_FOLDERS_LASTSYNC, folder.getLastsync());
		// insert row
		return db.insert(TABLE_FOLDERS, null, values);
	}

	// Adding multiple Folders
	public void addFolders(List<Folder> folders) {
		// All inserts share one transaction and commit together at setTransactionSuccessful. A
		// single failed insert returns -1 without stopping the loop.
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		for (Folder folder : folders) {
			ContentValues values = new ContentValues();

			values.put(KEY_FOLDERS_SERVICE_ID, folder.getService_id());
			values.put(KEY_FOLDERS_TITLE, folder.getTitle());
			values.put(KEY_FOLDERS_SORTID, folder.getSortid());
			values.put(KEY_FOLDERS_UNREADCOUNT, folder.getUnreadcount());
			values.put(KEY_FOLDERS_LASTSYNC, folder.getLastsync());

			// insert row
			db.insert(TABLE_FOLDERS, null, values);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	// Getting single Folder
	public Folder getFolder(Long id) {
		// The id must exist. Unlike getFeed, this method never returns null for a missing row.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db
				.query(TABLE_FOLDERS, getAllFolderColumns(), KEY_FOLDERS_ID + "=?",
						new String[] { String.valueOf(id) }, null, null, null, null);
		if (cursor != null)
			cursor.moveToFirst();

		// Constructor arguments in order: id, service id, title, sortid, unread count, lastsync.
		Folder folder = new Folder(cursor.getInt(cursor.getColumnIndex(KEY_FOLDERS_ID)),
				cursor.getInt(cursor.getColumnIndex(KEY_FOLDERS_SERVICE_ID)), cursor.getString(cursor
						.getColumnIndex(KEY_FOLDERS_TITLE)), cursor.getString(cursor
						.getColumnIndex(KEY_FOLDERS_SORTID)), cursor.getInt(cursor
						.getColumnIndex(KEY_FOLDERS_UNREADCOUNT)), cursor.getString(cursor
						.getColumnIndex(KEY_FOLDERS_LASTSYNC)));
		// return folder
		cursor.close();
		return folder;
	}

	// Get Folder ID
	public Long getFolderID(Folder folder) {
		// Matches by title and takes the first row if several folders share a title. Returns null
		// when none match.
		Long row_id = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// String.valueOf turns a null title into the text "null", which is then searched for
		// literally.
		Cursor cursor = db.query(TABLE_FOLDERS, new String[] { KEY_FOLDERS_ID }, KEY_FOLDERS_TITLE
				+ "=?", new String[] { String.valueOf(folder.getTitle()) }, null, null, null, null);
		if (cursor != null){
			if(cursor.moveToFirst()){
				row_id = cursor.getLong(cursor.getColumnIndex(DatabaseHandler.KEY_FOLDERS_ID));
			}
			cursor.close();
		}
		return row_id;
	}

	// Get Folder ID by Service ID
	public Long getFolderIDbyServiceID(String service_id) {
		// Same lookup as getFolderID but keyed on the service id. The TT-RSS feed inserts use it
		// to link feeds to folders.
		Long row_id = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_FOLDERS, new String[] { KEY_FOLDERS_ID }, KEY_FOLDERS_SERVICE_ID
				+ "=?", new String[] { service_id }, null, null, null, null);
		if (cursor != null){
			if (cursor.moveToFirst()) {
				row_id = cursor.getLong(cursor.getColumnIndex(DatabaseHandler.KEY_FOLDERS_ID));
			}
		}
		cursor.close();
		return row_id;
	}

	// Getting All Folders
	public List<Folder> getAllFolders() {
		// Returns an empty list when the table is empty. Columns are read by name, so the column
		// order of SELECT * does not matter.
		List<Folder> folderList = new ArrayList<Folder>();
		// Select All Query
		String selectQuery = "SELECT * FROM " + TABLE_FOLDERS;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Folder folder = new Folder();
				folder.setId(cursor.getInt(cursor.getColumnIndex(KEY_FOLDERS_ID)));
				folder.setService_id(cursor.getInt(cursor.getColumnIndex(KEY_FOLDERS_SERVICE_ID)));
				folder.setTitle(cursor.getString(cursor.getColumnIndex(KEY_FOLDERS_TITLE)));
				folder.setSortid(cursor.getString(cursor.getColumnIndex(KEY_FOLDERS_SORTID)));
				folder.setUnreadcount(cursor.getInt(cursor.getColumnIndex(KEY_FOLDERS_UNREADCOUNT)));
				folder.setLastsync(cursor.getString(cursor.getColumnIndex(KEY_FOLDERS_LASTSYNC)));
				// Adding folder to list
				folderList.add(folder);
			} while (cursor.moveToNext());
		}
		cursor.close();
		// return folder list
		return folderList;
	}

	// Updating single Folder
	public int updateFolder(Folder folder) {
		// Overwrites all five data columns of the row with the folder's id. Returns the number of
		// rows changed, which is 0 if the id is absent.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_FOLDERS_SERVICE_ID, folder.getService_id());
		values.put(KEY_FOLDERS_TITLE, folder.getTitle());
		values.put(KEY_FOLDERS_SORTID, folder.getSortid());
		values.put(KEY_FOLDERS_UNREADCOUNT, folder.getUnreadcount());
		values.put(KEY_FOLDERS_LASTSYNC, folder.getLastsync());

		// updating row
		return db.update(TABLE_FOLDERS, values, KEY_FOLDERS_ID + " = ?",
				new String[] { String.valueOf(folder.getId()) });
	}
	
	// Delete single Folder
	public void deleteFolder(Folder folder) {
		// Removes only the folder row. Its feeds2folders links stay, unlike with deleteFolderById.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_FOLDERS, KEY_FOLDERS_ID + " = ?",
				new String[] { String.valueOf(folder.getId()) });
	}
	
	// Check if Folder Exists
	public Boolean isFolderExist(Folder folder) {
		// Matches by title. Returns false for an empty result.
		Boolean isexist = false;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(TABLE_FOLDERS, getAllFolderColumns(), KEY_FOLDERS_TITLE + "=?",
				new String[] { folder.getTitle() }, null, null, null, null);
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
			cursor.close();
			isexist=true;
		} else {
			cursor.close();
			isexist=false;
		}
		return isexist;
	}

	// Check if Folder Exists by Service ID
	public Boolean isFolderExistByServiceID(Folder folder) {
		// Same check as isFolderExist, keyed on the service id.
		Boolean isexist = false;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(TABLE_FOLDERS, getAllFolderColumns(), KEY_FOLDERS_SERVICE_ID + "=?",
				new String[] { folder.getService_id().toString() }, null, null, null, null);
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
			cursor.close();
			isexist=true;
		} else {
			cursor.close();
			isexist=false;
		}
		return isexist;
	}

	// Delete single Folder by ID
	public void deleteFolderById(Long id) {
		// Deletes the folder and its link rows as two separate statements. The feeds themselves
		// stay.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_FOLDERS, KEY_FOLDERS_ID + " = ?", new String[] { String.valueOf(id) });
		// Delete Feeds2Folders entries for folder ID
		db.delete(TABLE_F2C, KEY_F2C_FOLDERID + " = ?", new String[] { String.valueOf(id) });
	}
	
	// Delete ALL Folders
	public void deleteAllFolders() {
		// Link rows are not touched; deleteAllF2C clears them.
		SQLiteDatabase db = this.getWritableDatabase();
		// Delete All Rows
		db.delete(TABLE_FOLDERS, null, null);
	}

	// Getting Folders Count
	public int getFoldersCount() {
		// Counts by loading every row and reading the cursor's size.
		String countQuery = "SELECT * FROM " + TABLE_FOLDERS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		// return count
		return count;
	}

	// Getting All Feeds columns
	public String[] getAllFeedsColumns() {
		// Column list used by isFeedExist.
		return new String[] { KEY_FEEDS_ID, KEY_FEEDS_TITLE,
				KEY_FEEDS_FEEDURL, KEY_FEEDS_HTMLURL,
				KEY_FEEDS_SORTID, KEY_FEEDS_INFOLDER,
				KEY_FEEDS_UNREADCOUNT,KEY_FEEDS_NEWESTTIMESTAMP,KEY_FEEDS_FOLDERS,KEY_FEEDS_PREFETCH };
	}

	// Adding new Feed
	public long addFeed(Feed feed) {
		// The Boolean fields go through ContentValues and are stored as 1 or 0, which
		// convertIntToBoolean reads back. Returns the row id, or -1 on failure.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_FEEDS_TITLE, feed.getTitle());
		values.put(KEY_FEEDS_FEEDURL, feed.getFeedurl());
		values.put(KEY_FEEDS_HTMLURL, feed.getHtmlurl());
		values.put(KEY_FEEDS_SORTID, feed.getSortid());
		values.put(KEY_FEEDS_INFOLDER, feed.getInfolder());
		values.put(KEY_FEEDS_UNREADCOUNT, feed.getUnread_count());
		values.put(KEY_FEEDS_NEWESTTIMESTAMP, feed.getNewestItemTimestampUsec());
		values.put(KEY_FEEDS_FOLDERS, feed.getFolders());
		values.put(KEY_FEEDS_PREFETCH, feed.getPrefetch());
		// insert row
		return db.insert(TABLE_FEEDS, null, values);
	}

	// Adding new Feed (and generates cross reference to folder) - TT-RSS Version
	public long addFeedTTRSS(Feed feed) {
		// Insert plus at most one link row. The target folder is found through the service id held
		// in the feed's folders field.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_FEEDS_TITLE, feed.getTitle());
		values.put(KEY_FEEDS_FEEDURL, feed.getFeedurl());
		values.put(KEY_FEEDS_HTMLURL, feed.getHtmlurl());
		values.put(KEY_FEEDS_SORTID, feed.getSortid());
		values.put(KEY_FEEDS_INFOLDER, feed.getInfolder());
		values.put(KEY_FEEDS_UNREADCOUNT, feed.getUnread_count());
		values.put(KEY_FEEDS_NEWESTTIMESTAMP, feed.getNewestItemTimestampUsec());
		values.put(KEY_FEEDS_FOLDERS, feed.getFolders());
		values.put(KEY_FEEDS_PREFETCH, feed.getPrefetch());
		// insert row
		Long result = db.insert(TABLE_FEEDS, null, values);
		//Create Feed 2 folder ( if infolder)
		if (result != -1 && feed.getInfolder()) {
			//Get folder id
			Long folder_id=getFolderIDbyServiceID(feed.getFolders());
			// feeds to folder
			ContentValues values_f2s = new ContentValues();
			values_f2s.put(KEY_F2C_FEEDID, result); // row ID
			// getFolderIDbyServiceID returns null when no folder has that service id, and the link
			// row then gets a NULL folderid.
			values_f2s.put(KEY_F2C_FOLDERID, folder_id); // folder ID
			db.insert(TABLE_F2C, null, values_f2s);
		}
		return result;
	}

	// Adding multiple Feeds (and generates cross reference to folder)
	public void addFeeds(List<FeedWithCategories> feeds) {
		// Each entry can name several folders. They are matched by title through getFolderID,
		// whose read uses this same connection, so it sees folders inserted earlier in the same
		// transaction.
		SQLiteDatabase db = this.getWritableDatabase();
		// start transaction
		db.beginTransaction();
		for (FeedWithCategories feed : feeds) {
			ContentValues values = new ContentValues();
			values.put(KEY_FEEDS_TITLE, feed.getFeed().getTitle());
			values.put(KEY_FEEDS_FEEDURL, feed.getFeed().getFeedurl());
			values.put(KEY_FEEDS_HTMLURL, feed.getFeed().getHtmlurl());
			values.put(KEY_FEEDS_SORTID, feed.getFeed().getSortid());
			values.put(KEY_FEEDS_INFOLDER, feed.getFeed().getInfolder());
			values.put(KEY_FEEDS_UNREADCOUNT, feed.getFeed().getUnread_count());
			values.put(KEY_FEEDS_NEWESTTIMESTAMP, feed.getFeed().getNewestItemTimestampUsec());
			values.put(KEY_FEEDS_FOLDERS, feed.getFeed().getFolders());
			values.put(KEY_FEEDS_PREFETCH, feed.getFeed().getPrefetch());
			// insert row
			Long result = db.insert(TABLE_FEEDS, null, values);
			// generate  feeds to folder refs
			if (result != -1) {
				// One link row per named folder. A folder with no matching title gets a NULL
				// folderid.
				for (Folder folder : feed.getFolders()) {
					Long folder_id = getFolderID(folder);

					// feeds to folder
					ContentValues values_f2s = new ContentValues();
					values_f2s.put(KEY_F2C_FEEDID, result); // row ID
					values_f2s.put(KEY_F2C_FOLDERID, folder_id); // folder ID
					db.insert(TABLE_F2C, null, values_f2s);

				}
			}
		}
		// Feeds and links from the whole list are committed together here.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	// Adding multiple Feeds (and generates cross reference to folder) - TT RSS Version, folder service id is known
	public void addFeedsTTRSS(List<Feed> feeds) {
		// Batch form of addFeedTTRSS, run in one transaction. Folders are resolved by service id
		// and at most one link is written per feed.
		SQLiteDatabase db = this.getWritableDatabase();
		// start transaction
		db.beginTransaction();
		for (Feed feed : feeds) {
			ContentValues values = new ContentValues();
			values.put(KEY_FEEDS_TITLE, feed.getTitle());
			values.put(KEY_FEEDS_FEEDURL, feed.getFeedurl());
			values.put(KEY_FEEDS_HTMLURL, feed.getHtmlurl());
			values.put(KEY_FEEDS_SORTID, feed.getSortid());
			values.put(KEY_FEEDS_INFOLDER, feed.getInfolder());
			values.put(KEY_FEEDS_UNREADCOUNT, feed.getUnread_count());
			values.put(KEY_FEEDS_NEWESTTIMESTAMP, feed.getNewestItemTimestampUsec());
			values.put(KEY_FEEDS_FOLDERS, feed.getFolders());
			values.put(KEY_FEEDS_PREFETCH, feed.getPrefetch());
			// insert row
			Long result = db.insert(TABLE_FEEDS, null, values);
			//Create Feed 2 folder ( if infolder)
			if (result != -1 && feed.getInfolder()) {
				//Get folder id
				Long folder_id=getFolderIDbyServiceID(feed.getFolders());
				// feeds to folder
				ContentValues values_f2s = new ContentValues();
				values_f2s.put(KEY_F2C_FEEDID, result); // row ID
				values_f2s.put(KEY_F2C_FOLDERID, folder_id); // folder ID
				db.insert(TABLE_F2C, null, values_f2s);
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	// Getting single Feed
	public Feed getFeed(Long id) {
		// Returns null when no row has this id.
		SQLiteDatabase db = this.getReadableDatabase();
		Feed feed = null;
		Cursor cursor = db.query(TABLE_FEEDS, new String[] { KEY_FEEDS_ID,
						KEY_FEEDS_TITLE, KEY_FEEDS_FEEDURL,
						KEY_FEEDS_HTMLURL, KEY_FEEDS_SORTID, KEY_FEEDS_INFOLDER,KEY_FEEDS_UNREADCOUNT,KEY_FEEDS_NEWESTTIMESTAMP,KEY_FEEDS_FOLDERS, KEY_FEEDS_PREFETCH},KEY_FEEDS_ID + "=?",
				new String[] { String.valueOf(id) }, null, null, null, null);
			// The cursor is closed inside this block, after the row has been copied into the Feed.
			if (cursor != null) {
				if (cursor.moveToFirst())
					feed = new Feed(cursor.getInt(cursor
							.getColumnIndex(KEY_FEEDS_ID)),
							cursor.getString(cursor
							.getColumnIndex(KEY_FEEDS_TITLE)), cursor
							.getString(cursor
									.getColumnIndex(KEY_FEEDS_FEEDURL)),
									cursor.getString(cursor
											.getColumnIndex(KEY_FEEDS_HTMLURL)), cursor
											.getString(cursor
													.getColumnIndex(KEY_FEEDS_SORTID)),
									convertIntToBoolean(cursor.getInt(cursor
											.getColumnIndex(KEY_FEEDS_INFOLDER))),cursor.getInt(cursor
											.getColumnIndex(KEY_FEEDS_UNREADCOUNT)),cursor.getString(cursor
											.getColumnIndex(KEY_FEEDS_NEWESTTIMESTAMP)),cursor.getString(cursor
									.getColumnIndex(KEY_FEEDS_FOLDERS)),
									convertIntToBoolean(cursor.getInt(cursor
											.getColumnIndex(KEY_FEEDS_PREFETCH))));
				cursor.close();
			}
		// return feed
		return feed;
	}

	// Getting single Feed by Feed URL
	public Feed getFeedbyFeedURL(String feedurl) {
		// Same shape as getFeed, matched on the feed URL. If URLs repeat, the first row wins.
		SQLiteDatabase db = this.getReadableDatabase();
		Feed feed = null;
		Cursor cursor = db.query(TABLE_FEEDS, new String[] { KEY_FEEDS_ID,
				KEY_FEEDS_TITLE, KEY_FEEDS_FEEDURL,
				KEY_FEEDS_HTMLURL, KEY_FEEDS_SORTID, KEY_FEEDS_INFOLDER,KEY_FEEDS_UNREADCOUNT,KEY_FEEDS_NEWESTTIMESTAMP,KEY_FEEDS_FOLDERS,KEY_FEEDS_PREFETCH},KEY_FEEDS_FEEDURL + "=?",
				new String[] { feedurl }, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst())
					feed = new Feed(cursor.getInt(cursor
									.getColumnIndex(KEY_FEEDS_ID)),
							cursor.getString(cursor
									.getColumnIndex(KEY_FEEDS_TITLE)), cursor
									.getString(cursor
											.getColumnIndex(KEY_FEEDS_FEEDURL)),
							cursor.getString(cursor
											.getColumnIndex(KEY_FEEDS_HTMLURL)), cursor
											.getString(cursor
													.getColumnIndex(KEY_FEEDS_SORTID)),
											convertIntToBoolean(cursor.getInt(cursor
															.getColumnIndex(KEY_FEEDS_INFOLDER))),cursor.getInt(cursor
													.getColumnIndex(KEY_FEEDS_UNREADCOUNT)),cursor.getString(cursor
													.getColumnIndex(KEY_FEEDS_NEWESTTIMESTAMP)),cursor.getString(cursor
											.getColumnIndex(KEY_FEEDS_FOLDERS)),
											convertIntToBoolean(cursor.getInt(cursor
															.getColumnIndex(KEY_FEEDS_PREFETCH))));
				cursor.close();
			}

		// return feed
		return feed;
	}

	// Getting All Feeds
	public List<Feed> getAllFeeds() {
		// Every column, including the two flags decoded from 1/0, is copied into setters. Returns
		// an empty list for an empty table.
		List<Feed> feedsList = new ArrayList<Feed>();
		// Select All Query
		String selectQuery = "SELECT * FROM " + TABLE_FEEDS;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Feed feed = new Feed();
				feed.setId(cursor.getInt(cursor.getColumnIndex(KEY_FEEDS_ID)));
				feed.setTitle(cursor.getString(cursor
						.getColumnIndex(KEY_FEEDS_TITLE)));
				feed.setFeedurl(cursor.getString(cursor
						.getColumnIndex(KEY_FEEDS_FEEDURL)));
				feed.setHtmlurl(cursor.getString(cursor
						.getColumnIndex(KEY_FEEDS_HTMLURL)));
				feed.setSortid(cursor.getString(cursor
						.getColumnIndex(KEY_FEEDS_SORTID)));
				feed.setInfolder(convertIntToBoolean(cursor.getInt(cursor
						.getColumnIndex(KEY_FEEDS_INFOLDER))));
				feed.setUnread_count(cursor.getInt(cursor.getColumnIndex(KEY_FEEDS_UNREADCOUNT)));
				feed.setNewestItemTimestampUsec(cursor.getString(cursor
						.getColumnIndex(KEY_FEEDS_NEWESTTIMESTAMP)));
				feed.setFolders(cursor.getString(cursor
						.getColumnIndex(KEY_FEEDS_FOLDERS)));
				feed.setPrefetch(convertIntToBoolean(cursor.getInt(cursor
						.getColumnIndex(KEY_FEEDS_PREFETCH))));
				// Adding feed to list
				feedsList.add(feed);
			} while (cursor.moveToNext());
		}
		cursor.close();
		// return feed list
		return feedsList;
	}

	// Getting All Prefetch Feeds
	public List<Feed> getAllPrefetchFeeds() {
		List<Feed> feedsList = new ArrayList<Feed>();
		// Select All Query
		String selectQuery = "SELECT * FROM " + TABLE_FEEDS+" WHERE "+KEY_FEEDS_PREFETCH+"=1";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Feed feed = new Feed();
				feed.setId(cursor.getInt(cursor.getColumnIndex(KEY_FEEDS_ID)));
				feed.setTitle(cursor.getString(cursor
						.getColumnIndex(KEY_FEEDS_TITLE)));
				feed.setFeedurl(cursor.getString(cursor
						.getColumnIndex(KEY_FEEDS_FEEDURL)));
				feed.setHtmlurl(cursor.getString(cursor
						.getColumnIndex(KEY_FEEDS_HTMLURL)));
				feed.setSortid(cursor.getString(cursor
						.getColumnIndex(KEY_FEEDS_SORTID)));
				feed.setInfolder(convertIntToBoolean(cursor.getInt(cursor
						.getColumnIndex(KEY_FEEDS_INFOLDER))));
				feed.setUnread_count(cursor.getInt(cursor.getColumnIndex(KEY_FEEDS_UNREADCOUNT)));
				feed.setNewestItemTimestampUsec(cursor.getString(cursor
						.getColumnIndex(KEY_FEEDS_NEWESTTIMESTAMP)));
				feed.setFolders(cursor.getString(cursor
						.getColumnIndex(KEY_FEEDS_FOLDERS)));
				feed.setPrefetch(convertIntToBoolean(cursor.getInt(cursor
						.getColumnIndex(KEY_FEEDS_PREFETCH))));
				// Adding feed to list
				feedsList.add(feed);
			} while (cursor.moveToNext());
		}
		cursor.close();
		// return feed list
		return feedsList;
	}

	// Getting All Feeds (except those in listed). compares by  Feed URL!!!!!
	public List<Feed> getAllFeedsExcept(ArrayList<FeedWithCategories> ex_feeds) {
		// Excludes feeds whose URLs appear in the list. Each URL is escaped and quoted, so two
		// URLs a and b build ",'a','b'". substring(1) then drops the leading comma. The list must
		// not be empty.
		ArrayList<String>ids=new ArrayList<String>();
		for (FeedWithCategories ex_feed : ex_feeds) {
			ids.add(ex_feed.getFeed().getFeedurl());
		}
		StringBuilder sb = new StringBuilder();
		for (String s : ids) {
			sb.append(",");
			// sqlEscapeString wraps the value in single quotes and doubles any embedded quote, so
			// the URLs can be concatenated into the statement.
			sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(s)));
		}

		List<Feed> feedsList = new ArrayList<Feed>();
		// Select All Query
		String selectQuery = "SELECT * FROM " + TABLE_FEEDS+" WHERE "+KEY_FEEDS_FEEDURL+" NOT IN("+sb.toString().substring(1)+")";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Feed feed = new Feed();
				feed.setId(cursor.getInt(cursor.getColumnIndex(KEY_FEEDS_ID)));
				feed.setTitle(cursor.getString(cursor
						.getColumnIndex(KEY_FEEDS_TITLE)));
				feed.setFeedurl(cursor.getString(cursor
						.getColumnIndex(KEY_FEEDS_FEEDURL)));
				feed.setHtmlurl(cursor.getString(cursor
						.getColumnIndex(KEY_FEEDS_HTMLURL)));
				feed.setSortid(cursor.getString(cursor
						.getColumnIndex(KEY_FEEDS_SORTID)));
				feed.setInfolder(convertIntToBoolean(cursor.getInt(cursor
						.getColumnIndex(KEY_FEEDS_INFOLDER))));
				feed.setUnread_count(cursor.getInt(cursor.getColumnIndex(KEY_FEEDS_UNREADCOUNT)));
				feed.setNewestItemTimestampUsec(cursor.getString(cursor
						.getColumnIndex(KEY_FEEDS_NEWESTTIMESTAMP)));
				feed.setFolders(cursor.getString(cursor
						.getColumnIndex(KEY_FEEDS_FOLDERS)));
				feed.setPrefetch(convertIntToBoolean(cursor.getInt(cursor
						.getColumnIndex(KEY_FEEDS_PREFETCH))));
				// Adding feed to list
				feedsList.add(feed);
			} while (cursor.moveToNext());
		}
		cursor.close();
		// return feed list
		return feedsList;
	}

	// Getting All Feeds (except those in listed). compares by  Feed URL!!!! - TT RSS Version
	public List<Feed> getAllFeedsExceptTTRSS(ArrayList<Feed> ex_feeds) {
		// Same exclusion as getAllFeedsExcept, with plain Feed objects.
		ArrayList<String>ids=new ArrayList<String>();
		for (Feed ex_feed : ex_feeds) {
			ids.add(ex_feed.getFeedurl());
		}
		StringBuilder sb = new StringBuilder();
		for (String s : ids) {
			sb.append(",");
			sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(s)));
		}

		List<Feed> feedsList = new ArrayList<Feed>();
		// Select All Query
		String selectQuery = "SELECT * FROM " + TABLE_FEEDS+" WHERE "+KEY_FEEDS_FEEDURL+" NOT IN("+sb.toString().substring(1)+")";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Feed feed = new Feed();
				feed.setId(cursor.getInt(cursor.getColumnIndex(KEY_FEEDS_ID)));
				feed.setTitle(cursor.getString(cursor
						.getColumnIndex(KEY_FEEDS_TITLE)));
				feed.setFeedurl(cursor.getString(cursor
						.getColumnIndex(KEY_FEEDS_FEEDURL)));
				feed.setHtmlurl(cursor.getString(cursor
						.getColumnIndex(KEY_FEEDS_HTMLURL)));
				feed.setSortid(cursor.getString(cursor
						.getColumnIndex(KEY_FEEDS_SORTID)));
				feed.setInfolder(convertIntToBoolean(cursor.getInt(cursor
						.getColumnIndex(KEY_FEEDS_INFOLDER))));
				feed.setUnread_count(cursor.getInt(cursor.getColumnIndex(KEY_FEEDS_UNREADCOUNT)));
				feed.setNewestItemTimestampUsec(cursor.getString(cursor
						.getColumnIndex(KEY_FEEDS_NEWESTTIMESTAMP)));
				feed.setFolders(cursor.getString(cursor
						.getColumnIndex(KEY_FEEDS_FOLDERS)));
				feed.setPrefetch(convertIntToBoolean(cursor.getInt(cursor
						.getColumnIndex(KEY_FEEDS_PREFETCH))));
				// Adding feed to list
				feedsList.add(feed);
			} while (cursor.moveToNext());
		}
		cursor.close();
		// return feed list
		return feedsList;
	}

	// Updating single Feed
	public int updateFeed(Feed feed) {
		// Rewrites every data column of the feed with this id. Returns the number of rows changed.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_FEEDS_TITLE, feed.getTitle());
		values.put(KEY_FEEDS_FEEDURL, feed.getFeedurl());
		values.put(KEY_FEEDS_HTMLURL, feed.getHtmlurl());
		values.put(KEY_FEEDS_SORTID, feed.getSortid());
		values.put(KEY_FEEDS_INFOLDER, feed.getInfolder());
		values.put(KEY_FEEDS_UNREADCOUNT, feed.getUnread_count());
		values.put(KEY_FEEDS_NEWESTTIMESTAMP, feed.getNewestItemTimestampUsec());
		values.put(KEY_FEEDS_FOLDERS, feed.getFolders());
		values.put(KEY_FEEDS_PREFETCH, feed.getPrefetch());

		// updating row
		return db.update(TABLE_FEEDS, values, KEY_FEEDS_ID + " = ?",
				new String[] { String.valueOf(feed.getId()) });
	}

	// Delete single Feed (and related Items, and feeds2folders records)
	public void deleteFeed(Feed feed) {
		// The feed, its items and its links are removed in one transaction, so either all three
		// deletes commit or none do. Folder unread counts are not recomputed.
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		// Delete Feed
		db.delete(TABLE_FEEDS, KEY_FEEDS_ID + " = ?",new String[] { String.valueOf(feed.getId()) });
		// Delete related items
		db.delete(TABLE_ITEMS, KEY_ITM_FEED_APP_ID + "=?",	new String[] { feed.getId().toString() });
		db.delete(TABLE_F2C,KEY_F2C_FEEDID+"=?",new String[]{feed.getId().toString()});
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	//Update Feed Count
	public void updateFeedCount(Long feedid) {
		// The feed's stored count is recomputed first. Each linked folder's count is then
		// recomputed from those stored feed counts, so this order is required. Example: a folder
		// whose feeds hold 3 and 2 unread items ends at 5.
		SQLiteDatabase db = this.getWritableDatabase();
		//Update Feed Count
		final String sql = "UPDATE " + TABLE_FEEDS + " SET " + KEY_FEEDS_UNREADCOUNT + " = (SELECT COUNT(*) FROM " + TABLE_ITEMS + " WHERE "+TABLE_ITEMS+"."+KEY_ITM_FEED_APP_ID+" = " + feedid + " AND " + KEY_ITM_UNREAD + "='1') WHERE "+KEY_FEEDS_ID+"="+feedid;
		// The feed id is concatenated into the SQL rather than bound.
		db.execSQL(sql);
		//Update folder count
		String sql2="UPDATE "+TABLE_FOLDERS+" SET " + KEY_FOLDERS_UNREADCOUNT+" = (SELECT SUM("+TABLE_FEEDS+"."+KEY_FEEDS_UNREADCOUNT+") FROM "+TABLE_FEEDS+" WHERE "+KEY_FEEDS_ID+" IN (SELECT "+KEY_F2C_FEEDID+" FROM "+TABLE_F2C+" WHERE "+KEY_F2C_FOLDERID+"=?)) WHERE " +
				TABLE_FOLDERS+"."+KEY_FOLDERS_ID+"=?";
		// Folder ids come back as strings so they can be bound directly. Each one fills both
		// placeholders: the folder filter in the subquery and the row being updated.
		List<String> folder_ids = getAllF2FForFeedID(feedid);
		for (String fid :folder_ids){
			db.execSQL(sql2,new String[]{fid,fid});				
		}
	}

	/*
	  Delete single Feed by ID
	 */
	public void deleteFeedById(Long id) {
		// Removes only the feed row. Its items and links stay, unlike with deleteFeed.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_FEEDS, KEY_FEEDS_ID + " = ?",
				new String[] { String.valueOf(id) });

	}
	
	// Delete ALL Feeds
	public void deleteAllFeeds() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Items and links are not touched.
		db.delete(TABLE_FEEDS, null, null);
	}

	// Getting Feeds Count
	public int getFeedsCount() {
		// Counts by loading every feed row.
		String countQuery = "SELECT * FROM " + TABLE_FEEDS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		// return count
		return count;
	}

	// Check if Feed Exists
	public Long isFeedExist(Feed feed) {
		// Returns the matching row's _id rather than a boolean, or null when no feed has that URL.
		Long row_id = null;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(TABLE_FEEDS, getAllFeedsColumns(), KEY_FEEDS_FEEDURL + "=?",
				new String[] { feed.getFeedurl() }, null, null, null, null);
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
			row_id = cursor.getLong(cursor.getColumnIndex(DatabaseHandler.KEY_FEEDS_ID));
		}
		cursor.close();
		return row_id;
	}
	// Get number of feeds in folder
	public int getFeedsNumberForFolderID(Long id){
		// Counts link rows, so a feed linked to the folder twice is counted twice.
		String countQuery = "SELECT * FROM  "+TABLE_F2C+"  WHERE "+KEY_F2C_FOLDERID+"="+id;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		// return count
		return count;
	}
	// Get All Feeds in folder
	public ArrayList<Long> getAllFeedIDsForFolderID(Long id){
		// Collects the feedid of every link row for the folder, in query order. makeFolderAsRead
		// walks this list.
		String countQuery = "SELECT * FROM  "+TABLE_F2C+"  WHERE "+KEY_F2C_FOLDERID+"="+id;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		ArrayList<Long> IDs = new ArrayList<Long>();
		if (cursor.moveToFirst()) {
			do {
				IDs.add(cursor.getLong(cursor.getColumnIndex(KEY_F2C_FEEDID)));
			} while (cursor.moveToNext());
		}
		cursor.close();
		// return ids
		return IDs;
	}
	// Get number of unread items in folder
	public int getUnreadFeedsNumberForFolderID(Long id){
		// Sums unread items, not feeds. The count is computed live from the items table, one query
		// per linked feed, instead of reading the stored unread counts.
		String countQuery = "SELECT * FROM  "+TABLE_F2C+"  WHERE "+KEY_F2C_FOLDERID+"="+id;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count=0;
		if (cursor.moveToFirst()) {
			do {
				Long feed_id = cursor.getLong(cursor.getColumnIndex(KEY_F2C_FEEDID));
				count=count+getItemsUnreadCountForFeedID(feed_id);
			} while (cursor.moveToNext());

		}
		cursor.close();
		// return count
		return count;
	}


	// Adding new cross reference between feed and folder
	public long addF2C(Long feedid, Long folderid) {
		// Writes one link row with no duplicate check. Returns the row id, or -1.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_F2C_FEEDID, feedid);
		values.put(KEY_F2C_FOLDERID, folderid);
		// insert row
		return db.insert(TABLE_F2C, null, values);
	}
	
	// Get Folder IDs for ONE feed in F2F cross-reference table
	public List<String> getAllF2FForFeedID(Long feedID){
		// Returns folder ids as strings, ready to use as bind arguments in updateFeedCount. The
		// list is empty when the feed has no links.
		List<String> f2f_list =new ArrayList<String>();
		String selectQuery = "SELECT * FROM "+TABLE_F2C+" WHERE " +
						KEY_F2C_FEEDID+"=" + feedID;
		
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				f2f_list.add(cursor.getString(cursor.getColumnIndex(KEY_F2C_FOLDERID)));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return f2f_list;
	}
	
	// Adding new cross reference between feed and folder (By Folder OBJ)
	public long addF2C(Long feedid, Folder folder) {
		// Resolves the folder by title. Returns -1, the same value a failed insert gives, when no
		// folder has that title.
		Long folderid = getFolderID(folder);
		if (folderid != null) {
			return addF2C(feedid, folderid);
		} else {
			return -1;
		}

	}

	/**
	 * Folders with no matching title are skipped. The inner addF2C calls use the same connection,
	 * so their inserts commit together here.
	 */
	public void addF2C(Long feedid, List<Folder> folders) {
		SQLiteDatabase db = this.getWritableDatabase();
		// start transaction
		db.beginTransaction();
		for (Folder folder : folders) {
			Long folderid = getFolderID(folder);
			if (folderid != null) {
				addF2C(feedid, folderid);
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	// Delete ALL F2C
	public void deleteAllF2C() {
		// Clears every feed-to-folder link. Feeds and folders stay.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_F2C, null, null);
	}
	// Delete ALL F2C for particular Feed ID
	public void deleteAllF2CForFeedID(Long feed_id) {
		// Removes only this feed's links, so they can be rebuilt with addF2C.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_F2C,KEY_F2C_FEEDID+"=?", new String[] { feed_id.toString() });
	}

	// Getting All items columns
	public String[] getAllItemsColumns() {
		// The prefetched columns are left out, so items read through this list never carry
		// prefetched content.
		return new String[] { KEY_ITM_ID, KEY_ITM_FEED_APP_ID, KEY_ITM_FEEDID,
				KEY_ITM_FEEDTITLE, KEY_ITM_NUMERICID, KEY_ITM_ITEMID,
				KEY_ITM_CTYPE, KEY_ITM_WEBSITE, KEY_ITM_AUTHOR,
				KEY_ITM_TITLE, KEY_ITM_TDIR, KEY_ITM_CONTENT,
				KEY_ITM_STARED,KEY_ITM_URL, KEY_ITM_IMAGEURL,KEY_ITM_SUMMARY,
				KEY_ITM_UPDATEDON, KEY_ITM_PUBLISHEDON,KEY_ITM_CRAWLEDAT,KEY_ITM_TIMESTAMPUSEC, KEY_ITM_UNREAD, KEY_ITM_UNREAD_SID};
	}

	// Adding new Item
	public long addItem(FeedItem item) {
		// Opens the database and delegates to the two-argument form.
		SQLiteDatabase db = this.getWritableDatabase();
		return (addItem(item,db));
	}
	/**
	 * The database is passed in so a caller can insert inside its own transaction. A null item
	 * returns -1 without touching the database.
	 */
	public long addItem(FeedItem item,SQLiteDatabase db) {
		if (item!=null) {
			ContentValues values = new ContentValues();
			values.put(KEY_ITM_FEED_APP_ID, item.getFeed_app_id());
			values.put(KEY_ITM_FEEDID, item.getFeedid());
			values.put(KEY_ITM_FEEDTITLE, item.getFeedtitle());
			values.put(KEY_ITM_NUMERICID, item.getNumericId());
			values.put(KEY_ITM_ITEMID, item.getItemid());
			values.put(KEY_ITM_CTYPE, item.getContentType());
			values.put(KEY_ITM_WEBSITE, item.getWebsite());
			values.put(KEY_ITM_AUTHOR, item.getAuthor());
			values.put(KEY_ITM_TITLE, item.getTitle());
			values.put(KEY_ITM_TDIR, item.getContentTextDirection());
			values.put(KEY_ITM_CONTENT, item.getContent());
			values.put(KEY_ITM_URL, item.getUrl());
			values.put(KEY_ITM_IMAGEURL, item.getImageURL());
			values.put(KEY_ITM_SUMMARY, item.getSummary());
			values.put(KEY_ITM_UNREAD, item.getUnread());
			values.put(KEY_ITM_STARED, item.getStared());
			values.put(KEY_ITM_UNREAD_SID,item.getUnread_sid());
			// Dates are stored as epoch milliseconds. A null date is left out, so the column keeps
			// its default.
			if (item.getUpdatedOn()!=null){
				values.put(KEY_ITM_UPDATEDON, item.getUpdatedOn().getTime());
			}
			if (item.getTimestampUsec()!=null) {
				values.put(KEY_ITM_TIMESTAMPUSEC, item.getTimestampUsec());
			}
			if (item.getPublishedOn()!=null) {
				values.put(KEY_ITM_PUBLISHEDON, item.getPublishedOn().getTime());
			}
			if (item.getCrawledAt()!=null) {
				values.put(KEY_ITM_CRAWLEDAT, item.getCrawledAt().getTime());
			}
			// insert row
		return db.insert(TABLE_ITEMS, null, values);
		}else return -1;
	}

	// Adding multiple items
	public void addItems(FeedItem[] items) {
		SQLiteDatabase db = this.getWritableDatabase();
		// start transaction
		db.beginTransaction();
		// Same mapping as addItem. All non-null items commit together at setTransactionSuccessful.
		for (FeedItem item : items) {
			// Null entries in the array are skipped rather than failing the batch.
			if (item!=null) {
				ContentValues values = new ContentValues();
				values.put(KEY_ITM_FEED_APP_ID, item.getFeed_app_id());
				values.put(KEY_ITM_FEEDID, item.getFeedid());
				values.put(KEY_ITM_FEEDTITLE, item.getFeedtitle());
				values.put(KEY_ITM_NUMERICID, item.getNumericId());
				values.put(KEY_ITM_ITEMID, item.getItemid());
				values.put(KEY_ITM_CTYPE, item.getContentType());
				values.put(KEY_ITM_WEBSITE, item.getWebsite());
				values.put(KEY_ITM_AUTHOR, item.getAuthor());
				values.put(KEY_ITM_TITLE, item.getTitle());
				values.put(KEY_ITM_TDIR, item.getContentTextDirection());
				values.put(KEY_ITM_CONTENT, item.getContent());
				values.put(KEY_ITM_URL, item.getUrl());
				values.put(KEY_ITM_IMAGEURL, item.getImageURL());
				values.put(KEY_ITM_SUMMARY,item.getSummary());
				values.put(KEY_ITM_UNREAD, item.getUnread());
				values.put(KEY_ITM_STARED, item.getStared());
				values.put(KEY_ITM_UNREAD_SID,item.getUnread_sid());
				if (item.getUpdatedOn() != null) {
					values.put(KEY_ITM_UPDATEDON, item.getUpdatedOn().getTime());
				}
				if (item.getTimestampUsec() != null) {
					values.put(KEY_ITM_TIMESTAMPUSEC, item.getTimestampUsec());
				}
				if (item.getPublishedOn() != null) {
					values.put(KEY_ITM_PUBLISHEDON, item.getPublishedOn().getTime());
				}
				if (item.getCrawledAt() != null) {
					values.put(KEY_ITM_CRAWLEDAT, item.getCrawledAt().getTime());
				}
				// insert row
				db.insert(TABLE_ITEMS, null, values);
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}


	// Getting single item
	public FeedItem getItem(Long id) {
		// Looks the item up by its local _id and returns null when it is absent. The stored
		// millisecond dates are read as text and parsed back into Date objects.
		SQLiteDatabase db = this.getReadableDatabase();
		FeedItem item = null;
		Cursor cursor = db.query(TABLE_ITEMS, getAllItemsColumns(),KEY_ITM_ID + "=?",
				new String[] { String.valueOf(id) }, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			item = new FeedItem();
			item.set_id(cursor.getInt(cursor.getColumnIndex(KEY_ITM_ID)));
			item.setFeed_app_id(cursor.getInt(cursor.getColumnIndex(KEY_ITM_FEED_APP_ID)));
			item.setFeedid(cursor.getString(cursor.getColumnIndex(KEY_ITM_FEEDID)));
			item.setFeedtitle(cursor.getString(cursor.getColumnIndex(KEY_ITM_FEEDTITLE)));
			item.setNumericId(cursor.getString(cursor.getColumnIndex(KEY_ITM_NUMERICID)));
			item.setItemid(cursor.getString(cursor.getColumnIndex(KEY_ITM_ITEMID)));
			item.setContentType(cursor.getString(cursor.getColumnIndex(KEY_ITM_CTYPE)));
			item.setWebsite(cursor.getString(cursor.getColumnIndex(KEY_ITM_WEBSITE)));
			item.setAuthor(cursor.getString(cursor.getColumnIndex(KEY_ITM_AUTHOR)));
			item.setTitle(cursor.getString(cursor.getColumnIndex(KEY_ITM_TITLE)));
			item.setContentTextDirection(cursor.getString(cursor.getColumnIndex(KEY_ITM_TDIR)));
			item.setContent(cursor.getString(cursor.getColumnIndex(KEY_ITM_CONTENT)));
			item.setUrl(cursor.getString(cursor.getColumnIndex(KEY_ITM_URL)));
			item.setSummary(cursor.getString(cursor.getColumnIndex(KEY_ITM_SUMMARY)));
			item.setImageURL(cursor.getString(cursor.getColumnIndex(KEY_ITM_IMAGEURL)));
			item.setTimestampUsec(cursor.getLong(cursor.getColumnIndex(KEY_ITM_TIMESTAMPUSEC)));
			// One try covers all three dates. If updatedOn holds non-numeric text, the exception
			// also skips publishedOn and crawledAt, which stay unset.
			try{
				if (cursor.getString(cursor.getColumnIndex(KEY_ITM_UPDATEDON)) !=null){
					item.setUpdatedOn(new Date(Long.valueOf(cursor.getString(cursor.getColumnIndex(KEY_ITM_UPDATEDON)))));
				}
				if (cursor.getString(cursor.getColumnIndex(KEY_ITM_PUBLISHEDON)) !=null){
					item.setPublishedOn(new Date(Long.valueOf(cursor.getString(cursor.getColumnIndex(KEY_ITM_PUBLISHEDON)))));
				}
				if (cursor.getString(cursor.getColumnIndex(KEY_ITM_CRAWLEDAT)) !=null){
					item.setCrawledAt(new Date(Long.valueOf(cursor.getString(cursor.getColumnIndex(KEY_ITM_CRAWLEDAT)))));
				}
			}catch(NumberFormatException e){e.printStackTrace();}
			item.setStared(convertIntToBoolean(cursor.getInt(cursor.getColumnIndex(KEY_ITM_STARED))));
			item.setUnread(convertIntToBoolean(cursor.getInt(cursor.getColumnIndex(KEY_ITM_UNREAD))));
			item.setUnread_sid(cursor.getLong(cursor
					.getColumnIndex(KEY_ITM_UNREAD_SID)));
			cursor.close();
		} else {
			cursor.close();
		}
		return item;
	}

	// Getting single item (by item ID)
	public FeedItem getItem(String id) {
		// Looks the item up by its service itemid rather than _id, takes the first match, and
		// returns null when none is found.
		SQLiteDatabase db = this.getReadableDatabase();
		FeedItem item = null;
		Cursor cursor = db
				.query(TABLE_ITEMS, getAllItemsColumns(), KEY_ITM_ITEMID + "=?",
						new String[] { String.valueOf(id) }, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			item = new FeedItem();
			item.set_id(cursor.getInt(cursor.getColumnIndex(KEY_ITM_ID)));
			item.setFeed_app_id(cursor.getInt(cursor.getColumnIndex(KEY_ITM_FEED_APP_ID)));
			item.setFeedid(cursor.getString(cursor.getColumnIndex(KEY_ITM_FEEDID)));
			item.setFeedtitle(cursor.getString(cursor.getColumnIndex(KEY_ITM_FEEDTITLE)));
			item.setNumericId(cursor.getString(cursor.getColumnIndex(KEY_ITM_NUMERICID)));
			item.setItemid(cursor.getString(cursor.getColumnIndex(KEY_ITM_ITEMID)));
			item.setContentType(cursor.getString(cursor.getColumnIndex(KEY_ITM_CTYPE)));
			item.setWebsite(cursor.getString(cursor.getColumnIndex(KEY_ITM_WEBSITE)));
			item.setAuthor(cursor.getString(cursor.getColumnIndex(KEY_ITM_AUTHOR)));
			item.setTitle(cursor.getString(cursor.getColumnIndex(KEY_ITM_TITLE)));
			item.setContentTextDirection(cursor.getString(cursor.getColumnIndex(KEY_ITM_TDIR)));
			item.setContent(cursor.getString(cursor.getColumnIndex(KEY_ITM_CONTENT)));
			item.setUrl(cursor.getString(cursor.getColumnIndex(KEY_ITM_URL)));
			item.setSummary(cursor.getString(cursor.getColumnIndex(KEY_ITM_SUMMARY)));
			item.setImageURL(cursor.getString(cursor.getColumnIndex(KEY_ITM_IMAGEURL)));
			item.setTimestampUsec(cursor.getLong(cursor.getColumnIndex(KEY_ITM_TIMESTAMPUSEC)));
			// As in getItem(Long), a NULL date column leaves that date null.
			if (!cursor.isNull(cursor.getColumnIndex(KEY_ITM_UPDATEDON))) item.setUpdatedOn(new Date(Long.valueOf(cursor.getString(cursor.getColumnIndex(KEY_ITM_UPDATEDON)))));
			if (!cursor.isNull(cursor.getColumnIndex(KEY_ITM_PUBLISHEDON))) item.setPublishedOn(new Date(Long.valueOf(cursor.getString(cursor.getColumnIndex(KEY_ITM_PUBLISHEDON)))));
			if (!cursor.isNull(cursor.getColumnIndex(KEY_ITM_CRAWLEDAT))) item.setCrawledAt(new Date(Long.valueOf(cursor.getString(cursor.getColumnIndex(KEY_ITM_CRAWLEDAT)))));
			item.setStared(convertIntToBoolean(cursor.getInt(cursor.getColumnIndex(KEY_ITM_STARED))));
			item.setUnread(convertIntToBoolean(cursor.getInt(cursor.getColumnIndex(KEY_ITM_UNREAD))));
			item.setUnread_sid(cursor.getLong(cursor
					.getColumnIndex(KEY_ITM_UNREAD_SID)));
			cursor.close();
		} else {
			cursor.close();
		}
		return item;
	}

	// Getting All items
	public List<FeedItem> getAllItems() {
		List<FeedItem> feedItems = new ArrayList<FeedItem>();
		// Select All Query
		String selectQuery = "SELECT * FROM " + TABLE_ITEMS;

		// Unlike the single-item getters, dates here are read with getLong instead of being parsed
		// from strings.
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				FeedItem item = new FeedItem();
				item.set_id(cursor.getInt(cursor.getColumnIndex(KEY_ITM_ID)));
				item.setFeed_app_id(cursor.getInt(cursor.getColumnIndex(KEY_ITM_FEED_APP_ID)));
				item.setFeedid(cursor.getString(cursor.getColumnIndex(KEY_ITM_FEEDID)));
				item.setFeedtitle(cursor.getString(cursor.getColumnIndex(KEY_ITM_FEEDTITLE)));
				item.setNumericId(cursor.getString(cursor.getColumnIndex(KEY_ITM_NUMERICID)));
				item.setItemid(cursor.getString(cursor.getColumnIndex(KEY_ITM_ITEMID)));
				item.setContentType(cursor.getString(cursor.getColumnIndex(KEY_ITM_CTYPE)));
				item.setWebsite(cursor.getString(cursor.getColumnIndex(KEY_ITM_WEBSITE)));
				item.setAuthor(cursor.getString(cursor.getColumnIndex(KEY_ITM_AUTHOR)));
				item.setTitle(cursor.getString(cursor.getColumnIndex(KEY_ITM_TITLE)));
				item.setContentTextDirection(cursor.getString(cursor.getColumnIndex(KEY_ITM_TDIR)));
				item.setContent(cursor.getString(cursor.getColumnIndex(KEY_ITM_CONTENT)));
				item.setUrl(cursor.getString(cursor.getColumnIndex(KEY_ITM_URL)));
				item.setSummary(cursor.getString(cursor.getColumnIndex(KEY_ITM_SUMMARY)));
				item.setImageURL(cursor.getString(cursor.getColumnIndex(KEY_ITM_IMAGEURL)));
				item.setTimestampUsec(cursor.getLong(cursor.getColumnIndex(KEY_ITM_TIMESTAMPUSEC)));
				item.setStared(convertIntToBoolean(cursor.getInt(cursor.getColumnIndex(KEY_ITM_STARED))));
				if (!cursor.isNull(cursor.getColumnIndex(KEY_ITM_UPDATEDON))) item.setUpdatedOn(new Date(cursor.getLong(cursor.getColumnIndex(KEY_ITM_UPDATEDON))));
				if (!cursor.isNull(cursor.getColumnIndex(KEY_ITM_PUBLISHEDON))) item.setPublishedOn(new Date(cursor.getLong(cursor.getColumnIndex(KEY_ITM_PUBLISHEDON))));
				if (!cursor.isNull(cursor.getColumnIndex(KEY_ITM_CRAWLEDAT))) item.setCrawledAt(new Date(cursor.getLong(cursor.getColumnIndex(KEY_ITM_CRAWLEDAT))));
				item.setUnread(convertIntToBoolean(cursor.getInt(cursor.getColumnIndex(KEY_ITM_UNREAD))));
				item.setUnread_sid(cursor.getLong(cursor.getColumnIndex(KEY_ITM_UNREAD_SID)));
				// Adding item to list
				feedItems.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();
		// return item list
		return feedItems;
	}


	// Getting All unread itemids, urls  for particular feed! (to prefetch)
	public List<FeedItem> getAllUnreadItemIDSwithURLForFeedID(Long id) {
		// Unread items of one local feed that have not been prefetched yet. Only _id and url are
		// filled in, which is what a prefetch pass needs.
		List<FeedItem> feedItems = new ArrayList<FeedItem>();
		// Select All Query
		String selectQuery = "SELECT "+KEY_ITM_ID+","+KEY_ITM_URL+" FROM " + TABLE_ITEMS +" WHERE "+KEY_ITM_FEED_APP_ID+"="+id+
				 			 " AND "+KEY_ITM_PREFETCHED+"=0"+
				 			 " AND "+KEY_ITM_UNREAD+"=1";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				FeedItem item = new FeedItem();
				item.set_id(cursor.getInt(cursor.getColumnIndex(KEY_ITM_ID)));
				item.setUrl(cursor.getString(cursor.getColumnIndex(KEY_ITM_URL)));
				// Adding item to list
				feedItems.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();
		// return item list
		return feedItems;
	}

	// set item as prefetched (and store prefetched content)
	public void setPrefetchedContent(Long id,String prefetched_data) {
		// Sets the prefetched flag and stores the content. The item then drops out of
		// getAllUnreadItemIDSwithURLForFeedID.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_ITM_PREFETCHED, true);
		values.put(KEY_ITM_PREFETCHED_CONTENT, prefetched_data);
		db.update(TABLE_ITEMS,values, KEY_ITM_ID + " = ?",new String[] { String.valueOf(id) });
	}


	// Updating single item
	public int updateItem(FeedItem item) {
		// Rewrites the item row with this _id. The prefetched columns are not touched, and feed
		// and folder counts are not recomputed.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_ITM_FEED_APP_ID, item.getFeed_app_id());
		values.put(KEY_ITM_FEEDID, item.getFeedid());
		values.put(KEY_ITM_FEEDTITLE, item.getFeedtitle());
		values.put(KEY_ITM_NUMERICID, item.getNumericId());
		values.put(KEY_ITM_ITEMID, item.getItemid());
		values.put(KEY_ITM_CTYPE, item.getContentType());
		values.put(KEY_ITM_WEBSITE, item.getWebsite());
		values.put(KEY_ITM_AUTHOR, item.getAuthor());
		values.put(KEY_ITM_TITLE, item.getTitle());
		values.put(KEY_ITM_TDIR, item.getContentTextDirection());
		values.put(KEY_ITM_CONTENT, item.getContent());
		values.put(KEY_ITM_URL, item.getUrl());
		values.put(KEY_ITM_IMAGEURL, item.getImageURL());
		values.put(KEY_ITM_SUMMARY, item.getSummary());
		// A null date is left out, as addItem leaves it out.
		if (item.getUpdatedOn() != null) values.put(KEY_ITM_UPDATEDON, item.getUpdatedOn().getTime());
		if (item.getPublishedOn() != null) values.put(KEY_ITM_PUBLISHEDON, item.getPublishedOn().getTime());
		if (item.getCrawledAt() != null) values.put(KEY_ITM_CRAWLEDAT, item.getCrawledAt().getTime());
		// Written even when null, unlike the three dates above.
		values.put(KEY_ITM_TIMESTAMPUSEC, item.getTimestampUsec());
		values.put(KEY_ITM_UNREAD, item.getUnread());
		values.put(KEY_ITM_STARED, item.getStared());
		values.put(KEY_ITM_UNREAD_SID, item.getUnread_sid());
		// updating row
		return db.update(TABLE_ITEMS, values, KEY_ITM_ID + " = ?",
				new String[] { String.valueOf(item.get_id()) });
	}
	// Mark Item AS READ
	public void markAsRead(Long id) {
		// Only the unread flag changes. unread_sid is not stamped and counts are not recomputed,
		// so a caller that needs fresh counts must call updateFeedCount.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_ITM_UNREAD, false);
		// updating row
		db.update(TABLE_ITEMS, values, KEY_ITM_ID + " = ?",
				new String[] { String.valueOf(id) });
	}
	// Set Feed As Prefetch
	public void setAsPrefetched(Long id,Boolean status) {
		// Sets the prefetch flag on a feed row, not on an item, despite the method's name.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_FEEDS_PREFETCH, status);
		// updating row
		db.update(TABLE_FEEDS, values, KEY_FEEDS_ID + " = ?",
				new String[] { String.valueOf(id) });
	}

	// Delete single item
	public void deleteItem(FeedItem item) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_ITEMS, KEY_ITM_ID + " = ?",
				new String[] { String.valueOf(item.get_id()) });
	}

	// Delete single item by ID
	public void deleteItemById(Long id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_ITEMS, KEY_ITM_ID + " = ?", new String[] { String.valueOf(id) });
	}
	// Delete ALL items
	public void deleteAllItems() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_ITEMS,null,null);
	}
	// Delete ALL READ items, older than timestmp
	public void deleteAllReadItemsOlder(Long timestmp) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Keeps unread and starred items. The comparison is strict, so an item marked read at 100
		// is deleted by a cutoff of 150 but kept by a cutoff of 100.
		db.delete(TABLE_ITEMS,KEY_ITM_UNREAD+" =0 AND "+KEY_ITM_STARED+" =0 AND "+KEY_ITM_UNREAD_SID+"<?",new String[]{timestmp.toString()});
	}
	// Delete ALL items FOR PARTICULAR FEED ID
	public void deleteAllItemsForFeedID(Integer feed_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Filters on the feed's local id, feed_app_id.
		db.delete(TABLE_ITEMS,KEY_ITM_FEED_APP_ID+"=?",new String[]{feed_id.toString()});
	}
	// Getting Items Count
	public int getItemsCount() {
		// Counts by loading every item row.
		String countQuery = "SELECT * FROM " + TABLE_ITEMS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		// return count
		return count;
	}
	//Check by itemidlong if item is downloaded
	public Boolean isIDDownloaded(String id,String service) {
		Boolean isexist = false;
		SQLiteDatabase db = this.getWritableDatabase();
		// The caller's id and service name go through API.ShortID2Long, and the result is compared
		// with the stored itemid.
		String s = API.ShortID2Long(id, service);
		Cursor cursor = db.query(TABLE_ITEMS, getAllItemsColumns(),KEY_ITM_ITEMID + "=?",
			new String[] { s }, null, null, null, null);
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
			cursor.close();
			isexist =true;
		} else {
			if (cursor != null) {
				cursor.close();
			}
			isexist=false;
		}
		return isexist;
	}

	// Getting Items unread count for particular  feed ID
	public int getItemsUnreadCountForFeedID(Long feed_id) {
		// Counts rows by loading them all. Unlike updateFeedCount, this count is computed live and
		// is not written anywhere.
		String countQuery = "SELECT * FROM " + TABLE_ITEMS + " WHERE "+KEY_ITM_FEED_APP_ID+"="+feed_id+
			 " AND "+KEY_ITM_UNREAD +"='1'";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		// return count
		return count;
	}

	//Make All items for folder id as read
	public void makeFolderAsRead(Long folder_id,Long timestmp) {
		// Each feed linked to the folder is marked read and has its counts recomputed, all stamped
		// with the same timestamp.
		ArrayList <Long> ids = getAllFeedIDsForFolderID(folder_id);
		for (Long id : ids) {
			makeFeedAsRead(id,timestmp);
		}
	}

	//Make All items for  feed id as read
	public void makeFeedAsRead(Long feed_id,Long timestmp) {
		// Only rows that are still unread get the new unread_sid, so items read earlier keep their
		// original read time. Counts are recomputed afterwards.
		String updateQuery = "UPDATE " + TABLE_ITEMS + " SET "+KEY_ITM_UNREAD+"=0, "+KEY_ITM_UNREAD_SID+"="+timestmp+" WHERE "+KEY_ITM_FEED_APP_ID+"="+feed_id+
				" AND "+KEY_ITM_UNREAD +"=1";
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(updateQuery);
		updateFeedCount(feed_id);
	}

	//Make All STARED Items as read
	public void makeStaredAsRead(Long timestmp) {
		// Stamps starred unread items as read. Feed and folder counts are not recomputed.
		String updateQuery = "UPDATE " + TABLE_ITEMS + " SET "+KEY_ITM_UNREAD+"=0, "+KEY_ITM_UNREAD_SID+"="+timestmp+" WHERE "+KEY_ITM_STARED+"=1 AND "
				+KEY_ITM_UNREAD +"=1";
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(updateQuery);
	}

	//Make All Items as read
	public void makeAllAsRead(Long timestmp) {
		// Because every item becomes read, the feed and folder counts are zeroed directly rather
		// than recomputed one feed at a time.
		String updateQuery = "UPDATE " + TABLE_ITEMS + " SET "+KEY_ITM_UNREAD+"=0, "+KEY_ITM_UNREAD_SID+"="+timestmp+" WHERE "+KEY_ITM_UNREAD +"=1";
		String markAllFeedsAsRead = "UPDATE " + TABLE_FEEDS + " SET "+KEY_FEEDS_UNREADCOUNT+"=0";
		String markAllFoldersAsRead="UPDATE " + TABLE_FOLDERS + " SET "+KEY_FOLDERS_UNREADCOUNT+"=0";
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(updateQuery);
		db.execSQL(markAllFeedsAsRead);
		db.execSQL(markAllFoldersAsRead);
	}

	//Make All items of the feed except the specified ones as read
	public void makeReadExcept(ArrayList<String> ids,Long feed_id,Long timestmp,String service) {
		// A null list does nothing. The listed ids are converted to their long form and escaped
		// before they are concatenated.
		if (ids!=null){
			ArrayList<String> list=ArrayConvertFromShort2Long(ids, service);
			StringBuilder sb = new StringBuilder();
			for (String s : list) {
				sb.append(",");
				sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(s)));
			}
			String not_in="";
			if (sb.toString().length()>0){
				not_in=sb.toString().substring(1);
			}
			// Unlike makeFeedAsRead there is no unread=1 condition, so items of the feed that are
			// already read are stamped again too. Counts are not recomputed.
			String updateQuery = "UPDATE " + TABLE_ITEMS + " SET "+KEY_ITM_UNREAD+"=0, "+KEY_ITM_UNREAD_SID+"="+timestmp+
					" WHERE "+KEY_ITM_ITEMID+" NOT IN("+not_in+") AND "+KEY_ITM_FEED_APP_ID+"="+feed_id;
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL(updateQuery);
		}
	}

	//Mark all feeds in array as read
	public void markAllFeedsAsRead(List<Feed> feeds,Long timestmp) {
		// A null or empty list does nothing. Ids are written inside single quotes and compared
		// with feed_app_id, so two feeds with ids 4 and 7 give IN('4','7').
		if (feeds!=null && feeds.size()>0){
		StringBuilder sb = new StringBuilder();
		for (Feed feed : feeds) {
			sb.append(",");
			sb.append("'");
			sb.append(feed.getId());
			sb.append("'");
		}

		String updateQuery = "UPDATE " + TABLE_ITEMS + " SET "+KEY_ITM_UNREAD+"=0, "+KEY_ITM_UNREAD_SID+"="+timestmp+" WHERE "+KEY_ITM_FEED_APP_ID+"  IN("+sb.toString().substring(1)+")";
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(updateQuery);
		// Update feed count for each feed
		for (Feed feed : feeds) {
			// Only feeds whose in-memory unread count is positive get their stored counts
			// recomputed. A feed already at 0 is skipped.
			if (feed.getUnread_count()>0){
				updateFeedCount((long) feed.getId());
			}
		}
		}
	}

	// Get Newest Timestamp for given Feed id
	public String getNewestTimeStampForFeed(Long id) {
		// Returns the highest timestampUsec as a string, or null when the feed has no items.
		SQLiteDatabase db = this.getReadableDatabase();
		String time_stamp = null;
		String countQuery = "SELECT "+KEY_ITM_TIMESTAMPUSEC+" FROM " + TABLE_ITEMS + " WHERE "+KEY_ITM_FEED_APP_ID+"="+id+" ORDER BY "+KEY_ITM_TIMESTAMPUSEC+" DESC LIMIT 1";
		Cursor cursor = db.rawQuery(countQuery, null);
		if (cursor != null && cursor.moveToFirst()) {
			time_stamp=cursor.getString(cursor.getColumnIndex(KEY_ITM_TIMESTAMPUSEC));
		}
		cursor.close();
		return time_stamp;
	}
	
	// Status Sync methods
	// Add new status sync entry of given type
	public long addStatusSync(String id,String type) {
		// Queues one pending status change. No duplicate check is made, so the same id and type
		// can be queued twice.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// The id is stored in the itemid column, which is the column getAllSyncIDSForType and
		// deleteAllStatusSyncForITEMID read and match.
		values.put(KEY_STA_ITEMID, id);
		values.put(KEY_STA_TYPE, type);
		return db.insert(TABLE_STATUSSYNC, null, values);
	}
	
	// Get all Status Sync item IDs of given type
	public List<String> getAllSyncIDSForType(String type) {
		// The type is bound as an argument. Every matching itemid is returned in query order,
		// including duplicates.
		List<String> ids_list = new ArrayList<String>();
		String selectQuery = "SELECT * FROM " + TABLE_STATUSSYNC + " WHERE "+KEY_STA_TYPE+"=?";
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(type) });

		if (cursor.moveToFirst()) {
			do {
				ids_list.add(cursor
						.getString(cursor.getColumnIndex(KEY_STA_ITEMID)));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return ids_list;
	}
	
	// Delete all Status Sync entries for ITEMID
	public void deleteAllStatusSyncForITEMID(String id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Clears every pending entry for the item, whatever its type.
		db.delete(TABLE_STATUSSYNC, KEY_STA_ITEMID + "=?", new String[]{id});
	}
	
	// Delete all Status Sync entries of given type
	public void deleteAllStatusSyncForType(String type) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Clears the whole queue for one type, for example after all of its entries have been
		// sent.
		db.delete(TABLE_STATUSSYNC, KEY_STA_TYPE + "=?", new String[]{type});
	}
	
	// unstar all items in items table except those provided
	public void unstarAllExcept(List<String> item_ids,String service) {
		// With a non-empty list, starred items whose converted ids are not listed are unstarred.
		// With a null or empty list, every starred item is unstarred.
		if (item_ids!=null && item_ids.size()>0){
			List<String> list=ArrayConvertFromShort2Long(item_ids, service);
			StringBuilder sb = new StringBuilder();
			for (String id : list) {
				sb.append(",");
				sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(id)));
			}
			String updateQuery = "UPDATE " + TABLE_ITEMS + " SET "+KEY_ITM_STARED+"=0 WHERE "+KEY_ITM_STARED+"=1 AND "+KEY_ITM_ITEMID+" NOT IN("+sb.toString().substring(1)+")";
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL(updateQuery);
		}else{

			String updateQuery = "UPDATE " + TABLE_ITEMS + " SET "+KEY_ITM_STARED+"=0 WHERE "+KEY_ITM_STARED+"=1";
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL(updateQuery);

		}
	}
	// Star all items from list
	public void starThis(List<String> item_ids,String service) {
		// Stars every item whose converted id is listed. A null or empty list does nothing, and
		// items not listed keep their current state.
		if (item_ids!=null && item_ids.size()>0){
			List<String> list=ArrayConvertFromShort2Long(item_ids,service);
			StringBuilder sb = new StringBuilder();
			for (String id : list) {
				sb.append(",");
				sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(id)));
			}
			String updateQuery = "UPDATE " + TABLE_ITEMS + " SET "+KEY_ITM_STARED+"=1 WHERE "+KEY_ITM_ITEMID+" IN("+sb.toString().substring(1)+")";
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL(updateQuery);
		}
	}


	// HELPERS

	public int convertBooleanToInt(boolean b) {
		// Maps true to 1 and false to 0, the same encoding used for the flags in the database.
		return b ? 1 : 0;
	}

	/**
	 * Any non-zero value counts as true, so 2 decodes the same as 1.
	 */
	public static boolean convertIntToBoolean(int intValue) {
		return (intValue != 0);
	}

	/**
	 * Converts each id in order, so the output has one entry per input and lines up with it
	 * position for position.
	 */
	public static ArrayList<String> ArrayConvertFromShort2Long(List<String> ids, String service){
		ArrayList<String> new_array_list = new ArrayList<String>();
		for (String id: ids){
			new_array_list.add(API.ShortID2Long(id,service));
		}
		return new_array_list;
	}

}

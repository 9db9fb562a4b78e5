/*
 * Client for the Feedly v3 cloud service, built from static methods. It swaps an OAuth code or a
 * refresh token for tokens, reads categories, subscriptions, unread counts, stream ids and
 * entries, and sends read markers, tags and subscription changes. Responses are streamed through
 * Gson's JsonReader by nested helpers (readHeader calls readItems, which calls readItem, and
 * parseCategories calls parseCategory); each helper consumes exactly one JSON value and leaves the
 * reader just past it. Entry fetches write rows straight into the app database inside one
 * transaction per response. Most responses go through statusCodeCheck, which throws
 * HttpStatusException on any status other than 200 before the body is read.
 */
package com.cybevex.NewsJet.api.FeedlyAPI;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.cybevex.NewsJet.DB.DatabaseHandler;
import com.cybevex.NewsJet.DB.Feed;
import com.cybevex.NewsJet.DB.FeedItem;
import com.cybevex.NewsJet.DB.FeedWithCategories;
import com.cybevex.NewsJet.DB.Folder;
import com.cybevex.NewsJet.DB.UnreadFeeds;
import com.cybevex.NewsJet.HttpStatusException;
import com.cybevex.NewsJet.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API {
	
	public static String TAG = "NewsJet-Feedly-API";

	/**
	 * Values for markAs's id_type; each one selects which JSON key carries the id list.
	 */
	public static String ID_TYPE_FEEDS = "feeds";
	public static String ID_TYPE_CATEGORIES = "categories";
	public static String ID_TYPE_ENTRIES = "entries";
	
	/**
	 * Values sent as the "action" field of a markAs request.
	 */
	public static String ACTION_ASREAD = "markAsRead";
	public static String ACTION_KEEPUNREAD = "keepUnread";
	
	/**
	 * Token reply holder filled by getToken and getTokenWithRefresh. Every field is kept as a
	 * string, and a field that is absent or null in the reply stays null.
	 */
	static public class FeedlyAuth
	{
		String id;
		String refresh_token;
		String access_token;
		String expires_in;
		String token_type;
		String plan;
		String state;
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getRefresh_token() {
			return refresh_token;
		}
		public void setRefresh_token(String refresh_token) {
			this.refresh_token = refresh_token;
		}
		public String getAccess_token() {
			return access_token;
		}
		public void setAccess_token(String access_token) {
			this.access_token = access_token;
		}
		public String getExpires_in() {
			return expires_in;
		}
		public void setExpires_in(String expires_in) {
			this.expires_in = expires_in;
		}
		public String getToken_type() {
			return token_type;
		}
		public void setToken_type(String token_type) {
			this.token_type = token_type;
		}
		public String getPlan() {
			return plan;
		}
		public void setPlan(String plan) {
			this.plan = plan;
		}
		public String getState() {
			return state;
		}
		public void setState(String state) {
			this.state = state;
		}
	}
	
	/**
	 * One page of results from getFeedItems. The continuation "-1" means the reply carried no
	 * continuation key, which marks the last page. The counter is the number of entries stored
	 * from that page.
	 */
	static public class ContinuationItems
	{
		String continuation = "-1";
		Integer counter = 0;
		public String getContinuation() {
			return continuation;
		}
		public void setContinuation(String continuation) {
			this.continuation = continuation;
		}
		public Integer getCounter() {
			return counter;
		}
		public void setCounter(Integer counter) {
			this.counter = counter;
		}
	}
	
	/**
	 * One page of entry ids from getIDSListForFeed. The continuation starts at "-1" as in
	 * ContinuationItems, and items_list stays null when the reply has no "ids" key.
	 */
	static public class ContinuationIDs
	{
		String continuation = "-1";
		ArrayList<String> items_list;
		public String getContinuation() {
			return continuation;
		}
		public void setContinuation(String continuation) {
			this.continuation = continuation;
		}
		public ArrayList<String> getIDs() {
			return items_list;
		}
		public void setIDs(ArrayList<String> items_list) {
			this.items_list = items_list;
		}
	}
	
	/**
	 * Exchanges an authorization code for tokens by POSTing a form-encoded body with grant_type
	 * "authorization_code", then streams the JSON reply into a FeedlyAuth.
	 */
	public static FeedlyAuth getToken(String code) throws Exception
	{
		FeedlyAuth auth = new FeedlyAuth();
		String URL = "https://cloud.feedly.com/v3/auth/token";
	 
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(URL);
	 
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("code", code)); 
		postParameters.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID")); 
		postParameters.add(new BasicNameValuePair("client_secret", "YOUR_CLIENT_SECRET")); 
		// OAuth 2.0 requires this value to match the redirect URI of the authorization request
		// that produced the code.
		postParameters.add(new BasicNameValuePair("redirect_uri", "http://localhost")); 
		postParameters.add(new BasicNameValuePair("state", "")); 
		postParameters.add(new BasicNameValuePair("grant_type", "authorization_code")); 
	 
		httppost.setEntity(new UrlEncodedFormEntity(postParameters));
	 
	 
		// A new DefaultHttpClient is made on each call, so no connection state is shared between
		// calls.
		HttpResponse httpResponse = httpclient.execute(httppost);
		statusCodeCheck(httpResponse.getStatusLine());
		HttpEntity responseEntity = httpResponse.getEntity();
		InputStream content = responseEntity.getContent();
		
		JsonReader reader = new JsonReader(new InputStreamReader(content));
		reader.beginObject();
		 while (reader.hasNext()) {
		     String name = reader.nextName();
		     // A known key with a null value fails its peek test and falls through to skipValue,
		     // which consumes the null; the field then stays unset.
		     if (name.equals("id") && reader.peek() != JsonToken.NULL) {
		         auth.setId(reader.nextString());
		     } else if (name.equals("refresh_token") && reader.peek() != JsonToken.NULL) {
		    	 auth.setRefresh_token(reader.nextString());
		     }  else if (name.equals("access_token") && reader.peek() != JsonToken.NULL) {
		    	 auth.setAccess_token(reader.nextString());
		     }  else if (name.equals("expires_in") && reader.peek() != JsonToken.NULL) {
		    	 auth.setExpires_in(reader.nextString());
		     }  else if (name.equals("token_type") && reader.peek() != JsonToken.NULL) {
		    	 auth.setToken_type(reader.nextString());
		     }  else if (name.equals("plan") && reader.peek() != JsonToken.NULL) {
		    	 auth.setPlan(reader.nextString());
		     }  else if (name.equals("state") && reader.peek() != JsonToken.NULL) {
		    	 auth.setState(reader.nextString());
		     } else {
		         reader.skipValue();
		     }
		 }
		 reader.endObject();
		 reader.close();
		
		return auth;
	}
	
	/**
	 * Same reply parsing as getToken, but the form sends the stored refresh_token with grant_type
	 * "refresh_token". Any field the reply omits, including refresh_token itself, stays null in
	 * the returned object.
	 */
	public static FeedlyAuth getTokenWithRefresh(String refresh_token) throws Exception
	{
		FeedlyAuth auth = new FeedlyAuth();
		String URL = "https://cloud.feedly.com/v3/auth/token";
	 
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(URL);
	 
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("refresh_token", refresh_token)); 
		postParameters.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID")); 
		postParameters.add(new BasicNameValuePair("client_secret", "YOUR_CLIENT_SECRET")); 
		postParameters.add(new BasicNameValuePair("grant_type", "refresh_token")); 
	 
		httppost.setEntity(new UrlEncodedFormEntity(postParameters));
	 
	 
		HttpResponse httpResponse = httpclient.execute(httppost);
		statusCodeCheck(httpResponse.getStatusLine());
		HttpEntity responseEntity = httpResponse.getEntity();
		InputStream content = responseEntity.getContent();
		
		JsonReader reader = new JsonReader(new InputStreamReader(content));
		reader.beginObject();
		 while (reader.hasNext()) {
		     String name = reader.nextName();
		     if (name.equals("id") && reader.peek() != JsonToken.NULL) {
		         auth.setId(reader.nextString());
		     } else if (name.equals("refresh_token") && reader.peek() != JsonToken.NULL) {
		    	 auth.setRefresh_token(reader.nextString());
		     }  else if (name.equals("access_token") && reader.peek() != JsonToken.NULL) {
		    	 auth.setAccess_token(reader.nextString());
		     }  else if (name.equals("expires_in") && reader.peek() != JsonToken.NULL) {
		    	 auth.setExpires_in(reader.nextString());
		     }  else if (name.equals("token_type") && reader.peek() != JsonToken.NULL) {
		    	 auth.setToken_type(reader.nextString());
		     }  else if (name.equals("plan") && reader.peek() != JsonToken.NULL) {
		    	 auth.setPlan(reader.nextString());
		     }  else if (name.equals("state") && reader.peek() != JsonToken.NULL) {
		    	 auth.setState(reader.nextString());
		     } else {
		         reader.skipValue();
		     }
		 }
		 reader.endObject();
		 reader.close();
		
		return auth;
	}
	
	/**
	 * GETs the user's categories and parses the top-level array with parseCategories, so
	 * categories without a label are dropped. Only the connect timeout is set, at 6000 ms.
	 */
	public static ArrayList<Folder> getCategoriesListJSON(String authkey) throws IOException	{
		URL request_url = new URL("https://cloud.feedly.com/v3/categories");
		HttpURLConnection urlConnection = (HttpURLConnection) request_url.openConnection();
		urlConnection.setRequestProperty("Authorization", "OAuth " + authkey);
		urlConnection.setRequestProperty("User-Agent", Utils.getUserAgent());
		urlConnection.setConnectTimeout(6000);
		// The status is checked before getInputStream is called, so an error reply surfaces as
		// HttpStatusException carrying the code and message.
		statusCodeCheck(urlConnection.getResponseCode(), urlConnection.getResponseMessage());

        JsonReader reader = new JsonReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
		ArrayList<Folder> folders_array = parseCategories(reader);

		reader.close();
		
		return folders_array;
	}
	
	/**
	 * Reads one category object. The id is consumed and discarded, so only the label survives as
	 * the title. The title stays null when there is no label, and parseCategories relies on that
	 * to drop the entry.
	 */
	public static Folder parseCategory(JsonReader reader) throws IOException {
		Folder temp_folder = new Folder();
		
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("id") && reader.peek() != JsonToken.NULL) {
				reader.nextString();
			} else if (name.equals("label") && reader.peek() != JsonToken.NULL) {
				temp_folder.setTitle(reader.nextString());
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		
		return temp_folder;
	}
	
	/**
	 * GETs the subscription list, a top-level array, and turns each element into a
	 * FeedWithCategories through parseSubscrition.
	 */
	public static ArrayList<FeedWithCategories> getSubListJSON(String authkey) throws IOException
	{
		ArrayList<FeedWithCategories> feedsList = new ArrayList<FeedWithCategories>();
		
		URL request_url = new URL("https://cloud.feedly.com/v3/subscriptions");
		HttpURLConnection urlConnection = (HttpURLConnection) request_url.openConnection();
		urlConnection.setRequestProperty("Authorization", "OAuth " + authkey);
		urlConnection.setRequestProperty("User-Agent", Utils.getUserAgent());
		urlConnection.setConnectTimeout(6000);
		statusCodeCheck(urlConnection.getResponseCode(), urlConnection.getResponseMessage());

        JsonReader reader = new JsonReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
		reader.beginArray();
		while (reader.hasNext()) {
			feedsList.add(parseSubscrition(reader));
		}
		reader.endArray();
		reader.close();
		
		return feedsList;
	}
	
	/**
	 * The title is unescaped after Utils.replaceSpecialChars, so entities like "&amp;" become
	 * plain characters.
	 */
	public static FeedWithCategories parseSubscrition(JsonReader reader) throws IOException {
		// The subscription's "id" goes into the feed's feedurl field, and "website" goes into
		// htmlurl.
		FeedWithCategories feedWithCat = new FeedWithCategories();
		Feed feed = new Feed();
		
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("id") && reader.peek() != JsonToken.NULL) {
				feed.setFeedurl(reader.nextString());
			} else if (name.equals("title") && reader.peek() != JsonToken.NULL) {
				String title = reader.nextString();
				feed.setTitle(StringEscapeUtils.unescapeHtml4(Utils.replaceSpecialChars(title)));
			} else if (name.equals("website") && reader.peek() != JsonToken.NULL) {
				feed.setHtmlurl(reader.nextString());
			} else if (name.equals("sortid") && reader.peek() != JsonToken.NULL) {
				feed.setSortid(reader.nextString());
			} else if (name.equals("categories") && reader.peek() != JsonToken.NULL) {
				// The nested "categories" array is parsed with the same helper as the /categories
				// endpoint, so unlabeled entries are dropped here too.
				feedWithCat.setFolders(parseCategories(reader));
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		
		// Folder titles are joined with a "|" after each one, so categories "Tech" and "News" give
		// "Tech|News|" and set infolder to true. With no categories, folders is "" and infolder is
		// false.
		if (feedWithCat.getFolders().size() > 0)
		{
			String folder_strings[] = new String[feedWithCat.getFolders().size()];
			for (int i = 0; i < feedWithCat.getFolders().size(); i++) {
			    folder_strings[i] = feedWithCat.getFolders().get(i).getTitle();
			}
			feed.setFolders(buildStringFromStringArray(folder_strings));
			feed.setInfolder(true);
		} else {
			feed.setInfolder(false);
			feed.setFolders("");
		}
		
		feedWithCat.setFeed(feed);
		
		return feedWithCat;
	}
	
	/**
	 * Reads an array of category objects and keeps only those with a non-null title. An empty
	 * array gives an empty list.
	 */
	public static ArrayList<Folder> parseCategories(JsonReader reader) throws IOException {
		ArrayList<Folder> folderArray = new ArrayList<Folder>();
				
		reader.beginArray();
		while (reader.hasNext()) {
			Folder temp_folder = parseCategory(reader);
			if (temp_folder.getTitle() != null) {
				folderArray.add(temp_folder);
			}
		}
		reader.endArray();
		
		return folderArray;
	}
	
	/**
	 * Returns null when the reply has no "unreadcounts" key, and an empty list when that array has
	 * no feed entries with unread items.
	 */
	public static ArrayList<UnreadFeeds> getUnreadList(String authkey) throws IOException {
		ArrayList<UnreadFeeds> unreed_array = null;
		
		URL request_url = new URL("https://cloud.feedly.com/v3/markers/counts");
		HttpURLConnection urlConnection = (HttpURLConnection) request_url.openConnection();
		urlConnection.setRequestProperty("Authorization", "OAuth " + authkey);
		urlConnection.setRequestProperty("User-Agent", Utils.getUserAgent());
		urlConnection.setConnectTimeout(6000);
		statusCodeCheck(urlConnection.getResponseCode(), urlConnection.getResponseMessage());
		
		JsonReader reader = new JsonReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("unreadcounts")) {
				unreed_array = readUnreadArray(reader);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		
		reader.close();

		return unreed_array;
	}
	
	/**
	 * Keeps only streams whose id starts with "feed/" and whose count is above zero. For example,
	 * {"id":"feed/x","count":3} is kept, while the same id with count 0, or any other id prefix
	 * with count 5, is dropped. The "updated" value is stored as a string.
	 */
	public static ArrayList<UnreadFeeds> readUnreadArray(JsonReader reader) throws IOException {
		ArrayList<UnreadFeeds> feedsList = new ArrayList<UnreadFeeds>();
		reader.beginArray();
		while (reader.hasNext()) {
			UnreadFeeds unreadFeed = new UnreadFeeds();
			boolean not_system = false;
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("id") && reader.peek() != JsonToken.NULL) {
					String stream_id = reader.nextString();
					if (stream_id.startsWith("feed/")) {
						unreadFeed.setId(stream_id);
						not_system = true;
					}
				} else if (name.equals("count") && reader.peek() != JsonToken.NULL) {
					unreadFeed.setCount(reader.nextInt());
				} else if (name.equals("updated") && reader.peek() != JsonToken.NULL) {
					unreadFeed.setNewestItemTimestampUsec(reader.nextString());
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			if (not_system && (unreadFeed.getCount() > 0)) {
				feedsList.add(unreadFeed);
			}	
		}
		reader.endArray();
		return feedsList;
	}
	
	/**
	 * Fetches one page of entries for a stream and stores them in the database. The query is built
	 * from streamId (URL-encoded), unreadOnly (sent only when true), continuation, newerThan (only
	 * for a non-empty last_sync_time other than "0") and count. For example, "feed/abc" with
	 * onlyUnRead true, a null continuation and last sync "0" gives
	 * "?streamId=feed%2Fabc&unreadOnly=true&count=" followed by the per-request constant.
	 */
	public static ContinuationItems getFeedItems(String feed_id, String continuation, Boolean onlyUnRead, String authkey, Feed feed, String last_sync_time, DatabaseHandler db_handler) throws IOException {
		String url = "https://cloud.feedly.com/v3/streams/contents";
		url = url + "?streamId=" + URLEncoder.encode(feed_id, "UTF-8");
		if (onlyUnRead) {
			url = url + "&unreadOnly=true";
		}
		if ((continuation != null) && (!continuation.equals(""))) {
			// The continuation token is appended as received, without URL encoding.
			url = url + "&continuation=" + continuation;
		}
		if ((last_sync_time != null) && (last_sync_time.length() > 0) && (!last_sync_time.equals("0"))) {
			// Long.valueOf throws NumberFormatException for a non-numeric sync time, and that
			// happens before any connection is opened.
			url = url + "&newerThan=" + Long.valueOf(last_sync_time);
		}
		url = url + "&count=" + Constants._ITEMS_PER_REQUEST;
		
		URL request_url = new URL(url);
		HttpURLConnection urlConnection = (HttpURLConnection) request_url.openConnection();
		urlConnection.setRequestProperty("Authorization", "OAuth " + authkey);	//TOKEN
		urlConnection.setRequestProperty("User-Agent", Utils.getUserAgent());
		urlConnection.setConnectTimeout(6000);
		statusCodeCheck(urlConnection.getResponseCode(), urlConnection.getResponseMessage());
		
		JsonReader reader = new JsonReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
		ContinuationItems return_class = readHeader(reader, feed, Integer.valueOf(Constants._ITEMS_PER_REQUEST), db_handler);
		reader.close();
		
		return return_class;
	}
	
	/**
	 * Walks the stream-contents object key by key. Items are written to the database as they are
	 * read, so the order of "items" and "continuation" in the reply does not matter. The counter
	 * stays 0 and the continuation stays "-1" when their keys are absent.
	 */
	public static ContinuationItems readHeader(JsonReader reader, Feed feed, Integer number, DatabaseHandler db_handler) throws IOException {
		ContinuationItems c_item = new ContinuationItems();
		c_item.setContinuation("-1");
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("items") && reader.peek() != JsonToken.NULL) {
				c_item.setCounter(readItems(reader, feed, db_handler));
			} else if (name.equals("continuation") && reader.peek() != JsonToken.NULL) {
				c_item.setContinuation(reader.nextString());
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		
		return c_item;
	}
	
	/**
	 * Parses an array of entries and stores each one through db_handler.addItem, all on the same
	 * writable database inside one transaction. setTransactionSuccessful runs only after endArray
	 * succeeds, so an entry that fails to parse rolls back the whole batch. The returned count is
	 * the number of entries read.
	 */
	public static Integer readItems(JsonReader reader, Feed feed, DatabaseHandler db_handler) throws IOException {
		
		Integer counter = 0;
		reader.beginArray();
		SQLiteDatabase db = db_handler.getWritableDatabase();
		db.beginTransaction();
		try {
			while (reader.hasNext()) {
				FeedItem r_item = readItem(reader);
				// processItemForDB fills in the image URL, the summary and the feed id and title
				// before the row is added.
				db_handler.addItem(processItemForDB(r_item, feed), db);
				counter++;		
			}
			reader.endArray();
			db.setTransactionSuccessful();
		} finally {
			// a response cut short ends the transaction too, with nothing of it kept
			db.endTransaction();
		}
		
		return counter;
	}
	
	/**
	 * Maps one entry object onto a FeedItem. The origin, content and summary sub-objects are read
	 * field by field, the first alternate link gives the URL, and tags give the starred flag. Keys
	 * it does not know, and known keys with null values, are skipped.
	 */
	public static FeedItem readItem(JsonReader reader) throws IOException {
		FeedItem r_item = new FeedItem();
		
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("id")) {
				r_item.setItemid(reader.nextString());
			} else if (name.equals("title") && reader.peek() != JsonToken.NULL) {
				r_item.setTitle(StringEscapeUtils.unescapeHtml4(Utils.replaceSpecialChars(reader.nextString())));
			} else if (name.equals("unread") && reader.peek() != JsonToken.NULL) {
				r_item.setUnread(reader.nextBoolean());
			} else if (name.equals("author") && reader.peek() != JsonToken.NULL) {
				r_item.setAuthor(reader.nextString());
			} else if (name.equals("updated") && reader.peek() != JsonToken.NULL) {
				// "updated", "published" and "crawled" are all in milliseconds.
				r_item.setUpdatedOn(new Date(reader.nextLong()));
			} else if (name.equals("published") && reader.peek() != JsonToken.NULL) {
				// The publish time in milliseconds is kept both as the raw long timestamp and as a
				// Date.
				Long date_long = reader.nextLong();
				r_item.setTimestampUsec(date_long);
				r_item.setPublishedOn(new Date(date_long));
			} else if (name.equals("crawled") && reader.peek() != JsonToken.NULL) {
				r_item.setCrawledAt(new Date(reader.nextLong()));
			} else if (name.equals("origin") && reader.peek() != JsonToken.NULL) {
				reader.beginObject();
				while (reader.hasNext()) {
					name = reader.nextName();
					if (name.equals("htmlUrl") && reader.peek() != JsonToken.NULL) {
						r_item.setWebsite(reader.nextString());
					} else if (name.equals("title") && reader.peek() != JsonToken.NULL) {
						r_item.setFeedtitle(reader.nextString());
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} else if (name.equals("content") && reader.peek() != JsonToken.NULL) {
				reader.beginObject();
				while (reader.hasNext()) {
					name = reader.nextName();
					if (name.equals("content") && reader.peek() != JsonToken.NULL) {
						// Full content is set unconditionally, so it replaces a summary stored
						// earlier even when "summary" comes before "content" in the reply.
						r_item.setContent(reader.nextString());
					} else if (name.equals("direction") && reader.peek() != JsonToken.NULL) {
						r_item.setContentTextDirection(reader.nextString());
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} else if (name.equals("summary") && reader.peek() != JsonToken.NULL) {
				reader.beginObject();
				while (reader.hasNext()) {
					name = reader.nextName();
					if (name.equals("content") && reader.peek() != JsonToken.NULL) {
						String summary = reader.nextString();
						// the summary stands in only for a missing full content
						if (r_item.getContent() == null) r_item.setContent(summary);
					} else if (name.equals("direction") && reader.peek() != JsonToken.NULL) {
						// Summary and content both write the text direction, so whichever of the
						// two comes later in the object decides it.
						r_item.setContentTextDirection(reader.nextString());
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} else if (name.equals("alternate") && reader.peek() != JsonToken.NULL) {
				reader.beginArray();
				// An empty alternate array leaves the URL unset; otherwise the href of the first
				// link becomes the entry URL.
				if (reader.hasNext()) {
					reader.beginObject();
					while (reader.hasNext()) {
						name = reader.nextName();
						if (name.equals("href") && reader.peek() != JsonToken.NULL) {
							r_item.setUrl(reader.nextString());
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				}
				reader.endArray();
			} else if (name.equals("tags") && reader.peek() != JsonToken.NULL) {
				reader.beginArray();
				while (reader.hasNext()) {
					reader.beginObject();
					while (reader.hasNext()) {
						name = reader.nextName();
						if (name.equals("label") && reader.peek() != JsonToken.NULL) {
							// Only a tag label exactly equal to "global.saved" marks the entry as
							// starred; other labels are read and ignored.
							if (reader.nextString().equals("global.saved")) {
								r_item.setStared(true);
							}
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				}
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}
		
		reader.endObject();
		
		return r_item;
	}
	
    /**
     * GETs one page of entry ids for a stream. The Boolean is always written as unreadOnly=true or
     * false, and feed_number is passed as the count string unchanged. The continuation stays "-1"
     * when the reply omits it.
     */
    public static ContinuationIDs getIDSListForFeed(String authkey, String feed_id, Boolean unread, String feed_number, String continuation) throws IOException	{
    	
   	 ContinuationIDs cids = new ContinuationIDs();
   	 String url = "https://cloud.feedly.com/v3/streams/ids";
       try {
			url = url + "?streamId=" + URLEncoder.encode(feed_id, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			url = url + "?streamId=" + feed_id;
			e.printStackTrace();
		}
   	 url = url + "&unreadOnly=" + unread;
        if ((continuation != null) && (!continuation.equals("")))
        {
       	 url = url + "&continuation=" + continuation;
        }
   	 url = url + "&count=" + feed_number;
   	 
   	 URL request_url = new URL(url);
   	 HttpURLConnection urlConnection = (HttpURLConnection) request_url.openConnection();
   	 urlConnection.setRequestProperty("Authorization", "OAuth " + authkey);
   	 urlConnection.setRequestProperty("User-Agent", Utils.getUserAgent());
   	 urlConnection.setConnectTimeout(6000);
   	 statusCodeCheck(urlConnection.getResponseCode(), urlConnection.getResponseMessage());

		JsonReader reader = new JsonReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
   	 
   	 reader.beginObject();
   	 while (reader.hasNext()) {
   		String name = reader.nextName();
			if (name.equals("ids")) {
				cids.setIDs(readCids(reader));
			} else if (name.equals("continuation")) {
				cids.setContinuation(reader.nextString());
			} else {
				reader.skipValue();
			}
   	 }
   	 reader.endObject();
   	 reader.close();
   	 
   	 return cids;
    }
    
     /**
      * Reads a flat JSON array of id strings into a list, in reply order.
      */
     public static ArrayList<String> readCids(JsonReader reader) throws IOException {
   	 ArrayList<String> cids = new ArrayList<String>();
   	 reader.beginArray();
   	 while (reader.hasNext()) {
   		 cids.add(reader.nextString());
   	 }
   	 reader.endArray();
   	 return cids;
    }
    
    /**
     * POSTs the ids as JSON ({"ids":[...],"continuation":""}) to the multi-get endpoint. The reply
     * is a bare array of entries, so readItems parses it directly and stores every entry under the
     * given feed. Returns how many entries were stored; an empty id list sends "ids":[].
     */
    public static Integer getItemsByID(String authkey, ArrayList<String> item_ids, Feed feed, DatabaseHandler db_handler) throws IOException, JSONException {
    	String url = "https://cloud.feedly.com/v3/entries/.mget";
    	HttpClient httpclient = new DefaultHttpClient();
    	HttpPost httppost = new HttpPost(url);
    	httppost.setHeader("Authorization", "OAuth " + authkey);
 	 
    	JSONObject data = new JSONObject();
    	
    	JSONArray jArray = new JSONArray();
    	for (int i = 0; i < item_ids.size(); i++) {
    		jArray.put(item_ids.get(i));
    	}
    	
    	data.put("ids", jArray);
    	data.put("continuation", "");
       
    	StringEntity se = new StringEntity(data.toString());  
       se.setContentType(new BasicHeader("Content-Type", "application/json"));
       httppost.setEntity(se);
       
       
       HttpResponse httpResponse = httpclient.execute(httppost);
       statusCodeCheck(httpResponse.getStatusLine());
       HttpEntity responseEntity = httpResponse.getEntity();
       InputStream content = responseEntity.getContent();
       
     	 JsonReader reader = new JsonReader(new InputStreamReader(content));
     	 Integer items = readItems(reader, feed, db_handler);
     	 reader.close();
     	 
     	 return items;
    }
    
    /**
     * Sends a read-state change as JSON with action, type, the id list under feedIds, entryIds or
     * categoryIds (chosen by id_type), and asOf when it is non-empty. An id_type other than the
     * three constants adds no id list at all. statusCodeCheck throws on any status other than 200,
     * so the call either returns true or throws.
     */
    public static Boolean markAs(String authkey, List<String> ids, String action, String id_type, String asOf) throws IOException, JSONException {
   	 String url = "https://cloud.feedly.com/v3/markers";
   	 HttpClient httpclient = new DefaultHttpClient();
   	 HttpPost httppost = new HttpPost(url);
   	 httppost.setHeader("Authorization", "OAuth " + authkey);
    	 
   	 JSONObject data = new JSONObject();
   	 
   	 JSONArray jArray = new JSONArray(ids);
   	 
   	 data.put("action", action);
   	 data.put("type", id_type);
       
   	 if (id_type.equals(ID_TYPE_FEEDS)) {
   		 data.put("feedIds", jArray);
   	 } else if (id_type.equals(ID_TYPE_ENTRIES)) {
   		 data.put("entryIds", jArray);
   	 } else if (id_type.equals(ID_TYPE_CATEGORIES)) {
   		 data.put("categoryIds", jArray);
   	 }
   	 
   	 if (asOf != null && (asOf.length() > 0)) {
   		 data.put("asOf", asOf);
   	 }
       
   	 
   	 StringEntity se = new StringEntity(data.toString());  
   	 se.setContentType(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
   	 httppost.setEntity(se);
    	 
    	 
   	 HttpResponse httpResponse = httpclient.execute(httppost);
   	 statusCodeCheck(httpResponse.getStatusLine());   	 
   	 
   	 // consume the response body
   	 EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
   	 
   	 if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
   		 return true;
   	 }
   	 
   	 return false;
    }
    
    /**
     * Applies a tag to entries with a PUT of {"entryIds":[...]}. The tag id is trimmed and
     * URL-encoded into the path, so "a/b" becomes "a%2Fb". Returns true or throws, as markAs does.
     */
    public static Boolean tagAs(String authkey, List<String> ids, String tag_id) throws IOException, JSONException {
  	 
  	 try {
			tag_id = URLEncoder.encode(tag_id.trim(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
  	 String url = "https://cloud.feedly.com/v3/tags/" + tag_id;
  	 HttpClient httpclient = new DefaultHttpClient();
  	 HttpPut httpput = new HttpPut(url);
  	 httpput.setHeader("Authorization", "OAuth " + authkey);
   	 
  	 JSONObject data = new JSONObject();
   
  	 JSONArray jArray = new JSONArray(ids);
  	data.put("entryIds", jArray);
      
  	 StringEntity se = new StringEntity(data.toString());  
   se.setContentType(new BasicHeader("Content-Type", "application/json"));
   httpput.setEntity(se);
    	 
  	 HttpResponse httpResponse = httpclient.execute(httpput);
  	 statusCodeCheck(httpResponse.getStatusLine());  	 
  	 
  	 EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
  	 
  	 if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
  		 return true;
  	 }
  	 
  	 return false;
    }
    
    /**
     * Removes a tag from entries with a DELETE. The ids are joined with a comma after each one and
     * encoded as a single path segment, so ["a","b"] becomes "a,b," and then "a%2Cb%2C". The tag
     * id is encoded but not trimmed, unlike in tagAs.
     */
    public static Boolean unTag(String authkey, List<String> ids, String tag_id) throws IOException, JSONException {
   	 StringBuilder sb = new StringBuilder();
   	 for (String s : ids)
   	 {
   	     sb.append(s);
   	     sb.append(",");
   	 }
   	 
   	 try {
			tag_id = URLEncoder.encode(tag_id, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
   	 
   	 String url = "https://cloud.feedly.com/v3/tags/" + tag_id + "/" + URLEncoder.encode(sb.toString(),"UTF-8");
	 URL request_url = new URL(url);
	 // This connection is opened and closed without reading its status; the returned result comes
	 // only from the HttpClient DELETE below.
	 HttpURLConnection httpCon = (HttpURLConnection) request_url.openConnection();
	 httpCon.setRequestProperty("Authorization", "OAuth " + authkey);
	 httpCon.setRequestMethod("DELETE");

	 httpCon.connect();
	 httpCon.disconnect();
   	 
		HttpClient httpclient = new DefaultHttpClient();
		HttpDelete httpDelete = new HttpDelete(url);
		httpDelete.addHeader("Authorization", "OAuth " + authkey);
		HttpResponse httpResponse = httpclient.execute(httpDelete);
		statusCodeCheck(httpResponse.getStatusLine());  	 
		 
		EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		 
		if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
			return true;
		}
		 
		return false;
    }
    
    /**
     * Subscribes with a POST of {"id":feed_id}, adding "title" only when it is non-null and
     * non-empty. Returns true or throws on any status other than 200.
     */
    public static Boolean subscribeToFeed(String authkey, String feed_id, String title) throws IOException, JSONException {
   	 String url = "https://cloud.feedly.com/v3/subscriptions";
   	 HttpClient httpclient = new DefaultHttpClient();
   	 HttpPost httppost = new HttpPost(url);
   	 httppost.setHeader("Authorization", "OAuth " + authkey);
    	 
   	 JSONObject data = new JSONObject();
   
   	data.put("id", feed_id);
      
   	 if ((title != null) && (title.length() > 0)) {
   		data.put("title", title);
   	 }
    	 
   	 StringEntity se = new StringEntity(data.toString());  
   	se.setContentType(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
   	httppost.setEntity(se);
    	 
   	HttpResponse httpResponse = httpclient.execute(httppost);
     statusCodeCheck(httpResponse.getStatusLine());
     
     EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
     
     if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
    	 return true;
     }
     
     return false;
    }
    
    /**
     * Unsubscribes with a DELETE to the subscriptions path plus the URL-encoded feed id. The reply
     * body is not read. Returns true or throws.
     */
    public static Boolean uhnsubscribeFromFeed(String authkey, String feed_id, String title) throws IOException, JSONException {
   	 String url = "https://cloud.feedly.com/v3/subscriptions";
   	 
   	 try {
			feed_id = URLEncoder.encode(feed_id, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
   	 url = url+"/"+feed_id;
    	 
   	 HttpClient httpclient = new DefaultHttpClient();
   	 HttpDelete httpDelete = new HttpDelete(url);
   	 httpDelete.setHeader("Authorization", "OAuth " + authkey);
    	 
   	 HttpResponse httpResponse = httpclient.execute(httpDelete);
     statusCodeCheck(httpResponse.getStatusLine());
     
     if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
    	 return true;
     }
     
     return false;
    }	
	
    /**
     * Only status 200 passes; any other code, 204 included, throws HttpStatusException with the
     * reason phrase, the code and an empty third argument.
     */
    public static void statusCodeCheck(StatusLine httpResponse) throws HttpStatusException {
    	 if (httpResponse.getStatusCode() != HttpURLConnection.HTTP_OK)
    	 {
    		 throw new HttpStatusException(httpResponse.getReasonPhrase(), httpResponse.getStatusCode(), "");
    	 }
    }
    
    /**
     * The same 200-only rule for HttpURLConnection replies, using the given message as the reason.
     */
    public static void statusCodeCheck(int response_code, String response_msg) throws HttpStatusException {
   	 if (response_code != HttpURLConnection.HTTP_OK)
   	 {
   		 throw new HttpStatusException(response_msg, response_code, "");
   	 }
    }
    
    /**
     * Appends a "|" after every element, including the last. An empty array gives "", and a null
     * element is appended as the text "null".
     */
    public static String buildStringFromStringArray(String[] folders)	{
    	StringBuilder sb = new StringBuilder();
    	for (String s : folders)
    	{
    	    sb.append(s);
    	    sb.append("|");
    	}
    	return sb.toString();
    }
    
    /**
     * Prepares a parsed entry for storage. It takes the first img src from the content, builds a
     * plain-text summary, and stamps the entry with the local feed's id and title. A null item is
     * returned as null, and a null content leaves the image and summary unset.
     */
    private static FeedItem processItemForDB(FeedItem item, Feed feed) {
		if (item != null) {
			// The non-greedy pattern accepts single or double quotes, so "<img class='x'
			// src=\"a.png\">" yields "a.png"; only the first match is used.
			Pattern p = Pattern.compile("<img.*?src=[\"'](.+?)[\"'].*?>");
			if (item.getContent() != null) {
				Matcher m = p.matcher(item.getContent());
				if (m.find()) {
					item.setImageURL(m.group(1));
				}

				// The 2000-character cut is made before tags are stripped, so markup counts toward
				// the limit and the summary can be much shorter. For example, "<p>A &amp; B</p>"
				// becomes "A & B".
				item.setSummary(StringEscapeUtils.unescapeHtml4(StringUtils.substring(item.getContent(), 0, 2000).replaceAll("<.+?>", "")));
			}

			// The local feed title replaces the origin title set in readItem. With a null feed,
			// the origin title and an unset feed id are kept.
			if (feed != null) {
				item.setFeed_app_id(feed.getId());
				item.setFeedtitle(feed.getTitle());
			}
		}
		
		return item;
	}

	/**
	 * Joins the folder titles in the same "|"-terminated form, so folders "Tech" and "News" give
	 * "Tech|News|". An empty list gives "", and a null title is written as "null".
	 */
	public static String buildStringFromFolders(ArrayList<Folder> folders) {
		ArrayList<String> folder_string = new ArrayList<String>();
		for (Folder folder : folders)
		{
			folder_string.add(folder.getTitle());
		}
		return buildStringFromStringArray(folder_string.toArray(new String[folders.size()]));
	}
}

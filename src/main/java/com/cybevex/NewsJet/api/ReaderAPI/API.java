package com.cybevex.NewsJet.api.ReaderAPI;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.cybevex.NewsJet.DB.DatabaseHandler;
import com.cybevex.NewsJet.DB.Feed;
import com.cybevex.NewsJet.DB.FeedItem;
import com.cybevex.NewsJet.DB.FeedWithCategories;
import com.cybevex.NewsJet.DB.Folder;
import com.cybevex.NewsJet.DB.UnreadFeeds;
import com.cybevex.NewsJet.MarkAs;
import com.cybevex.NewsJet.Utils;
import com.cybevex.NewsJet.api.FeedlyAPI.API.ContinuationIDs;
import com.cybevex.NewsJet.api.FeedlyAPI.API.ContinuationItems;
import com.cybevex.NewsJet.api.Services;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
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
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The Reader-style API (Google Reader's ClientLogin and /reader/api/0 calls) that BazQux,
 * InoReader and The Old Reader speak. Items are stored under their long id
 * "tag:google.com,2005:reader/item/" + 16 hex digits; stream/items/ids gives the short decimal
 * form, which ShortID2Long turns into the long one.
 */
public class API {

	public static String TAG = "NewsJet-Reader-API";

	public static final String ITEM_ID_PREFIX = "tag:google.com,2005:reader/item/";
	public static final String STATE_READ = "user/-/state/com.google/read";
	public static final String STATE_STARRED = "user/-/state/com.google/starred";
	static final String _API_URL = "/reader/api/0";
	static final String _LOGIN_URL = "/accounts/ClientLogin";
	/**
	 * Page size of stream contents and batch size of contents by ids; page size of id lists.
	 */
	public static final Integer _ITEMS_PER_REQUEST = 20;
	public static final Integer _IDS_PER_REQUEST = 1000;

	/**
	 * Each service's API host; null for any other service.
	 */
	public static String getBaseURL(String service) {
		if (Services.BAZQUX.equals(service)) {
			return "https://bazqux.com";
		} else if (Services.INOREADER.equals(service)) {
			return "https://www.inoreader.com";
		} else if (Services.THEOLDREADER.equals(service)) {
			return "https://theoldreader.com";
		}
		return null;
	}

	/**
	 * Every service the app syncs keeps starred items; an absent or unknown service (the widget
	 * passes none) gets no star menu.
	 */
	public static Boolean starredSupported(String service) {
		return Services.BAZQUX.equals(service) || Services.INOREADER.equals(service) || Services.THEOLDREADER.equals(service)
				|| Services.TTRSS.equals(service) || Services.FEEDLY.equals(service);
	}

	/**
	 * A Reader short decimal id becomes the long form, the 64 bits in hex, so "-1" gives
	 * "tag:google.com,2005:reader/item/ffffffffffffffff". Ids of TT-RSS and Feedly, and ids
	 * already long, come back unchanged.
	 */
	public static String ShortID2Long(String id, String service) {
		if (Services.TTRSS.equals(service) || Services.FEEDLY.equals(service) || id.startsWith(ITEM_ID_PREFIX)) {
			return id;
		}
		return ITEM_ID_PREFIX + String.format("%016x", Long.parseLong(id));
	}

	/**
	 * ClientLogin: posts Email and Passwd and returns the Auth value of the reply lines
	 * "SID=..", "LSID=..", "Auth=..". A refused login (401 or 403) throws HttpStatusException.
	 */
	public static String getGoogleAuthKey(String baseURL, String user, String pass, String service) throws IOException {
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("Email", user));
		postParameters.add(new BasicNameValuePair("Passwd", pass));
		String reply = post(baseURL + _LOGIN_URL, null, postParameters);
		for (String line : reply.split("\n")) {
			if (line.startsWith("Auth=")) {
				return line.substring(5).trim();
			}
		}
		throw new IOException("No Auth in the ClientLogin reply");
	}

	/**
	 * Labels of the tag list become folders titled with the label's name, so
	 * "user/1005/label/Tech" gives "Tech"; states such as starred are left out.
	 */
	public static ArrayList<Folder> getTagList(String baseURL, String authkey, String service) throws IOException {
		ArrayList<Folder> folders = new ArrayList<Folder>();
		JsonReader reader = get(baseURL + _API_URL + "/tag/list?output=json", authkey);
		reader.beginObject();
		while (reader.hasNext()) {
			if (reader.nextName().equals("tags")) {
				reader.beginArray();
				while (reader.hasNext()) {
					Folder folder = new Folder();
					reader.beginObject();
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("id") && reader.peek() != JsonToken.NULL) {
							String id = reader.nextString();
							if (id.contains("/label/")) {
								folder.setTitle(id.substring(id.indexOf("/label/") + 7));
							}
						} else if (name.equals("sortid") && reader.peek() != JsonToken.NULL) {
							folder.setSortid(reader.nextString());
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
					if (folder.getTitle() != null) {
						folders.add(folder);
					}
				}
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		reader.close();
		return folders;
	}

	/**
	 * Subscriptions with their labels. The feed url is the stream id ("feed/<url>"), and folders
	 * are joined as Feedly does ("Tech|"), "" when the feed is in none.
	 */
	public static ArrayList<FeedWithCategories> getSubList(String baseURL, String authkey, String service) throws IOException {
		ArrayList<FeedWithCategories> feedsList = new ArrayList<FeedWithCategories>();
		JsonReader reader = get(baseURL + _API_URL + "/subscription/list?output=json", authkey);
		reader.beginObject();
		while (reader.hasNext()) {
			if (reader.nextName().equals("subscriptions")) {
				reader.beginArray();
				while (reader.hasNext()) {
					FeedWithCategories feedWithCat = new FeedWithCategories();
					Feed feed = new Feed();
					reader.beginObject();
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("id") && reader.peek() != JsonToken.NULL) {
							feed.setFeedurl(reader.nextString());
						} else if (name.equals("title") && reader.peek() != JsonToken.NULL) {
							feed.setTitle(StringEscapeUtils.unescapeHtml4(Utils.replaceSpecialChars(reader.nextString())));
						} else if (name.equals("htmlUrl") && reader.peek() != JsonToken.NULL) {
							feed.setHtmlurl(reader.nextString());
						} else if (name.equals("sortid") && reader.peek() != JsonToken.NULL) {
							feed.setSortid(reader.nextString());
						} else if (name.equals("categories") && reader.peek() != JsonToken.NULL) {
							reader.beginArray();
							while (reader.hasNext()) {
								Folder folder = new Folder();
								reader.beginObject();
								while (reader.hasNext()) {
									if (reader.nextName().equals("label") && reader.peek() != JsonToken.NULL) {
										folder.setTitle(reader.nextString());
									} else {
										reader.skipValue();
									}
								}
								reader.endObject();
								if (folder.getTitle() != null) {
									feedWithCat.getFolders().add(folder);
								}
							}
							reader.endArray();
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
					feed.setInfolder(feedWithCat.getFolders().size() > 0);
					feed.setFolders(com.cybevex.NewsJet.api.FeedlyAPI.API.buildStringFromFolders(feedWithCat.getFolders()));
					feedWithCat.setFeed(feed);
					feedsList.add(feedWithCat);
				}
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		reader.close();
		return feedsList;
	}

	/**
	 * Unread counts of feeds ("feed/..." streams with a count above 0); labels and states are
	 * left out.
	 */
	public static ArrayList<UnreadFeeds> getUnreadList(String baseURL, String authkey, String service) throws IOException {
		ArrayList<UnreadFeeds> feedsList = new ArrayList<UnreadFeeds>();
		JsonReader reader = get(baseURL + _API_URL + "/unread-count?output=json", authkey);
		reader.beginObject();
		while (reader.hasNext()) {
			if (reader.nextName().equals("unreadcounts")) {
				reader.beginArray();
				while (reader.hasNext()) {
					UnreadFeeds unreadFeed = new UnreadFeeds();
					reader.beginObject();
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("id") && reader.peek() != JsonToken.NULL) {
							unreadFeed.setId(reader.nextString());
						} else if (name.equals("count") && reader.peek() != JsonToken.NULL) {
							unreadFeed.setCount(reader.nextInt());
						} else if (name.equals("newestItemTimestampUsec") && reader.peek() != JsonToken.NULL) {
							unreadFeed.setNewestItemTimestampUsec(reader.nextString());
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
					if (unreadFeed.getId() != null && unreadFeed.getId().startsWith("feed/") && unreadFeed.getCount() > 0) {
						feedsList.add(unreadFeed);
					}
				}
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		reader.close();
		return feedsList;
	}

	/**
	 * One page of a stream's items, stored against feed as they are read. The continuation is
	 * "-1" after the last page.
	 */
	public static ContinuationItems getFeedItems(String baseURL, String authkey, String stream_id, String continuation, Boolean onlyUnRead, Feed feed, DatabaseHandler db_handler) throws IOException {
		String url = baseURL + _API_URL + "/stream/contents/" + URLEncoder.encode(stream_id, "UTF-8") + "?output=json&n=" + _ITEMS_PER_REQUEST;
		if (onlyUnRead) {
			url = url + "&xt=" + URLEncoder.encode(STATE_READ, "UTF-8");
		}
		if (continuation != null && !continuation.equals("-1")) {
			url = url + "&c=" + URLEncoder.encode(continuation, "UTF-8");
		}
		ContinuationItems c_item = new ContinuationItems();
		JsonReader reader = get(url, authkey);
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
		reader.close();
		return c_item;
	}

	/**
	 * One page of a stream's short item ids (stream/items/ids); the continuation is "-1" after
	 * the last page.
	 */
	public static ContinuationIDs getItemIDs(String baseURL, String authkey, String stream_id, Boolean onlyUnRead, String continuation) throws IOException {
		String url = baseURL + _API_URL + "/stream/items/ids?output=json&s=" + URLEncoder.encode(stream_id, "UTF-8") + "&n=" + _IDS_PER_REQUEST;
		if (onlyUnRead) {
			url = url + "&xt=" + URLEncoder.encode(STATE_READ, "UTF-8");
		}
		if (continuation != null && !continuation.equals("-1")) {
			url = url + "&c=" + URLEncoder.encode(continuation, "UTF-8");
		}
		ContinuationIDs cids = new ContinuationIDs();
		cids.setIDs(new ArrayList<String>());
		JsonReader reader = get(url, authkey);
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("itemRefs") && reader.peek() != JsonToken.NULL) {
				reader.beginArray();
				while (reader.hasNext()) {
					reader.beginObject();
					while (reader.hasNext()) {
						if (reader.nextName().equals("id")) {
							cids.getIDs().add(reader.nextString());
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				}
				reader.endArray();
			} else if (name.equals("continuation") && reader.peek() != JsonToken.NULL) {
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
	 * Fetches the items with the given ids (stream/items/contents) and stores them against feed,
	 * or, when feed is null, against the stored feed of each item's origin. Returns the number
	 * read.
	 */
	public static Integer getItemsByID(String baseURL, String authkey, List<String> ids, Feed feed, DatabaseHandler db_handler) throws IOException {
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		for (String id : ids) {
			postParameters.add(new BasicNameValuePair("i", id));
		}
		JsonReader reader = new JsonReader(new StringReader(post(baseURL + _API_URL + "/stream/items/contents?output=json", authkey, postParameters)));
		Integer counter = 0;
		reader.beginObject();
		while (reader.hasNext()) {
			if (reader.nextName().equals("items")) {
				counter = readItems(reader, feed, db_handler);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		reader.close();
		return counter;
	}

	/**
	 * edit-tag: type MarkAs.AS_READ / AS_UNREAD adds / removes the read state of the items,
	 * AS_STARED / AS_UNSTARED the starred one. True when the server replies OK.
	 */
	public static Boolean markAs(String baseURL, String authkey, List<String> ids, String type, String service) throws IOException {
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		for (String id : ids) {
			postParameters.add(new BasicNameValuePair("i", id));
		}
		String state = (type.equals(MarkAs.AS_READ) || type.equals(MarkAs.AS_UNREAD)) ? STATE_READ : STATE_STARRED;
		Boolean add = type.equals(MarkAs.AS_READ) || type.equals(MarkAs.AS_STARED);
		postParameters.add(new BasicNameValuePair(add ? "a" : "r", state));
		return post(baseURL + _API_URL + "/edit-tag", authkey, postParameters).trim().equals("OK");
	}

	/**
	 * Marks everything in the stream (a feed's "feed/<url>" or a folder's "user/-/label/<title>")
	 * up to now as read.
	 */
	public static Boolean markAllAsRead(String baseURL, String authkey, String stream_id, String service) throws IOException {
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("s", stream_id));
		postParameters.add(new BasicNameValuePair("ts", String.valueOf(System.currentTimeMillis() * 1000)));
		return post(baseURL + _API_URL + "/mark-all-as-read", authkey, postParameters).trim().equals("OK");
	}

	/**
	 * Quick add of a feed url; true when the server found a feed there.
	 */
	public static Boolean subscribeToFeed(String baseURL, String authkey, String url, String service) throws IOException {
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("quickadd", url));
		JsonReader reader = new JsonReader(new StringReader(post(baseURL + _API_URL + "/subscription/quickadd?output=json", authkey, postParameters)));
		Integer found = 0;
		reader.beginObject();
		while (reader.hasNext()) {
			if (reader.nextName().equals("numResults")) {
				found = reader.nextInt();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		reader.close();
		return found > 0;
	}

	/**
	 * feedurl is the stream id ("feed/<url>") the sync stored.
	 */
	public static Boolean unsubscribeFromFeed(String baseURL, String authkey, String feedurl, String service) throws IOException {
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("ac", "unsubscribe"));
		postParameters.add(new BasicNameValuePair("s", feedurl));
		return post(baseURL + _API_URL + "/subscription/edit", authkey, postParameters).trim().equals("OK");
	}

	/**
	 * GET with the auth header; the body as JSON.
	 */
	static JsonReader get(String url, String authkey) throws IOException {
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
		urlConnection.setRequestProperty("Authorization", "GoogleLogin auth=" + authkey);
		urlConnection.setRequestProperty("User-Agent", Utils.getUserAgent());
		urlConnection.setConnectTimeout(6000);
		com.cybevex.NewsJet.api.FeedlyAPI.API.statusCodeCheck(urlConnection.getResponseCode(), urlConnection.getResponseMessage());
		return new JsonReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
	}

	/**
	 * Form POST, with the auth header when authkey is given; the body as text.
	 */
	static String post(String url, String authkey, List<NameValuePair> postParameters) throws IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		if (authkey != null) {
			httppost.setHeader("Authorization", "GoogleLogin auth=" + authkey);
		}
		httppost.setHeader("User-Agent", Utils.getUserAgent());
		httppost.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
		HttpResponse httpResponse = httpclient.execute(httppost);
		com.cybevex.NewsJet.api.FeedlyAPI.API.statusCodeCheck(httpResponse.getStatusLine());
		return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
	}

	/**
	 * All items of one reply are stored in one transaction.
	 */
	public static Integer readItems(JsonReader reader, Feed feed, DatabaseHandler db_handler) throws IOException {
		Integer counter = 0;
		reader.beginArray();
		SQLiteDatabase db = db_handler.getWritableDatabase();
		db.beginTransaction();
		try {
			while (reader.hasNext()) {
				db_handler.addItem(processItemForDB(readItem(reader), feed, db_handler), db);
				counter++;
			}
			reader.endArray();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return counter;
	}

	/**
	 * One item of stream contents. Its categories carry its state: ".../state/com.google/read"
	 * makes it read, ".../state/com.google/starred" starred. published and updated are seconds.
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
			} else if (name.equals("author") && reader.peek() != JsonToken.NULL) {
				r_item.setAuthor(reader.nextString());
			} else if (name.equals("published") && reader.peek() != JsonToken.NULL) {
				r_item.setPublishedOn(new Date(reader.nextLong() * 1000));
			} else if (name.equals("updated") && reader.peek() != JsonToken.NULL) {
				r_item.setUpdatedOn(new Date(reader.nextLong() * 1000));
			} else if (name.equals("crawlTimeMsec") && reader.peek() != JsonToken.NULL) {
				r_item.setCrawledAt(new Date(reader.nextLong()));
			} else if (name.equals("timestampUsec") && reader.peek() != JsonToken.NULL) {
				r_item.setTimestampUsec(reader.nextLong());
			} else if (name.equals("categories") && reader.peek() != JsonToken.NULL) {
				reader.beginArray();
				while (reader.hasNext()) {
					String category = reader.nextString();
					if (category.endsWith("/state/com.google/read")) {
						r_item.setUnread(false);
					} else if (category.endsWith("/state/com.google/starred")) {
						r_item.setStared(true);
					}
				}
				reader.endArray();
			} else if (name.equals("alternate") && reader.peek() != JsonToken.NULL) {
				reader.beginArray();
				while (reader.hasNext()) {
					reader.beginObject();
					while (reader.hasNext()) {
						if (reader.nextName().equals("href") && r_item.getUrl() == null) {
							r_item.setUrl(reader.nextString());
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				}
				reader.endArray();
			} else if ((name.equals("summary") || name.equals("content")) && reader.peek() != JsonToken.NULL) {
				reader.beginObject();
				while (reader.hasNext()) {
					name = reader.nextName();
					if (name.equals("content") && reader.peek() != JsonToken.NULL) {
						r_item.setContent(reader.nextString());
					} else if (name.equals("direction") && reader.peek() != JsonToken.NULL) {
						r_item.setContentTextDirection(reader.nextString());
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} else if (name.equals("origin") && reader.peek() != JsonToken.NULL) {
				reader.beginObject();
				while (reader.hasNext()) {
					name = reader.nextName();
					if (name.equals("streamId") && reader.peek() != JsonToken.NULL) {
						r_item.setFeedid(reader.nextString());
					} else if (name.equals("title") && reader.peek() != JsonToken.NULL) {
						r_item.setFeedtitle(reader.nextString());
					} else if (name.equals("htmlUrl") && reader.peek() != JsonToken.NULL) {
						r_item.setWebsite(reader.nextString());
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
		return r_item;
	}

	/**
	 * First img src as the image, the first 2000 characters without tags as the summary, as
	 * FeedlyAPI does. A null feed means the stored feed of the item's origin stream.
	 */
	private static FeedItem processItemForDB(FeedItem item, Feed feed, DatabaseHandler db_handler) {
		Pattern p = Pattern.compile("<img.*?src=[\"'](.+?)[\"'].*?>");
		if (item.getContent() != null) {
			Matcher m = p.matcher(item.getContent());
			if (m.find()) {
				item.setImageURL(m.group(1));
			}
			item.setSummary(StringEscapeUtils.unescapeHtml4(StringUtils.substring(item.getContent(), 0, 2000).replaceAll("<.+?>", "")));
		}
		if (feed == null && item.getFeedid() != null) {
			feed = db_handler.getFeedbyFeedURL(item.getFeedid());
		}
		if (feed != null) {
			item.setFeed_app_id(feed.getId());
			item.setFeedtitle(feed.getTitle());
		}
		return item;
	}
}

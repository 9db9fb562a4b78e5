/*
 * Feedly API settings: client credentials, the base host, and relative v3 endpoint paths that are
 * appended to it. It also holds page-size limits.
 */
package com.cybevex.NewsJet.api.FeedlyAPI;

public class Constants {

    static final String _CLIENT_ID = "YOUR_FEEDLY_CLIENT_ID";
    static final String _CLIENT_SECRET = "YOUR_FEEDLY_CLIENT_SECRET";
    static final String _BASEURL = "https://cloud.feedly.com";
    static final String _REDIRECT_URL = "http://localhost";
    static final String _AUTH_URL = "/v3/auth/auth";
    static final String _TOKEN_URL = "/v3/auth/token";
    static final String _SUBSCRITIONS_URL = "/v3/subscriptions";
    static final String _TAG_URL ="/v3/tags";
    static final String _CATEGORIES_URL ="/v3/categories";
    static final String _UNREAD_URL = "/v3/markers/counts";
    static final String _STEAM_IDS_URL = "/v3/streams/ids";
    static final String _MARK_URL = "/v3/markers";
    static final String _STEAM_CONTENTS_URL = "/v3/streams/contents";
    /**
     * Page sizes are kept as strings: 50 items per content request and 1000 ids per id request.
     */
    public static final String _ITEMS_PER_REQUEST = "50";
    public static final String _IDS_PER_REQUEST = "1000";
    /**
     * Same path as _SUBSCRITIONS_URL.
     */
    static final String _SUBSCRIBE_URL = "/v3/subscriptions";
    static final String _ENTRIES_CONTENTS_URL = "/v3/entries/.mget";
}

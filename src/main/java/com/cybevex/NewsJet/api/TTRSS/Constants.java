/*
 * Shared settings for server requests: minimum API level, endpoint path and page size.
 */
package com.cybevex.NewsJet.api.TTRSS;

public class Constants {
	static public String _MIN_API_LEVEL = "1";
	static public String _API_URL = "/api/";
	static public Integer _ITEMS_PER_REQUEST_LIMIT = 60;
}

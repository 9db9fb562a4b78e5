/*
 * Holds the app version and a user agent built from it once, at class load.
 */
package com.cybevex.NewsJet;

public class Constants {
	public static String version = "3.0";
	public static String userAgent = "NewsJet/"+version +" (reader-app.example)"; 
}

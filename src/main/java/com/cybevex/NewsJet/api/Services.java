/*
 * Display names for each supported sync service, held as mutable public static strings.
 */
package com.cybevex.NewsJet.api;

public class Services {
    public static String BAZQUX = "BazQux";
    public static String INOREADER = "InoReader";
    public static String THEOLDREADER = "The Old Reader";
    public static String FEEDLY = "Feedly";
    public static String TTRSS = "Tiny Tiny RSS";
}

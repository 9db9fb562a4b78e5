/*
 * Turns the sync interval preference into sync settings for an account on the app's content
 * provider authority. A non-zero interval makes the account syncable and enables automatic and
 * periodic syncs; zero removes the periodic sync and turns automatic sync off.
 */
package com.cybevex.NewsJet;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class Schedule
{
    private static String TAG = "NewsJet-Schedule";

    public static void sheduleUpdate(Context context, Account account)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The interval is stored as a string and passed to addPeriodicSync, which takes seconds; a
        // non-numeric value makes Long.valueOf throw NumberFormatException.
        Long syncInterval = Long.valueOf(prefs.getString("pref_key_sync_interval", "0"));
        Long lastSync = Long.valueOf(prefs.getString("lastSync", "0"));

        if (syncInterval != 0)
        {
            ContentResolver.setIsSyncable(account, "com.cybevex.NewsJet.contentprovider", 1);
            ContentResolver.setSyncAutomatically(account, "com.cybevex.NewsJet.contentprovider", true);

            // Calling this again with the same account, authority and empty extras replaces the
            // period instead of adding a second sync.
            ContentResolver.addPeriodicSync(account, "com.cybevex.NewsJet.contentprovider", new Bundle(), syncInterval);
        } else
        {
            // Removal must use the same empty extras as the add above, or the periodic sync is not
            // matched.
            ContentResolver.removePeriodicSync(account, "com.cybevex.NewsJet.contentprovider", new Bundle());
            ContentResolver.setSyncAutomatically(account, "com.cybevex.NewsJet.contentprovider", false);
        }
    }
}

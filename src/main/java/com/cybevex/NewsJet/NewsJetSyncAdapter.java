/*
 * Performs one background sync of an account's feeds for the Android sync framework. onPerformSync
 * reads the notification, prefetch and Wi-Fi-only preferences, checks connectivity and fetches an
 * auth token. It then calls the chosen backend's sync when no lastSync time is stored, or its
 * reSync with that time otherwise. The notification manager, builder, notifyID and notify flag are
 * handed to the backend and Prefetch calls, so they and this method update one shared
 * notification. Only a run whose backend call returns stores its start time as lastSync; errors
 * are broadcast and shown, and authentication failures cause the cached token to be invalidated.
 */
package com.cybevex.NewsJet;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.cybevex.NewsJet.api.FeedlyAPI.FeedlyAPI;
import com.cybevex.NewsJet.api.ReaderAPI.GoogleReaderAPI;
import com.cybevex.NewsJet.api.Services;
import com.cybevex.NewsJet.api.TTRSS.TTRSSAPI;
import com.cybevex.NewsJet.prefetch.Prefetch;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;

import org.json.JSONException;

/**
 * Runs one sync for an account. The ARG_ACCOUNT_SERVICE user data picks the backend: FeedlyAPI,
 * TTRSSAPI, or GoogleReaderAPI for any other value. Progress goes out as
 * "com.cybevex.NewsJet.SYNC" broadcasts with status start, ok or error, and also as one
 * notification when that is enabled.
 */
public class NewsJetSyncAdapter extends AbstractThreadedSyncAdapter
{
    private static final String TAG = "NewsJet-NewsJetSyncAdapter";
    /**
     * Used to fetch the auth token, to read the account's user data and to invalidate a rejected
     * token.
     */
    private final AccountManager mAccountManager;

    /**
     * Set anew at the start of each onPerformSync and passed to the backend and prefetch calls,
     * which update the same notification.
     */
    NotificationManager mNM;
    NotificationCompat.Builder mBuilder;

    /**
     * Every notify call here uses this ID, so each update replaces the single sync notification
     * instead of posting another.
     */
    int notifyID = 1;
    /**
     * Copied from pref_key_notification at the start of each sync; when false, no notification is
     * posted or updated anywhere in the run.
     */
    Boolean notify = false;


    public NewsJetSyncAdapter(Context context, boolean autoInitialize)
    {
        // autoInitialize is handed to the framework unchanged; NewsJetSyncService passes true.
        super(context, autoInitialize);
        mAccountManager = AccountManager.get(context);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult)
    {

        Crashlytics.start(getContext());

        mNM = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(getContext());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        notify = prefs.getBoolean("pref_key_notification", false);
        Boolean prefetch = prefs.getBoolean("pref_key_prefetch_feeds", false);


        Intent resultIntent = new Intent(getContext(), FeedListActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext());
        stackBuilder.addParentStack(FeedListActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // Tapping the notification opens FeedListActivity on top of its parent stack;
        // FLAG_UPDATE_CURRENT reuses the PendingIntent for request code 0 and refreshes its
        // extras.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        if (notify)
        {
            mBuilder.setContentTitle(getContext().getString(R.string.notif_sync_title))
                    .setContentText(getContext().getString(R.string.notif_in_progress))
                    .setSmallIcon(R.drawable.ic_stat_notif_logo);

            // A max of zero with indeterminate set shows a moving bar with no percentage until the
            // finish or finally code clears it with indeterminate false.
            mBuilder.setProgress(0, 0, true);
            mBuilder.setContentIntent(resultPendingIntent);

            mNM.notify(notifyID, mBuilder.build());
        }


        String authToken = null;

        PowerManager mgr =
                (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock =
                mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NewsJet-NewsJetSyncAdapter");

        WifiManager wm =
                (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock =
                wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "NewsJet-NewsJetSyncAdapter");

        // Taken before any network call, so the stored lastSync marks when this run began rather
        // than when it ended.
        Long sync_date = new Date().getTime();


        try
        {
            if (notify)
            {
                // Keeps the notification from being swiped away while the sync runs; the finally
                // block turns this off again on every path.
                mBuilder.setOngoing(true);
            }

            getContext().sendBroadcast(new Intent("com.cybevex.NewsJet.SYNC").putExtra("status", "start"));

            // A sync the user requested skips the Wi-Fi-only check; automatic syncs honor it, with
            // Wi-Fi-only on by default. The exception thrown here reaches the generic catch, which
            // reports the no_wifi text without logging the exception to Crashlytics.
            if (!extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false))
            {
                ConnectivityManager connManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (prefs.getBoolean("pref_key_sync_wifi_only", true) && !mWifi.isConnected())
                {
                    throw new Exception(getContext().getString(R.string.no_wifi));
                }
            }

            // Blocks the sync thread until the authenticator returns a token; true lets the
            // framework notify the user when authentication fails. Its failures land in the catch
            // blocks below.
            authToken = mAccountManager.blockingGetAuthToken(account,
                    "Full access", true);

            // Picks the backend below: Feedly and TT-RSS have their own classes, and any other
            // value goes to GoogleReaderAPI as its service argument.
            String service = mAccountManager.getUserData(account, "ARG_ACCOUNT_SERVICE");

            //Getting stored server url
            String ttrss_url = "";
            if (service != null && service.equals(Services.TTRSS))
            {
                // Other accounts keep the empty URL, which is only ever passed to TTRSSAPI.
                ttrss_url = mAccountManager.getUserData(account, "ARG_ACCOUNT_URL");
            }

            Log.d(TAG, "Sync for service: " + service);

            if (!com.cybevex.NewsJet.util.Utils.isOnline(getContext()))
            {
                throw new Exception(getContext().getString(R.string.no_network));
            }

            Integer new_items = 0;

            // The default "0" means no sync has completed yet and selects the full initial sync;
            // otherwise it holds the millisecond start time saved from sync_date after the last
            // successful run.
            String lastsync = prefs.getString("lastSync", "0");

            if (lastsync.equals("0"))
            {
                Crashlytics.log(Log.INFO, TAG, "starting initial sync");

                // The wake and Wi-Fi locks are only taken for the initial sync, keeping the CPU
                // and Wi-Fi awake while it runs; the isHeld checks avoid acquiring either lock
                // twice.
                if (wakeLock != null && !wakeLock.isHeld())
                {
                    wakeLock.acquire();
                }
                if (wifiLock != null && !wifiLock.isHeld())
                {
                    wifiLock.acquire();
                }

                if (service.equals(Services.FEEDLY))
                {
                    String user_id = mAccountManager.getUserData(account, "USER_ID");

                      /* Initial sync */
                    new_items = FeedlyAPI.sync(getContext(), authToken, user_id,
                            mNM, mBuilder, notifyID, notify);
                } else if (service.equals(Services.TTRSS))
                {
                    new_items = TTRSSAPI.sync(getContext(), authToken, ttrss_url,
                            mNM, mBuilder, notifyID, notify);
                } else
                {
                    new_items = GoogleReaderAPI.sync(getContext(), authToken, service,
                            mNM, mBuilder, notifyID, notify);
                }

                // Released here when the initial sync returns; the finally block releases them
                // when it throws.
                if (wakeLock != null && wakeLock.isHeld())
                {
                    wakeLock.release();
                }
                if (wifiLock != null && wifiLock.isHeld())
                {
                    wifiLock.release();
                }

                Crashlytics.log(Log.INFO, TAG, "intial sync finished");
            } else
            {
                Crashlytics.log(Log.INFO, TAG, "stating update sync");
                /* Incremental sync */

                if (service.equals(Services.FEEDLY))
                {
                    String user_id = mAccountManager.getUserData(account, "USER_ID");

                    // Each reSync receives the stored lastSync start time; Feedly also needs the
                    // USER_ID user data, TT-RSS its server URL, and the other backends the service
                    // name.
                    new_items = FeedlyAPI.reSync(getContext(), authToken,
                            prefs.getString("lastSync", "0"), user_id, mNM, mBuilder, notifyID, notify);
                } else if (service.equals(Services.TTRSS))
                {
                    new_items = TTRSSAPI.reSync(getContext(), authToken,
                            prefs.getString("lastSync", "0"), ttrss_url, mNM, mBuilder, notifyID, notify);
                } else
                {
                    new_items = GoogleReaderAPI.reSync(getContext(), authToken,
                            prefs.getString("lastSync", "0"), service, mNM, mBuilder, notifyID, notify);

                }

                Crashlytics.log(Log.INFO, TAG, "end of update sync");
            }

            // The count the backend returned goes out as a string extra, so receivers must parse
            // it back to a number.
            Intent i = new Intent("com.cybevex.NewsJet.SYNC")
                    .putExtra("status", "ok")
                    .putExtra("new_items", new_items.toString());
            getContext().sendBroadcast(i);

            SharedPreferences.Editor editor = prefs.edit();
            // Reached only after the backend call returned, so a failed first sync runs as an
            // initial sync again next time. A prefetch failure after this point leaves the saved
            // time in place.
            editor.putString("lastSync", String.valueOf(sync_date));
            editor.commit();

            // Prefetch the articles

            if (prefetch)
            {
                // Runs after lastSync is saved and receives the shared notification objects so it
                // can post its own progress.
                Prefetch.prefetchAll(getContext(), mNM, mBuilder, notifyID, notify);
            }


            if (notify)
            {
                mBuilder.setOngoing(false);
                mBuilder.setAutoCancel(true);
                mBuilder.setProgress(0, 0, false);
                mBuilder.setContentText(getContext().getString(R.string.notif_sync_finished, new_items));

                mNM.notify(notifyID, mBuilder.build());
            }

        } catch (JSONException e)
        {
            // A malformed backend reply is logged to Crashlytics with its stack trace but leaves
            // the auth token in place.
            Crashlytics.log(Log.ERROR, TAG, "JSONException error:" + e.getLocalizedMessage());
            Crashlytics.logException(e);

            Intent i = new Intent("com.cybevex.NewsJet.SYNC")
                    .putExtra("status", "error")
                    .putExtra("error_msg", e.getLocalizedMessage());
            getContext().sendBroadcast(i);

            if (notify)
            {
                mBuilder.setContentText(getContext().getString(R.string.notif_error,
                        e.getLocalizedMessage()));
                mNM.notify(notifyID, mBuilder.build());
            }
        } catch (HttpStatusException e)
        {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "Status code:" + e.getStatusCode());

            // Only 401 and 403 count as a rejected token; invalidating it makes the next
            // blockingGetAuthToken ask the authenticator for a new one instead of returning the
            // cached value.
            if (e.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN || e.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                Crashlytics.log(Log.INFO, TAG, "Invalidating token. Account type: " + account.type);
                mAccountManager.invalidateAuthToken(account.type, authToken);
            }

            Intent i = new Intent("com.cybevex.NewsJet.SYNC")
                    .putExtra("status", "error")
                    .putExtra("error_msg", e.getLocalizedMessage());
            getContext().sendBroadcast(i);

            if (notify)
            {
                mBuilder.setContentText(getContext().getString(R.string.notif_error,
                        e.getLocalizedMessage()));
                mNM.notify(notifyID, mBuilder.build());
            }
        } catch (IOException e)
        {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, e.getLocalizedMessage());
            // An IOException whose message mentions an authentication challenge is also treated as
            // a rejected token; the null check is needed because an IOException may carry no
            // message.
            if (e.getMessage() != null && e.getMessage().contains("authentication challenge"))
            {
                Crashlytics.log(Log.INFO, TAG, "Invalidating token");

                Intent i = new Intent("com.cybevex.NewsJet.SYNC")
                        .putExtra("status", "error")
                        .putExtra("error_msg", e.getLocalizedMessage());
                getContext().sendBroadcast(i);
                mAccountManager.invalidateAuthToken(account.type, authToken);
            } else
            {

                Intent i = new Intent("com.cybevex.NewsJet.SYNC")
                        .putExtra("status", "error")
                        .putExtra("error_msg", e.getLocalizedMessage());
                getContext().sendBroadcast(i);

                Crashlytics.log(Log.ERROR, TAG, e.getLocalizedMessage());

            }

            if (notify)
            {
                mBuilder.setContentText(getContext().getString(R.string.notif_error,
                        e.getLocalizedMessage()));
                mNM.notify(notifyID, mBuilder.build());
            }
        } catch (Exception e)
        {
            e.printStackTrace();

            // An exception without a message sends no error broadcast and leaves the notification
            // text unchanged; only its stack trace is printed.
            if (e.getLocalizedMessage() != null)
            {
                // Messages carrying LOGIN_ERROR or NOT_LOGGED_IN are handled as a rejected login,
                // so the cached token is invalidated.
                if (e.getMessage().contains("LOGIN_ERROR") || e.getMessage().contains("NOT_LOGGED_IN"))
                {
                    Crashlytics.log(Log.INFO, TAG, "Invalidating token");

                    Intent i = new Intent("com.cybevex.NewsJet.SYNC")
                            .putExtra("status", "error")
                            .putExtra("error_msg", e.getLocalizedMessage());
                    getContext().sendBroadcast(i);
                    mAccountManager.invalidateAuthToken(account.type, authToken);
                } else
                {
                    // The no-Wi-Fi exception thrown earlier is recognized by its localized text
                    // and is not logged as an exception to Crashlytics.
                    if (!e.getLocalizedMessage().equals(getContext().getString(R.string.no_wifi)))
                    {
                        Crashlytics.logException(e);
                    }
                }

                Crashlytics.log(Log.ERROR, TAG, e.getLocalizedMessage());

                Intent i = new Intent("com.cybevex.NewsJet.SYNC")
                        .putExtra("status", "error")
                        .putExtra("error_msg", e.getLocalizedMessage());
                getContext().sendBroadcast(i);

                if (notify)
                {
                    mBuilder.setContentText(getContext().getString(R.string.notif_error,
                            e.getLocalizedMessage()));
                    mNM.notify(notifyID, mBuilder.build());
                }
            }
        } finally
        {
            // Runs after every catch above as well, so locks are always released and the
            // notification never stays ongoing.
            if (wakeLock != null && wakeLock.isHeld())
            {
                wakeLock.release();
            }
            if (wifiLock != null && wifiLock.isHeld())
            {
                wifiLock.release();
            }

            if (notify)
            {
                mBuilder.setOngoing(false);
                mBuilder.setAutoCancel(true);
                mBuilder.setProgress(0, 0, false);
                mNM.notify(notifyID, mBuilder.build());
            }
        }
    }
}

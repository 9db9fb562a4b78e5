/*
 * Hosts one NewsJetSyncAdapter per process and hands its binder to the sync framework when the
 * service is bound.
 */
package com.cybevex.NewsJet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.crashlytics.android.Crashlytics;

public class NewsJetSyncService extends Service {
	private static final String TAG = "NewsJet-NewsJetSyncService";

    private static final Object sSyncAdapterLock = new Object();
    private static NewsJetSyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate()
    {
        Crashlytics.start(this);

        // The lock and null check create the adapter only once; later service instances reuse the
        // static one.
        synchronized (sSyncAdapterLock)
        {
            if (sSyncAdapter == null)
            {
                sSyncAdapter = new NewsJetSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {

        return sSyncAdapter.getSyncAdapterBinder();
    }

}

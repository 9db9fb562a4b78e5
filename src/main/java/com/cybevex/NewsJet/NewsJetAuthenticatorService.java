package com.cybevex.NewsJet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the account manager the app's authenticator.
 */
public class NewsJetAuthenticatorService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return new NewsJetAuthenticator(this).getIBinder();
	}
}

package com.cybevex.NewsJet;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

/**
 * The home-screen widget: a list of the newest articles (WidgetService/ListProvider). Tapping a row
 * opens it in FeedItemActivity with the row's fill-in extras; a successful sync refreshes the list.
 */
@SuppressLint("NewApi")
public class WidgetProvider extends AppWidgetProvider {
	static String TAG = "NewsJet-WidgetProvider";
	static String SYNC_ACTION = "com.cybevex.NewsJet.SYNC";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			Intent serviceIntent = new Intent(context, WidgetService.class);
			serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The data URI makes each widget's intent distinct, so each one gets its own factory.
			serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
			views.setRemoteAdapter(R.id.widget_list, serviceIntent);
			views.setEmptyView(R.id.widget_list, R.id.widget_empty);

			// ListProvider's rows fill in the article id, service, user_id and authToken; the
			// account's server URL (TT-RSS) is the same for every row, so it rides here.
			Intent articleIntent = new Intent(context, FeedItemActivity.class);
			articleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.cybevex.NewsJet.sync");
			if (accounts.length > 0) {
				articleIntent.putExtra("base_url", AccountManager.get(context).getUserData(accounts[0], LoginActivity.ARG_ACCOUNT_URL));
			}
			PendingIntent template = PendingIntent.getActivity(context, appWidgetId, articleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setPendingIntentTemplate(R.id.widget_list, template);

			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (SYNC_ACTION.equals(intent.getAction()) && "ok".equals(intent.getStringExtra("status"))) {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			int[] ids = manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
			manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
		}
	}
}

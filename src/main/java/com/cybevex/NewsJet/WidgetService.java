/*
 * Supplies a home-screen widget's collection views through a ListProvider built with the
 * application context and the binding intent.
 */
package com.cybevex.NewsJet;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.RemoteViewsService;

@SuppressLint("NewApi")
public class WidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) 
	{
		
		return new ListProvider(this.getApplicationContext(), intent);
	}

}

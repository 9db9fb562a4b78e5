package com.cybevex.NewsJet;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version (Settings > About).
 */
public class About extends Activity {
	static String TAG = "NewsJet-About";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.about_version)).setText(getString(R.string.version, version));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}

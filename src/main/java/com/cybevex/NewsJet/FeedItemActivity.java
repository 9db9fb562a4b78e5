package com.cybevex.NewsJet;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.cybevex.NewsJet.DB.DatabaseHandler;
import com.cybevex.NewsJet.DB.DatabaseHelper;
import com.cybevex.NewsJet.api.Services;

public class FeedItemActivity extends ActionBarActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	static String TAG = "NewsJet-FeedItemActivity";
	static String[] projection = new String[] { "_id", "title",
			"publishedOn", "author", "feedtitle",
			"url", "content", "contentTextDirection",
			"imageurl", "summary", "itemid",
			"unread", "stared", "prefetched",
			"prefetchedContent" };

	Integer feed_id = null;
	String feed_id_string = "";
	Integer cursor_position;
	Long sid;
	Boolean widget_loader = false;
	String widget_article_id = null;
	Boolean stared_loader;
	CustomPageAdapter mAdapter;
	ViewPager pager;
	Context mContext;
	SharedPreferences prefs;
	DatabaseHandler db_handler;
	private ShareActionProvider mShareActionProvider;
	private Intent mShareIntent;
	Integer previous = -1;
	SparseBooleanArray menuMap = new SparseBooleanArray();
	String auth_token = null;
	String service = null;
	String user_id = "";
	String base_url = "";
	Boolean auto_markasread = true;
	String order = "desc";

	ViewPager.OnPageChangeListener pageChangeListener;

	public static class FontSettingsDialog extends DialogFragment {

		Context mContext;
		SharedPreferences prefs;

		static FontSettingsDialog newInstance(Context context) {
			return new FontSettingsDialog();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			// hide the title bar
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			return dialog;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.font_chooser, container, false);
			// taken from the activity it is shown in, also when the system restores the dialog
			mContext = getActivity();
			prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

			String curFontName = prefs.getString("fontName", "Default");
			final Integer[] fontSize = { prefs.getInt("fontSize", 100) };
			final Integer[] spaceSize = { prefs.getInt("spaceSize", 120) };

			Button plusButton = (Button) v.findViewById(R.id.textPlusButton);
			Button minusButton = (Button) v.findViewById(R.id.textMinusButton);
			Button spaceplusButton = (Button) v
					.findViewById(R.id.linespacePlusButton);
			Button spaceminusButton = (Button) v
					.findViewById(R.id.linespaceMinusButton);

			Spinner fontSpinner = (Spinner) v.findViewById(R.id.fontSpinner);

			ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter
					.createFromResource(mContext, R.array.fontNames,
							R.layout.custom_xml_spinner);
			spinnerArrayAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			fontSpinner.setAdapter(spinnerArrayAdapter);
			int spinnerPosition = spinnerArrayAdapter.getPosition(curFontName);
			fontSpinner.setSelection(spinnerPosition, false);
			fontSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {

							String fontName = (String) parent
									.getItemAtPosition(position);

							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("fontName", fontName);
							editor.commit();

							mContext.sendBroadcast(new Intent(
									"com.cybevex.NewsJet.FONTUPDATE"));
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							// Do nothing.
						}
					});

			final TextView percentText = (TextView) v
					.findViewById(R.id.percentText);
			percentText.setText(fontSize[0].toString() + "%");

			plusButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					fontSize[0] += 10;
					percentText.setText(fontSize[0].toString() + "%");

					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("fontSize", fontSize[0]);
					editor.commit();

					mContext.sendBroadcast(new Intent("com.cybevex.NewsJet.FONTUPDATE"));
				}
			});

			minusButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if ((fontSize[0] - 10) > 0) {
						fontSize[0] -= 10;
						percentText.setText(fontSize[0].toString() + "%");

						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("fontSize", fontSize[0]);
						editor.commit();

						mContext.sendBroadcast(new Intent("com.cybevex.NewsJet.FONTUPDATE"));
					}
				}
			});


			final TextView spacepercentText = (TextView) v
					.findViewById(R.id.spacePercentText);
			spacepercentText.setText(spaceSize[0].toString() + "%");

			spaceplusButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					spaceSize[0] += 10;
					spacepercentText.setText(spaceSize[0].toString() + "%");

					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("spaceSize", spaceSize[0]);
					editor.commit();

					mContext.sendBroadcast(new Intent("com.cybevex.NewsJet.FONTUPDATE"));
				}
			});

			spaceminusButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if ((spaceSize[0] - 10) > 0) {
						spaceSize[0] -= 10;
						spacepercentText.setText(spaceSize[0].toString() + "%");

						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("spaceSize", spaceSize[0]);
						editor.commit();

						mContext.sendBroadcast(new Intent("com.cybevex.NewsJet.FONTUPDATE"));
					}
				}
			});

			return v;
		}
	}

	public void nextPage() {
		pager.setCurrentItem(pager.getCurrentItem() + 1, true);
	}

	public void previousPage() {
		pager.setCurrentItem(pager.getCurrentItem() - 1, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Utils.setTheme(this);

		super.onCreate(savedInstanceState);

		Crashlytics.start(this);

		// Get tracker.
		((NewsJetApp) getApplication())
				.getTracker(NewsJetApp.TrackerName.APP_TRACKER);

		setContentView(R.layout.page_layout);

		// set defaults from preferences
		auto_markasread = prefs.getBoolean(
				"pref_key_auto_mark_asread", true);
		order = prefs.getString("sortOrder", "desc");

		mContext = this;

		db_handler = DatabaseHelper.getDbHandler(); // Get db handler

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		String cursor_position_temp = "";

		Intent intent = getIntent();
		if (intent != null) {
			cursor_position_temp = intent.getStringExtra("cursor_position");
		}

		if (intent != null) {
			widget_article_id = intent.getStringExtra("widget_article_id");
			if (widget_article_id != null) {
				widget_loader = true;
				sid = System.currentTimeMillis();
				service = Services.THEOLDREADER;

				auth_token = intent.getStringExtra("authToken");

				service = intent.getStringExtra("service");
				user_id = intent.getStringExtra("user_id");
				base_url = intent.getStringExtra("base_url");

				cursor_position = 0;
			} else {
				String feed_id_temp = intent.getStringExtra("feed_id");
				if (feed_id_temp != null && !feed_id_temp.equals("")) {
					feed_id = Integer.valueOf(feed_id_temp);
				}
				String feed_id_string_temp = intent
						.getStringExtra("feed_id_string");
				if (feed_id_string_temp != null
						&& !feed_id_string_temp.equals("")) {
					feed_id_string = feed_id_string_temp;
				}

				sid = intent.getLongExtra("sid", 0);
				stared_loader = intent.getBooleanExtra("stared", false);

				auth_token = intent.getStringExtra("authToken");

				service = intent.getStringExtra("service");
				user_id = intent.getStringExtra("user_id");
				base_url = intent.getStringExtra("base_url");
			}
		}

		try {
			cursor_position = Integer.valueOf(cursor_position_temp);
		} catch (Exception e) {
			e.printStackTrace();
		}

		pager = (ViewPager) findViewById(R.id.pager);
		pageChangeListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int newPosition) {

				Cursor cursor = mAdapter.getCursor();
				cursor.moveToPosition(newPosition);

				cursor_position = newPosition;

				if (cursor.getInt(cursor.getColumnIndex("unread")) == 1
						&& menuMap.indexOfKey(cursor_position) < 0
						&& auto_markasread) {
					menuMap.put(cursor_position, false);

					ActivityCompat.invalidateOptionsMenu(FeedItemActivity.this);

					MarkAs.MarkItemAsReadUnread(mContext, cursor.getLong(cursor
							.getColumnIndex("_id")), cursor
							.getString(cursor.getColumnIndex("itemid")),
							sid, MarkAs.AS_READ, auth_token, service, user_id,
							base_url);
				} else {
					if (menuMap.indexOfKey(cursor_position) >= 0
							&& menuMap.get(cursor_position)
							&& auto_markasread) {
						menuMap.put(cursor_position, false);

						MarkAs.MarkItemAsReadUnread(mContext, cursor
								.getLong(cursor.getColumnIndex("_id")),
								cursor.getString(cursor
										.getColumnIndex("itemid")),
								sid, MarkAs.AS_READ, auth_token, service, user_id,
								base_url);

						ActivityCompat
								.invalidateOptionsMenu(FeedItemActivity.this);
					} else
						// Do not override the user setting. Set this menu item
						// only if it
						// not set from scratch.
						if (menuMap.indexOfKey(cursor_position) < 0) {
							if (cursor
									.getInt(cursor.getColumnIndex("unread")) == 1) {
								menuMap.put(cursor_position, true);
							} else {
								menuMap.put(cursor_position, false);
							}
						}
				}

				// Share intent update
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						cursor.getString(cursor.getColumnIndex("title")));
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						cursor.getString(cursor.getColumnIndex("url")));
				shareIntent.setType("text/plain");
				setShareIntent(shareIntent);

				previous = cursor_position;
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}
		};
		pager.setOnPageChangeListener(pageChangeListener);

		mAdapter = new CustomPageAdapter(getSupportFragmentManager(),
				projection, null);
		pager.setAdapter(mAdapter);

		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Report the activity start to Analytics
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stop the analytics tracking
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	public class CustomPageAdapter extends FragmentStatePagerAdapter {

		private final String[] projection;
		private Cursor cursor;

		public CustomPageAdapter(FragmentManager fm, String[] projection,
				Cursor cursor) {
			super(fm);
			this.projection = projection;
			this.cursor = cursor;
		}

		@Override
		public int getItemPosition(Object object) {
			// existing pages keep their position
			return POSITION_UNCHANGED;
		}

		@Override
		public int getCount() {
			return cursor == null ? 0 : cursor.getCount();
		}

		public void swapCursor(Cursor c) {
			if (cursor == c)
				return;
			cursor = c;
		}

		public Cursor getCursor() {
			return cursor;
		}

		@Override
		public Fragment getItem(int position) {
			if (cursor == null)
				return null;
			cursor.moveToPosition(position);

			Fragment frag = PageFragment.newInstance();

			Bundle args = new Bundle();

			for (int i = 0; i < projection.length; i++) {
				args.putString(projection[i], cursor.getString(i));
			}

			args.putString("authtoken", auth_token);
			args.putString("service", service);

			args.putString("user_id", user_id);
			args.putString("base_url", base_url);

			args.putLong("sid", sid);

			frag.setArguments(args);

			return frag;

		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		CursorLoader cursorLoader = null;
		String selection = "";

		if (stared_loader != null && stared_loader) {
			Uri baseUri = Uri.parse(FeedContentProvider.CONTENT_URI_STARED
					+ "?sid=" + sid);

			cursorLoader = new CursorLoader(this, baseUri, projection,
					selection, null, "publishedOn " + order);
		} else if (widget_loader != null && widget_loader) {
			Uri baseUri = Uri.parse(FeedContentProvider.CONTENT_URI_ITEMS
					+ "?sid=" + sid + "&onlyunread=false");

			selection = "_id=" + widget_article_id;

			cursorLoader = new CursorLoader(this, baseUri, projection,
					selection, null, "publishedOn " + order);
		} else {

			Uri baseUri = Uri.parse(FeedContentProvider.CONTENT_URI_ITEMS
					+ "?sid=" + sid);

			if (feed_id != null) {
				baseUri = Uri.parse(FeedContentProvider.CONTENT_URI_ITEMS + "/"
						+ feed_id + "?sid=" + sid);
			}

			if (feed_id_string != null && feed_id_string.length() > 0) {
				selection = "feed_app_id IN ("
						+ feed_id_string + ") ";
			}

			cursorLoader = new CursorLoader(this, baseUri, projection,
					selection, null, "publishedOn " + order);
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		mAdapter.swapCursor(cursor);
		mAdapter.notifyDataSetChanged();

		pager.setCurrentItem(cursor_position, false);

		if (cursor_position == 0 && previous != 0 && cursor.getCount() > 0) {
			pageChangeListener.onPageSelected(0);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pager_menu, menu);

		// Locate MenuItem with ShareActionProvider
		MenuItem item = menu.findItem(R.id.menu_item_share);

		// Fetch and store ShareActionProvider

		mShareActionProvider = (ShareActionProvider) MenuItemCompat
				.getActionProvider(item);
		// the page shown may have been selected before the menu was made
		setShareIntent(mShareIntent);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);

		MenuItem mnuMarkAsRead = menu.findItem(R.id.mark_as_read);

		if (menuMap.indexOfKey(cursor_position) >= 0
				&& !menuMap.get(cursor_position)) {
			mnuMarkAsRead.setIcon(R.drawable.ic_action_read_ab);
		} else {
			mnuMarkAsRead.setIcon(R.drawable.ic_action_unread_ab);
		}

		return true;
	}

	private void setShareIntent(Intent shareIntent) {
		mShareIntent = shareIntent;
		if (mShareActionProvider != null) {
			mShareActionProvider.setShareIntent(shareIntent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case android.R.id.home: {
			finish();
			return true;
		}
		case R.id.mark_as_read:
			try {
				Cursor cursor = mAdapter.getCursor();

				// an empty list has no article to mark
				if (!cursor.moveToPosition(cursor_position)) return true;

				if (menuMap.indexOfKey(cursor_position) >= 0
						&& menuMap.get(cursor_position)) {

					MarkAs.MarkItemAsReadUnread(getApplicationContext(),
							cursor.getLong(cursor.getColumnIndex("_id")),
							cursor.getString(cursor.getColumnIndex("itemid")),
							sid, MarkAs.AS_READ,
							auth_token, service,
							user_id, base_url);

					menuMap.put(cursor_position, false);
				} else {

					MarkAs.MarkItemAsReadUnread(getApplicationContext(),
							cursor.getLong(cursor.getColumnIndex("_id")),
							cursor.getString(cursor.getColumnIndex("itemid")),
							sid, MarkAs.AS_UNREAD,
							auth_token, service,
							user_id, base_url);

					menuMap.put(cursor_position, true);
				}

				ActivityCompat.invalidateOptionsMenu(this);

			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return true;
		case R.id.menuFont:
			FragmentManager fm = getSupportFragmentManager();
			FontSettingsDialog fontSettingsDialog = FontSettingsDialog
					.newInstance(this);
			fontSettingsDialog.show(fm, "font_dialog");

			return true;
		default:
			break;
		}

		return super.onOptionsItemSelected(menuItem);
	}

}

/*
 * A preference screen that shows sync status and the app version and handles Evernote and OneNote
 * sign-in. It also routes clicks to logout, a resync, the about screen and the full-post feed
 * list. onCreate loads saved state from the default SharedPreferences and starts an asynchronous
 * AccountManager token request that later fills mConnectedAccount. It then wires the preferences
 * in updateUI and initializes the Live auth client with this activity as listener. OneNote results
 * come back through onAuthComplete or onAuthError, and Evernote results through onActivityResult;
 * each updates the preference summaries. Preference changes are observed only between onResume and
 * onPause, where a sync-interval change reschedules syncing and a theme change restarts the
 * screen.
 */
package com.cybevex.NewsJet;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.InvalidAuthenticationException;
import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.Notebook;
import com.evernote.thrift.transport.TTransportException;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;
import com.cybevex.NewsJet.OneNote.OneNoteConstants;

import java.util.Calendar;
import java.util.List;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, LiveAuthListener{
	/**
	 * Filled by the AccountManager callback in getTokenForAccountCreateIfNeeded; stays null until
	 * that callback returns a token.
	 */
	String authToken = null;
	Preference evernote;
	Preference evernote_notebook;
	Preference onenote;
	private LiveAuthClient mAuthClient;
	private LiveConnectClient mLiveConnectClient;
    private String mAccessToken = null;
	SharedPreferences prefs;
    /**
     * Mirrors the persisted "OneNoteLogedIn" flag; the OneNote preference click reads it to choose
     * between logout and login.
     */
    Boolean OneNoteLogedIn = false;
	EvernoteSession mEvernoteSession;
	Context mContext;
	private AccountManager mAccountManager;
	private static final String TAG = "NewsJet-Settings";
	/**
	 * Null until the token callback succeeds, so logout skips account removal and rescheduling
	 * receives null while the request is still pending.
	 */
	private Account mConnectedAccount;
	/**
	 * GUID of the Evernote notebook picked in selectNotebook, persisted under the same key name;
	 * used to pre-check that notebook in the picker.
	 */
	private String mSelectedNotebookGuid;

	/**
	 * Passed to setResult when the theme changes, so the activity that started this screen can
	 * tell a restart is needed.
	 */
	static Integer RESULT_RESTART = 777;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mContext = this;
 	   	prefs = PreferenceManager.getDefaultSharedPreferences(this);
 	   	mEvernoteSession = EvernoteSession.getInstance(mContext, "YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", EvernoteConstants.EVERNOTE_HOST, false);
	    	// Saved values are read before the UI is built so updateUI and the click handlers see
	    	// the stored notebook and OneNote state.
	    	mSelectedNotebookGuid = prefs.getString("mSelectedNotebookGuid", "");
	    	OneNoteLogedIn = prefs.getBoolean("OneNoteLogedIn", false);

            	NewsJetApp mApp = (NewsJetApp) mContext.getApplicationContext();
	    	// The theme is applied before super.onCreate so it is in effect when the preference
	    	// views are built.
	    	Utils.setTheme(this);
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		addPreferencesFromResource(R.xml.preferences);
		
		String ACCOUNT_TYPE = "com.cybevex.NewsJet.sync";
		String authTokenType = "Full access";
        
        mAccountManager = AccountManager.get(this);
        
        // Returns at once; the account and token arrive later on the main thread, possibly after
        // updateUI has run.
        getTokenForAccountCreateIfNeeded(ACCOUNT_TYPE, authTokenType );

        updateUI();

        mAuthClient = mApp.getAuthClient();
	// Initialization reports the existing session state through onAuthComplete, which sets the
	// OneNote summary and flag.
	mAuthClient.initialize(OneNoteConstants.scopes, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so theme or interval changes are only acted on
		// while this screen is in the foreground.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@SuppressWarnings("deprecation")
	private void updateUI()
	{
		Preference logout = findPreference("pref_key_account_logout");
		Preference about = findPreference("pref_key_about_about");
		Preference fullpost = findPreference("pref_key_select_prefetch_feeds");
		Preference resync = findPreference("pref_key_reset_to_initial_sync");
		evernote = findPreference("pref_key_evernote");
		evernote_notebook = findPreference("pref_key_evernote_notebook");
		onenote = findPreference("pref_key_onenote");
		Preference interval = findPreference("pref_key_sync_interval");

		// Shows the human-readable label of the selected interval rather than its stored value.
		interval.setSummary(((ListPreference)interval).getEntry());
		// lastSync is stored as a string of epoch milliseconds, and "0" means no sync yet; a value
		// from two hours ago renders as "Last update: 2 hours ago".
		String lastsync = prefs.getString("lastSync", "0");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(Long.valueOf(lastsync));
		String last_update = "Last update: ";
		if (!lastsync.equals("0"))
			last_update += DateUtils.getRelativeTimeSpanString(calendar.getTimeInMillis());
		else last_update += "never";
		logout.setSummary(last_update);
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			about.setSummary("version: " + pInfo.versionName + "(" + pInfo.versionCode + ")");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		
		// Logout removes the sync account when one is known, resets lastSync to "0" so the summary
		// reads "never", and closes the screen.
		logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
   		    @Override
		    public boolean onPreferenceClick(Preference preference) 
            {
				if (mConnectedAccount != null)
				{
					mAccountManager.removeAccount(mConnectedAccount, null, null);
				}
            	//set last sync to "0" 
            	SharedPreferences.Editor editor = prefs.edit();
            	editor.putString("lastSync", "0");
            	editor.commit();
            	finish();
		    return true;
            }
        });
		
		// Unlike logout, only lastSync is reset and the account is left in place.
		resync.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
   		    @Override
		    public boolean onPreferenceClick(Preference preference) 
            {
            	//set last sync to "0" 
            	SharedPreferences.Editor editor = prefs.edit();
            	editor.putString("lastSync", "0");
            	editor.commit();
            	finish();
		    return true;
            }
        });

        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
   		    @Override
		    public boolean onPreferenceClick(Preference preference) 
            {
				Intent intent = new Intent(getApplication(), About.class);
				startActivity(intent);
		    return true;
            }
        });
		
        fullpost.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
   		    @Override
		    public boolean onPreferenceClick(Preference preference) 
            {
				Intent intent = new Intent(getApplication(), FullPostFeedListActivity.class);
				startActivity(intent);
		    	return true;
            }
        });

        // The summary states the action a click will take, and the notebook picker is usable only
        // while an Evernote session exists.
        if (mEvernoteSession.isLoggedIn())
		{
        	evernote.setSummary(getString(R.string.evernote_logout));
        	evernote_notebook.setEnabled(true);
		} else
		{
			evernote.setSummary(getString(R.string.evernote_login));
            evernote_notebook.setEnabled(false);
		}
        
        evernote_notebook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
   		    @Override
		    public boolean onPreferenceClick(Preference preference) 
            {
    			selectNotebook();
    		    return true;
            }
        });
        onenote.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                if (OneNoteLogedIn) {
                	onenoteLogout();
                } else {
                	onenoteLogin();
                }
                return true;
            }
        });

        // A click toggles the session: logged in leads to logOut, otherwise authenticate launches
        // a login whose result reaches onActivityResult.
        evernote.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
   		    @Override
		    public boolean onPreferenceClick(Preference preference) 
            {
    			Log.d(TAG, "Starting evernote integration");
    			if (mEvernoteSession.isLoggedIn())
    			{
    				//need to logout
    				try {
						mEvernoteSession.logOut(mContext);
						// The summary and picker are changed only when logOut does not throw; on
						// InvalidAuthenticationException they keep showing the logged-in state.
						evernote.setSummary(getString(R.string.evernote_login));
						evernote_notebook.setEnabled(false);
					} catch (InvalidAuthenticationException e) {
						e.printStackTrace();
					}
    			} else {
    			    mEvernoteSession.authenticate(mContext);
    			}
		    	return true;
            }
        });
	}

	/**
	 * The outcome is delivered asynchronously to onAuthComplete or onAuthError.
	 */
	private void onenoteLogin() {
		mAuthClient.login(this, OneNoteConstants.scopes, this);
	}

	/**
	 * The summary, stored flag and field are reset immediately, without waiting for any callback
	 * from the auth client.
	 */
	private void onenoteLogout() {

        mAuthClient.logout(this);
        onenote.setSummary(getString(R.string.onenote_login));

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("OneNoteLogedIn", false);
		editor.commit();
		OneNoteLogedIn = false;
    }

	@Override
	public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
		SharedPreferences.Editor editor = prefs.edit();
		if (status == LiveStatus.CONNECTED) {
            mAccessToken = session.getAccessToken();
            mLiveConnectClient = new LiveConnectClient(session);
            editor.putBoolean("OneNoteLogedIn", true);
			OneNoteLogedIn = true;
            onenote.setSummary(getString(R.string.onenote_logout));
        } else {
            mLiveConnectClient = null;
            onenote.setSummary(getString(R.string.onenote_login));
			editor.putBoolean("OneNoteLogedIn", false);
			OneNoteLogedIn = false;
		}

		editor.commit();
	}

	@Override
    public void onAuthError(LiveAuthException exception, Object userState) {
		Toast.makeText(getApplicationContext(), "auth_error: " + exception.getMessage(), Toast.LENGTH_LONG).show();
        mLiveConnectClient = null;
		}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// An interval change refreshes the summary and reschedules with the current account; a
		// theme change recreates the activity, returns RESULT_RESTART and finishes.
		if (key.equals("pref_key_sync_interval"))
		{
			Preference interval = findPreference("pref_key_sync_interval");
			interval.setSummary(((ListPreference)interval).getEntry());
			Schedule.sheduleUpdate(this, mConnectedAccount);
		} else if (key.equals("pref_key_theme"))
		{
			Utils.recreateActivity(this);
			setResult(RESULT_RESTART, new Intent());
			finish();
		}
	}

	private void getTokenForAccountCreateIfNeeded(String accountType, String authTokenType) 
	{
   		// With an activity passed, AccountManager can show its own account-picking or sign-in
   		// screens; with no handler given, the callback runs on the main thread.
   		mAccountManager.getAuthTokenByFeatures(accountType, authTokenType, null, 
				this, null, null, 
       	    	new AccountManagerCallback<Bundle>() 
       	    	{
       				@Override
       				public void run(AccountManagerFuture<Bundle> future) 
       				{
       					try 
       					{
       						Bundle bnd = future.getResult();
       					    authToken = bnd.getString(AccountManager.KEY_AUTHTOKEN);
       					    // The account is recorded only when a token came back, pairing the
       					    // returned name with the fixed sync account type.
       					    if (authToken != null) {
    						    String accountName = bnd.getString(AccountManager.KEY_ACCOUNT_NAME);
                			    mConnectedAccount = new Account(accountName, "com.cybevex.NewsJet.sync");
                			}
       					} catch (Exception e)
       					{
       						e.printStackTrace();
       					}
       				}
       	    	} , null);
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode,  Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only the Evernote login request is handled, and only RESULT_OK switches the UI to the
        // logged-in state.
        switch (requestCode) 
        {
            case EvernoteSession.REQUEST_CODE_LOGIN:
            	if (resultCode == RESULT_OK)
            	{
            		evernoteLogin();
            	}
                break;
        }
    }
    
    private void evernoteLogin()
    {
    	Log.d(TAG, "successfully auth to evernote with: " + mEvernoteSession.getAuthenticationResult().getUserId());
     	evernote.setSummary(getString(R.string.evernote_logout));
     	evernote_notebook.setEnabled(true);
    }

    /**
     * Fetches notebooks asynchronously, then shows a single-choice dialog with the saved notebook
     * pre-checked and saves the pick when OK is pressed.
     */
    public void selectNotebook()
    {
	    try
	    {
	    	mEvernoteSession.getClientFactory().createNoteStoreClient().listNotebooks(new OnClientCallback<List<Notebook>>() 
	    	{
		    		// Stays -1 until the user taps an item, so pressing OK without tapping keeps
		    		// the previously saved GUID.
		    		int mSelectedPos = -1;
		    	    @Override
		    	    public void onSuccess(final List<Notebook> notebooks) 
		    	    {
		    	        // Names keep the list order; for notebooks A, B and C with B's GUID saved,
		    	        // index 1 is pre-checked.
		    	        final CharSequence[] names = new CharSequence[notebooks.size()];
		    	        int selectedIdx = -1;
		    	        for (int i = 0; i < notebooks.size(); i++) 
		    	        {
		    	        	Notebook notebook = notebooks.get(i);
	                        names[i] = notebook.getName();
	                        if (notebook.getGuid().equals(mSelectedNotebookGuid)) 
	                        {
	                            selectedIdx = i;
	                        }
		    	        }
	
	                    AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
	                    builder.setSingleChoiceItems(names, selectedIdx, new DialogInterface.OnClickListener() 
	                    {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) 
	                        {
	                            mSelectedPos = which;
	                        }
	                    })
	                    .setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() 
	                    {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) 
	                        {
	                            if (mSelectedPos > -1) 
	                            {
	                            	// The tapped index maps back into the same list, so the GUID
	                            	// saved is that of the notebook shown at that position.
	                            	mSelectedNotebookGuid = notebooks.get(mSelectedPos).getGuid();
	                            	SharedPreferences.Editor editor = prefs.edit();
	                            	editor.putString("mSelectedNotebookGuid", mSelectedNotebookGuid);
	                            	editor.commit();
	                            }
	                            dialog.dismiss();
	                        }
	                    })
	                    .create()
	                    .show();
		    	    }
		    	    @Override
		    	    public void onException(Exception exception) 
		    	    {
		    	    	// Listing failures are logged and shown as a toast, and no dialog appears.
		    	    	Crashlytics.log(Log.ERROR, TAG, "Error listing notebooks"+ exception.getLocalizedMessage());
		    	    	Toast.makeText(getApplicationContext(), "Error listing notebooks", Toast.LENGTH_LONG).show();
		    	    }
	    	});
	    } catch (TTransportException exception)
	    {
	    	Crashlytics.log(Log.ERROR, TAG, "Error creating notestore"+ exception.getLocalizedMessage());
	    	Toast.makeText(getApplicationContext(), "Error creating notestore", Toast.LENGTH_LONG).show();
	    }
    }
}

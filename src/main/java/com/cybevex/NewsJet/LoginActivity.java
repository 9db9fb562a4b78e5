/*
 * Signs a user in to one of several feed services chosen in a spinner and saves the result as an
 * account through AccountManager. onCreate builds the form, and the spinner listener shows or
 * hides the URL, login and password fields for each service. submit either opens the separate
 * FeedlyLogin screen, whose code returns through onActivityResult, or logs in directly in a
 * background task. Each path builds an Intent holding account name, type, token and a user-data
 * bundle, or a KEY_ERROR_MESSAGE. On success finishLogin writes the account, returns the result to
 * the authenticator caller and requests a sync.
 */
package com.cybevex.NewsJet;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.cybevex.NewsJet.api.FeedlyAPI.API;
import com.cybevex.NewsJet.api.FeedlyAPI.FeedlyLogin;
import com.cybevex.NewsJet.api.Services;

import java.net.HttpURLConnection;

public class LoginActivity extends AccountAuthenticatorActivity {
	/**
	 * Request code that onActivityResult matches to recognise the FeedlyLogin screen's result.
	 */
	public static final int FEEDLY_AUTH_REQUEST = 1;
	public final static String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
	public final static String ARG_AUTH_TYPE = "AUTH_TYPE";
	public final static String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
	public final static String ARG_ACCOUNT_URL = "ARG_ACCOUNT_URL";
	public final static String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
	/**
	 * User-data key for the service name; ListProvider reads it back to tag widget clicks.
	 */
	public final static String ARG_ACCOUNT_SERVICE = "ARG_ACCOUNT_SERVICE";
	/**
	 * Stored only by the Services.FEEDLY path in onActivityResult.
	 */
	public final static String PARAM_USER_ID = "USER_ID";
	public final static String PARAM_USER_REFRESH_TOKEN = "REFRESH_TOKEN";
	public final static String PARAM_USER_EXPIRE_IN = "USER_EXPIRE_IN";
	public final static String PARAM_USER_TYPE = "USER_TYPE";
	public final static String PARAM_USER_PLAN = "USER_PLAN";
	/**
	 * Carries the password from a background task to finishLogin, which removes it before the
	 * result is returned.
	 */
	public final static String PARAM_USER_PASS = "USER_PASS";
	/**
	 * When this key is present in a task's result intent, onPostExecute shows its text in a toast
	 * and does not finish the login.
	 */
	public final static String KEY_ERROR_MESSAGE = "ERR_MSG";
	private final static String TAG = "NewsJet-LoginActivity";


	private AccountManager mAccountManager;
	private String mAuthTokenType;
	Context mContext;
	Spinner spnService;
	TextView loginLink;
	/**
	 * submit sets userService from the spinner, and it is later read inside the background tasks
	 * and onActivityResult. The register links overwrite it too.
	 */
	String userService, userName, userURL;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the window and inflated
		// views pick it up.
		Utils.setTheme(this);
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		setContentView(R.layout.login_activity);

		mAccountManager = AccountManager.get(getBaseContext());
		mContext = this;
		// The account type comes from the launching intent. Adding a second account of that type
		// is refused with a toast and RESULT_CANCELED.
		boolean accountExists = mAccountManager.getAccountsByType (getIntent().getStringExtra(ARG_ACCOUNT_TYPE)).length > 0;
		if (accountExists && getIntent().getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false)){
			Toast.makeText(this, getString(R.string.account_already_created), Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}

		mAuthTokenType = getIntent().getStringExtra(ARG_AUTH_TYPE);
		// Falls back to the same token type that ListProvider requests.
		if (mAuthTokenType == null)
			mAuthTokenType = "Full access";

		loginLink = (TextView) findViewById(R.id.link_to_register);
		// Starting target of the register link; the spinner listener replaces this handler once a
		// service is selected.
		loginLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//  start register flow
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://bazqux.com"));
				startActivity(i);
			}
		});

		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		final EditText editURL = (EditText) findViewById(R.id.editURL);
		final EditText editLogin = (EditText) findViewById(R.id.editLogin);
		final EditText editPassword = (EditText) findViewById(R.id.editPassword);
		final TextView txtURL = (TextView) findViewById(R.id.txtURL);
		final TextView txtLogin = (TextView) findViewById(R.id.txtLogin);
		final TextView txtPassword = (TextView) findViewById(R.id.txtPassword);

		spnService = (Spinner) findViewById(R.id.spnService);
		// When re-authenticating, the service cannot be changed: the spinner is locked on the
		// service name passed in the intent.
		if (!getIntent().getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false)){
			spnService.setEnabled(false);
			userService = getIntent().getStringExtra(ARG_ACCOUNT_SERVICE);
			ArrayAdapter myAdap = (ArrayAdapter) spnService.getAdapter();
			int spinnerPosition = myAdap.getPosition(userService);
			spnService.setSelection(spinnerPosition);			
		}

		// Each branch shows the fields its service's login needs and points the register link at
		// that service's site. Services.TTRSS also shows the URL field. Services.FEEDLY hides
		// every input because it signs in on its own screen.
		spnService.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				String ser = spnService.getItemAtPosition(position).toString();
				if (ser.equals(Services.BAZQUX)){
					editLogin.setVisibility(View.VISIBLE);
					editPassword.setVisibility(View.VISIBLE);
					loginLink.setVisibility(View.VISIBLE);
					txtLogin.setVisibility(View.VISIBLE);
					txtPassword.setVisibility(View.VISIBLE);
					editURL.setVisibility(View.GONE);
					txtURL.setVisibility(View.GONE);
					loginLink.setText(getString(R.string.login_bazqux_register));
					loginLink.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							//  start register flow
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://bazqux.com"));
							startActivity(i);
							// Clicking a register link records that service, but submit reads the
							// spinner again before logging in.
							userService = Services.BAZQUX;

						}
					});
				} else if (ser.equals(Services.INOREADER)){
					editLogin.setVisibility(View.VISIBLE);
					editPassword.setVisibility(View.VISIBLE);
					loginLink.setVisibility(View.VISIBLE);
					txtLogin.setVisibility(View.VISIBLE);
					txtPassword.setVisibility(View.VISIBLE);
					editURL.setVisibility(View.GONE);
					txtURL.setVisibility(View.GONE);
					loginLink.setText(getString(R.string.login_inoreader_register));
					loginLink.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://inoreader.com/"));
							startActivity(i);
							userService = Services.INOREADER;
						}
					});				
				} else if (ser.equals(Services.TTRSS)){
					editURL.setVisibility(View.VISIBLE);
					txtURL.setVisibility(View.VISIBLE);
					editLogin.setVisibility(View.VISIBLE);
					editPassword.setVisibility(View.VISIBLE);
					loginLink.setVisibility(View.VISIBLE);	
					txtLogin.setVisibility(View.VISIBLE);
					txtPassword.setVisibility(View.VISIBLE);
					loginLink.setText(getString(R.string.login_ttrss_register));
					loginLink.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							//start register flow
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://tt-rss.org/"));
							startActivity(i);
							userService = Services.TTRSS;
						}
					});					
				} else if (ser.equals(Services.THEOLDREADER)){
					editLogin.setVisibility(View.VISIBLE);
					editPassword.setVisibility(View.VISIBLE);
					loginLink.setVisibility(View.VISIBLE);
					txtLogin.setVisibility(View.VISIBLE);
					txtPassword.setVisibility(View.VISIBLE);
					editURL.setVisibility(View.GONE);
					txtURL.setVisibility(View.GONE);
					loginLink.setText(getString(R.string.login_theoldreader_register));
					loginLink.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							//  start register flow
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://theoldreader.com/"));
							startActivity(i);
							userService = Services.THEOLDREADER;
						}
					});						
				} else if (ser.equals(Services.FEEDLY)){
					editLogin.setVisibility(View.GONE);
					editPassword.setVisibility(View.GONE);
					loginLink.setVisibility(View.GONE);
					txtLogin.setVisibility(View.GONE);
					txtPassword.setVisibility(View.GONE);
					editURL.setVisibility(View.GONE);
					txtURL.setVisibility(View.GONE);
				}
			}

			public void onNothingSelected(AdapterView<?> parentView) {

			}
		});

		// All login work starts from submit; the button only forwards the click.
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});

	}


	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only an OK result with data is handled; a cancelled or empty result leaves the form
		// open.
		if (requestCode == FEEDLY_AUTH_REQUEST && resultCode == RESULT_OK && data != null){
			String code = data.getStringExtra("code");
			final String accountType = getIntent().getStringExtra(ARG_ACCOUNT_TYPE);
			// The code from the auth screen is exchanged for tokens off the main thread, and the
			// outcome comes back as an Intent for onPostExecute.
			AsyncTask<String, Void, Intent> task = new AsyncTask<String, Void, Intent>(){

				@Override
				protected Intent doInBackground(String... params) {
					Bundle data = new Bundle();
					try {
						API.FeedlyAuth auth = API.getToken(params[0]);
						// The account name is fixed rather than taken from the user, so this
						// service always maps to one account name.
						data.putString(AccountManager.KEY_ACCOUNT_NAME, "Feedly");
						data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
						data.putString(AccountManager.KEY_AUTHTOKEN, auth.getAccess_token());

						Bundle userData = new Bundle();
						userData.putString(LoginActivity.ARG_ACCOUNT_SERVICE, userService);
						Log.d(TAG, "put service: " + userService);

						// Refresh token, user id, expiry, plan and token type from the exchange
						// all go into user data, which finishLogin stores on the account.
						userData.putString(LoginActivity.PARAM_USER_REFRESH_TOKEN, auth.getRefresh_token());
						userData.putString(LoginActivity.PARAM_USER_ID, auth.getId());
						userData.putString(LoginActivity.PARAM_USER_EXPIRE_IN, auth.getExpires_in());
						userData.putString(LoginActivity.PARAM_USER_PLAN, auth.getPlan());
						userData.putString(LoginActivity.PARAM_USER_TYPE, auth.getToken_type());
						

						data.putBundle(AccountManager.KEY_USERDATA, userData);

					} catch (HttpStatusException e) {
						// Both 401 and 403 count as rejected credentials and get the localized
						// invalid-login message; any other status shows the exception's own
						// message.
						if (e.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN || e.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
							data.putString(KEY_ERROR_MESSAGE, getString(R.string.invalid_username_password));
						} else {
							data.putString(KEY_ERROR_MESSAGE, e.getLocalizedMessage());
						}
					} catch (Exception e) {
						data.putString(KEY_ERROR_MESSAGE, e.getMessage());
					}
					// Success and failure both travel back as extras of a new Intent, and
					// onPostExecute tells them apart by KEY_ERROR_MESSAGE.
					final Intent res = new Intent();
					res.putExtras(data);
					return res;

				}

				@Override
				protected void onPostExecute(Intent intent) {
					// On failure the message is shown and the screen stays open.
					if (!intent.hasExtra(KEY_ERROR_MESSAGE)) {
						finishLogin(intent);
					} else {
						Toast.makeText(getBaseContext(), intent.getStringExtra(KEY_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
					}
				}		
			};
			// The code arrives in doInBackground as params[0].
			task.execute(code);
		}
	}

	public void submit() {
		// The fields are read even when hidden, so the Services.FEEDLY path still captures
		// whatever they hold.
		userName = ((TextView) findViewById(R.id.editLogin)).getText().toString();
		final String userPass = ((TextView) findViewById(R.id.editPassword)).getText().toString();
		userService = spnService.getSelectedItem().toString();		
		userURL = ((TextView) findViewById(R.id.editURL)).getText().toString();
		final String accountType = getIntent().getStringExtra(ARG_ACCOUNT_TYPE);

		if (userService.equals(Services.FEEDLY)){
			Intent intent = new Intent(getApplicationContext(), FeedlyLogin.class);
			startActivityForResult(intent, FEEDLY_AUTH_REQUEST);
			// starredSupported is set to true as soon as the auth screen is opened; the other
			// paths write it only after a successful login.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("starredSupported",true);
			editor.commit();			
		} else if (userService.equals(Services.TTRSS)){
			AsyncTask<String, Void, Intent> task = new AsyncTask<String, Void, Intent>(){

				@Override
				protected Intent doInBackground(String... params) {
					Bundle data = new Bundle();
					try {
						// The URL as returned by removeTrailingSlash is used for the key request
						// and also stored under ARG_ACCOUNT_URL, so later requests use the same
						// form.
						userURL = Utils.removeTrailingSlash(userURL);
						String authtoken = com.cybevex.NewsJet.api.TTRSS.API.getAuthKey(userURL, userName, userPass, mContext);
						data.putString(AccountManager.KEY_ACCOUNT_NAME, userName);
						data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
						data.putString(AccountManager.KEY_AUTHTOKEN, authtoken);


						Bundle userData = new Bundle();
						userData.putString(LoginActivity.ARG_ACCOUNT_SERVICE, userService);
						userData.putString(LoginActivity.ARG_ACCOUNT_URL, userURL);
						data.putBundle(AccountManager.KEY_USERDATA, userData);


						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = prefs.edit();
						// The flag depends on the service name and is written from the background
						// thread once the key request has succeeded.
						editor.putBoolean("starredSupported",com.cybevex.NewsJet.api.ReaderAPI.API.starredSupported(userService));
						editor.commit();	


						Log.d(TAG, "put service: " + userService);					
						// The password goes back with the result so finishLogin can store it with
						// the account.
						data.putString(PARAM_USER_PASS, userPass);

					} catch (HttpStatusException e) {
						e.printStackTrace();
						// Same status handling as the Services.FEEDLY path: 401 or 403 gives the
						// invalid-login message.
						if (e.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN || e.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
							data.putString(KEY_ERROR_MESSAGE, getString(R.string.invalid_username_password));
						} else {
							data.putString(KEY_ERROR_MESSAGE, e.getLocalizedMessage());
						}
					} catch (Exception e) {
						e.printStackTrace();
						data.putString(KEY_ERROR_MESSAGE, e.getMessage());
					}
					final Intent res = new Intent();
					res.putExtras(data);
					return res;

				}

				@Override
				protected void onPostExecute(Intent intent) {
					if (intent.hasExtra(KEY_ERROR_MESSAGE)) {
						Toast.makeText(getBaseContext(), intent.getStringExtra(KEY_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
					}else{			
						finishLogin(intent);
					}
				}		
			};
			// No params are passed; the task reads userURL, userName and userService from the
			// activity and the password and account type from captured locals.
			task.execute();
		} else {
			AsyncTask<String, Void, Intent> task = new AsyncTask<String, Void, Intent>(){

				@Override
				protected Intent doInBackground(String... params) {
					Bundle data = new Bundle();
					try {
						// All remaining services share one client: the base URL is looked up from
						// the service name, and the service name is also passed along.
						String authtoken = com.cybevex.NewsJet.api.ReaderAPI.API.getGoogleAuthKey(com.cybevex.NewsJet.api.ReaderAPI.API.getBaseURL(userService), userName, userPass,userService);
						data.putString(AccountManager.KEY_ACCOUNT_NAME, userName);
						data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
						data.putString(AccountManager.KEY_AUTHTOKEN, authtoken);


						Bundle userData = new Bundle();
						userData.putString(LoginActivity.ARG_ACCOUNT_SERVICE, userService);
						data.putBundle(AccountManager.KEY_USERDATA, userData);

						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("starredSupported",com.cybevex.NewsJet.api.ReaderAPI.API.starredSupported(userService));
						editor.commit();

						Log.d(TAG, "put service: " + userService);
						// As with Services.TTRSS, the password rides along for finishLogin to
						// store.
						data.putString(PARAM_USER_PASS, userPass);

					} catch (HttpStatusException e) {
						if (e.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN || e.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
							data.putString(KEY_ERROR_MESSAGE, getString(R.string.invalid_username_password));
						} else {
							data.putString(KEY_ERROR_MESSAGE, e.getLocalizedMessage());
						}
					} catch (Exception e) {
						data.putString(KEY_ERROR_MESSAGE, e.getMessage());
					}
					final Intent res = new Intent();
					res.putExtras(data);
					return res;

				}

				@Override
				protected void onPostExecute(Intent intent) {
					if (intent.hasExtra(KEY_ERROR_MESSAGE)) {
						Toast.makeText(getBaseContext(), intent.getStringExtra(KEY_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
					}else{			
						finishLogin(intent);
					}
				}		
			};
			task.execute();			
		}

	}


	/**
	 * When adding, creates the account with its password, user data and token. Otherwise the
	 * password, user data and token of the existing account are replaced. The result then goes
	 * to the AccountManager caller, a manual expedited sync is requested, and the screen closes.
	 */
	private void finishLogin(Intent intent) {

		// The name and type in the result come from the background task, so the account is the one
		// that actually logged in.
		String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		String accountPassword = intent.getStringExtra(PARAM_USER_PASS);
		// The password stays in the account; the result handed to the caller does not carry it.
		intent.removeExtra(PARAM_USER_PASS);
		final Account account = new Account(accountName,intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));

		String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
		String authtokenType = mAuthTokenType;
		// The launching intent's flag decides between creating a new account and updating an
		// existing one.
		if (getIntent().getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false)) {
			mAccountManager.addAccountExplicitly(account, accountPassword, intent.getBundleExtra(AccountManager.KEY_USERDATA));
		} else {
			mAccountManager.setPassword(account, accountPassword);
			Bundle userData = intent.getBundleExtra(AccountManager.KEY_USERDATA);
			// Every user-data value is copied with getString; the bundles built in this class hold
			// only strings.
			for (String key : userData.keySet())
				mAccountManager.setUserData(account, key, userData.getString(key));
		}
		// Set after the password, which clears the account's stored tokens.
		mAccountManager.setAuthToken(account, authtokenType, authtoken);

		// The extras become the response to the AccountManager caller, sent when the activity
		// finishes.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		// Requests a manual, expedited sync for the new account on the app's content authority, so
		// articles are fetched straight after login.
		Bundle bundle = new Bundle();
		bundle.putBoolean( ContentResolver.SYNC_EXTRAS_MANUAL, true );
		bundle.putBoolean( ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		ContentResolver.requestSync(account, "com.cybevex.NewsJet.contentprovider", bundle);
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports screen start and stop to the analytics library, paired with onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}

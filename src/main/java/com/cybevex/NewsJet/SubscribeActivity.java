/*
 * A screen for subscribing to a feed URL, prefilled from a shared plain-text item or the data URI
 * of a VIEW intent. onCreate starts an asynchronous AccountManager request that fills the token,
 * service name, user id and server URL from the sync account. Pressing the button passes whatever
 * those fields hold at that moment to a background task. The task calls the subscribe API that
 * matches the service, toasts the outcome and closes the screen on success.
 */
package com.cybevex.NewsJet;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.cybevex.NewsJet.api.Services;
import com.cybevex.NewsJet.api.TTRSS.API;

public class SubscribeActivity extends Activity {
	EditText subscrURL;
	String base_url;
	String authToken;
	String user_id;
	String service;
	Context mContext;
    private static final String TAG = "NewsJet-SubscribeActivity";
	private AccountManager mAccountManager;
	private Account mConnectedAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		Utils.setTheme(this);
        super.onCreate(savedInstanceState);
		Crashlytics.start(this);

        // The intent is null-checked before its action and type are read, so a missing intent
        // simply leaves the field empty.
        Intent intent = getIntent();
        String action = null;
        if (intent != null)
        	action = intent.getAction();
        String type = null;
        if (intent != null)
        	type = intent.getType();
        
        setContentView(R.layout.subscribe_activity);
        
        mContext = this;
        
        mAccountManager = AccountManager.get(this);
        //auth part
        String ACCOUNT_TYPE = "com.cybevex.NewsJet.sync";
        String authTokenType = "Full access";
        // Returns at once; the fields read by subscribe are set later on the main thread by the
        // callback.
        getTokenForAccountCreateIfNeeded(ACCOUNT_TYPE, authTokenType );
        //end auth part

        
        subscrURL = (EditText)findViewById(R.id.editSubscrURL);
        
		Button btnSubscr = (Button)findViewById(R.id.btnSubscribe);
		btnSubscr.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				subscribe();
			}

		});
		
		// ACTION_SEND with text/plain copies the shared text into the field, and ACTION_VIEW
		// copies the data URI as a string; any other action leaves the field empty.
		if (Intent.ACTION_SEND.equals(action) && type != null) 
		{
		    if ("text/plain".equals(type)) 
		    {
		        String sharedText = null;
		        if (intent != null)
		        	sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		        if (sharedText != null)
		        {
		            subscrURL.setText(sharedText);
		        }
		    }
			} else if (Intent.ACTION_VIEW.equals(action))
			{
				Uri data = null;
		        if (intent != null)
					data = intent.getData();
		        if (data != null)
		        {
		            subscrURL.setText(data.toString());
		        }
		    }
		}
	void subscribe()
	{

		String url = subscrURL.getText().toString();
	    // If the account callback has not yet run, service is null, so service.equals throws
	    // inside the task's try block; the task then reports the error toast.
	    new SubscribeOperation(SubscribeActivity.this, authToken, service, base_url).execute(url);
	}

	/**
	 * The task receives its values through the constructor; success is set on the background
	 * thread and read in onPostExecute on the UI thread.
	 */
	private static class SubscribeOperation extends AsyncTask<String, Void, String> {
	    Activity mContext;
	    String authToken;
	    String service;
	    String base_URL;
	    Boolean success = false;
		String error = "";
	    
	    public SubscribeOperation(Activity context, String authToken, String service, String base_url) {
	        mContext = context;
	        this.authToken = authToken;
	        this.service = service;
	        base_URL = base_url;
	    }

	    @Override
	      protected void onPreExecute() {

	      }

	    @Override
	    protected String doInBackground(String... params) {
			String url = params[0];

		    try 
			{
		    	// The service name picks the API: TTRSS uses the stored server URL, Feedly gets
		    	// the feed id "feed/" followed by the URL, and every other service goes through
		    	// the reader API.
		    	if (service.equals(Services.TTRSS))
		    	{
		    		if (API.subscribeToFeed(base_URL, authToken, url, "0", mContext))
					{
						success = true;
					}
		    	}
		    	else if (service.equals(Services.FEEDLY))
				{
					if (com.cybevex.NewsJet.api.FeedlyAPI.API.subscribeToFeed(authToken, "feed/"+url, null))
			    	{
			    		success = true;
			    	}
				}
		    	else
				{
					// For reader-style services the server address is derived from the service
					// name, not from the account's stored URL.
					String reader_url = com.cybevex.NewsJet.api.ReaderAPI.API.getBaseURL(service);
		    		if (com.cybevex.NewsJet.api.ReaderAPI.API.subscribeToFeed(reader_url, authToken, url, service))
			    	{
			    		success = true;
			    	}
				}
			} catch (Exception e) {
				// Any exception leaves success false, so the user sees the error toast.
				Log.e(TAG, "Error: "+e.getLocalizedMessage());
				e.printStackTrace();
			}
	    
	        // The returned string is not used; onPostExecute relies only on the success field.
	        return "Executed";
	    }
	     @Override
	     protected void onProgressUpdate(Void... values) {
	      
	     }
	     @Override
	     protected void onPostExecute(String result) {
	    	 // On success the activity passed in is finished; on failure it stays open so the URL
	    	 // can be edited and retried.
	    	 if (success)
	    	 {
			    	Toast.makeText(this.mContext, this.mContext.getString(R.string.subscribed_successfully), Toast.LENGTH_SHORT).show();
			    	this.mContext.finish();	    		 
	    	 }else
	    	 {
			    	Toast.makeText(this.mContext, this.mContext.getString(R.string.subscribe_error, error), Toast.LENGTH_SHORT).show();	    		 
	    	 }
	     }
	   }

	
	private void getTokenForAccountCreateIfNeeded(String accountType, String authTokenType) 
	{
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
	     	   					    if (authToken != null) {
	     	   						    String accountName = bnd.getString(AccountManager.KEY_ACCOUNT_NAME);
	     	                			mConnectedAccount = new Account(accountName, "com.cybevex.NewsJet.sync");
	     	   					        // User data is read only after a token is returned, using
	     	   					        // the same account object built from the returned name.
	     	   					        service = mAccountManager.getUserData(mConnectedAccount, "ARG_ACCOUNT_SERVICE");
	     	   					        user_id = mAccountManager.getUserData(mConnectedAccount, "USER_ID");
	     	   					        base_url = mAccountManager.getUserData(mConnectedAccount, "ARG_ACCOUNT_URL");
	     	                		}
	     	   					} catch (Exception e)
	     	   					{
	     	   						e.printStackTrace();
		     						Crashlytics.log(Log.ERROR, TAG, e.getMessage());
	     	   					}
	     	   				}
	     	    	} , null);
	}
}

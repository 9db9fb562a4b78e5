package com.cybevex.NewsJet.OneNote;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;
import com.cybevex.NewsJet.NewsJetApp;
import com.cybevex.NewsJet.R;

import java.net.HttpURLConnection;
import java.util.Arrays;

public class OneNoteConstants {
    // The Client ID is used by the application to uniquely identify itself to the OneNote service.
    public static final String CLIENT_ID = "YOUR_ONENOTE_CLIENT_ID";

    // Permissions the app asks the user to authorize at sign-in.
    public static Iterable<String> scopes = Arrays.asList("wl.signin", "wl.offline_access", "office.onenote_create");

    /**
     * Signs in with the app's shared LiveAuthClient. Once connected, it creates a OneNote page
     * from note, title and url, and reports the outcome as a toast. Without a session it first
     * signs in from mContext, the activity the save was asked in.
     */
    public static void saveToOneNote(final Context mContext, final String note, final String title, final String url) {
        // The application context must be a NewsJetApp, or this cast throws ClassCastException.
        final NewsJetApp mApp = (NewsJetApp) mContext.getApplicationContext();
        final LiveAuthClient mAuthClient = mApp.getAuthClient();
        mAuthClient.initialize(OneNoteConstants.scopes, new LiveAuthListener() {

            // An authentication error creates no page and shows the failure toast.
            @Override
            public void onAuthError(LiveAuthException exception, Object userState) {
                Toast.makeText(mContext, mContext.getString(R.string.onenote_save_fail, exception.getMessage()), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                // Any status other than CONNECTED starts a sign-in, which answers here again.
                if (status == LiveStatus.CONNECTED) {
                    // Create a page with the note
                    SendPageCreateAsyncTask pageCreateTask = new SendPageCreateAsyncTask();
                    pageCreateTask.delegate = new AsyncResponse() {
                        @Override
                        public void processFinish(ApiResponse response) {
                            // Only HTTP 201 Created counts as success. Any other code, including
                            // 200, shows the failure toast with the server's response message.
                            if (response.getResponseCode() == HttpURLConnection.HTTP_CREATED ){
                                Toast.makeText(mContext, mContext.getString(R.string.onenote_save_successful), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(mContext, mContext.getString(R.string.onenote_save_fail, response.getResponseMessage()), Toast.LENGTH_LONG).show();
                            }
                        }
                    };
                    pageCreateTask.page_content = note;
                    pageCreateTask.page_title = title;
                    pageCreateTask.page_url = url;

                    // The delegate and page fields are set first. The session's access token is
                    // passed as the task's only argument.
                    pageCreateTask.execute(session.getAccessToken());
                } else {
                    mAuthClient.login((Activity) mContext, OneNoteConstants.scopes, this);
                }
            }
        });
    }
}

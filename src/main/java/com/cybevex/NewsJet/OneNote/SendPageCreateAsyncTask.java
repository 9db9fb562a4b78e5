package com.cybevex.NewsJet.OneNote;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Creates a OneNote page (title, the article's HTML and a link to its source) in the user's
 * default section. execute takes the access token; the delegate gets the response on the main
 * thread. A failed connection gives response code -1 and the exception's message.
 */
public class SendPageCreateAsyncTask extends AsyncTask<String, Void, ApiResponse> {
    static String TAG = "NewsJet-SendPageCreateAsyncTask";
    static String PAGES_ENDPOINT = "https://www.onenote.com/api/v1.0/pages";

    public AsyncResponse delegate = null;
    public String page_content = "";
    public String page_title = "";
    public String page_url = "";

    @Override
    protected ApiResponse doInBackground(String... params) {
        String accessToken = params[0];
        String page = "<!DOCTYPE html><html><head><title>" + TextUtils.htmlEncode(page_title) + "</title>"
                + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /></head><body>"
                + page_content
                + "<p>Source: <a href=\"" + TextUtils.htmlEncode(page_url) + "\">" + TextUtils.htmlEncode(page_url) + "</a></p>"
                + "</body></html>";
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(PAGES_ENDPOINT).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
            urlConnection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
            urlConnection.setConnectTimeout(10000);
            OutputStream out = urlConnection.getOutputStream();
            out.write(page.getBytes("UTF-8"));
            out.close();
            ApiResponse response = new ApiResponse(urlConnection.getResponseCode(), urlConnection.getResponseMessage());
            urlConnection.disconnect();
            return response;
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, TAG, "Page create failed: " + e.getMessage());
            return new ApiResponse(-1, e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(ApiResponse response) {
        delegate.processFinish(response);
    }
}

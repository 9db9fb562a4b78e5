/*
 * Fetches a page's extracted article body from a remote parser service. The target URL is
 * percent-encoded into a query string and requested over HTTP. The JSON reply is then streamed to
 * pick out the "body" field.
 */
package com.cybevex.NewsJet.Readability;

import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.cybevex.NewsJet.Utils;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class FullPostAPI {
    static String TAG = "NewsJet-FullPostAPI";
    static String BASE_URL = "http://parserapi.example/njparser";
    static String REQUEST_URL = BASE_URL + "?format=json";
    public static String getUrlContent(String url) throws Exception {
        // Stays empty when the reply has no body key or its value is null.
        String return_data = "";

        //Encoding url to Percent-encoding
        try {
            // Encoding turns a?b=c into a%3Fb%3Dc, so the target's own query cannot split into the
            // request's parameters.
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "FP URL: " + REQUEST_URL + "&url=" + url);

        URL request_url = new URL(REQUEST_URL + "&url=" + url);
        HttpURLConnection urlConnection = (HttpURLConnection) request_url.openConnection();
        urlConnection.setRequestProperty("User-Agent", Utils.getUserAgent());
        // Connecting is limited to 6000 ms. Network and JSON errors are thrown to the caller
        // rather than caught.
        urlConnection.setConnectTimeout(6000);

        JsonReader reader = new JsonReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Other keys and a null body are skipped, which keeps the reader positioned on the
            // next name.
            if (name.equals("body") && reader.peek()!= JsonToken.NULL) {
                return_data = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        reader.close();
        return return_data;
    }


}

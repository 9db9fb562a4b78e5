package com.cybevex.NewsJet.api.FeedlyAPI;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Feedly's sign-in page in a WebView. When the page redirects to the redirect URL, its "code"
 * query parameter goes back to the caller (LoginActivity) as the "code" extra with RESULT_OK; a
 * redirect without a code (sign-in refused) returns RESULT_CANCELED.
 */
public class FeedlyLogin extends Activity {
	static String TAG = "NewsJet-FeedlyLogin";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(Constants._REDIRECT_URL)) {
					return false;
				}
				String code = Uri.parse(url).getQueryParameter("code");
				Log.d(TAG, "redirected, code " + (code != null ? "received" : "missing"));
				if (code != null) {
					setResult(RESULT_OK, new Intent().putExtra("code", code));
				} else {
					setResult(RESULT_CANCELED);
				}
				finish();
				return true;
			}
		});
		webView.loadUrl(Constants._BASEURL + Constants._AUTH_URL + "?response_type=code&client_id=" + Uri.encode(Constants._CLIENT_ID)
				+ "&redirect_uri=" + Uri.encode(Constants._REDIRECT_URL) + "&scope=" + Uri.encode("https://cloud.feedly.com/subscriptions"));
	}
}

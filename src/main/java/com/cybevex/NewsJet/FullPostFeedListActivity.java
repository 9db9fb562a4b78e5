package com.cybevex.NewsJet;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class FullPostFeedListActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_post_feedlist_activity);
	}

}

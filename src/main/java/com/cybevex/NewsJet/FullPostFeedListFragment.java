package com.cybevex.NewsJet;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cybevex.NewsJet.DB.DatabaseHelper;
import com.cybevex.NewsJet.DB.Feed;

import java.util.List;

/**
 * Every feed with a check mark: checked feeds get their unread articles prefetched at sync
 * (DatabaseHandler.setAsPrefetched, read by getAllPrefetchFeeds).
 */
public class FullPostFeedListFragment extends ListFragment {
	static String TAG = "NewsJet-FullPostFeedListFragment";
	List<Feed> feeds;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		feeds = DatabaseHelper.getDbHandler().getAllFeeds();
		String[] titles = new String[feeds.size()];
		for (int i = 0; i < feeds.size(); i++) {
			titles[i] = feeds.get(i).getTitle();
		}
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, titles));
		ListView list = getListView();
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		for (int i = 0; i < feeds.size(); i++) {
			list.setItemChecked(i, feeds.get(i).getPrefetch());
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		DatabaseHelper.getDbHandler().setAsPrefetched(Long.valueOf(feeds.get(position).getId()), l.isItemChecked(position));
	}
}

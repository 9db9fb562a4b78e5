package com.cybevex.NewsJet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * A Fragment around the ExpandableListView @android:id/list of its layout, passing group and child
 * clicks to the subclass.
 */
public class ExpandableListFragment extends Fragment implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
	private ExpandableListView mList;
	private ExpandableListAdapter mAdapter;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mList = (ExpandableListView) view.findViewById(android.R.id.list);
		mList.setOnGroupClickListener(this);
		mList.setOnChildClickListener(this);
	}

	public ExpandableListView getExpandableListView() {
		return mList;
	}

	public void setListAdapter(ExpandableListAdapter adapter) {
		mAdapter = adapter;
		mList.setAdapter(adapter);
	}

	public ExpandableListAdapter getExpandableListAdapter() {
		return mAdapter;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		return false;
	}
}

/*
 * Shows the subscribed folders and feeds as an expandable navigation list, with a "latest" header
 * row and an optional "starred" header row above them, and lets the user unsubscribe from a feed
 * by long-pressing it. Group rows come from a loader with id -1 on the folders URI. When a group
 * needs its children, getChildrenCursor starts a loader whose id is that group's position, and
 * onLoadFinished hands the result back through setChildrenCursor. Selections go to the host
 * activity through Callbacks, and favicons load through one ImageFetcher whose cache follows the
 * fragment lifecycle. Unsubscribing runs in a background task that reads the sync account's token
 * and service before calling the matching remote API.
 */
package com.cybevex.NewsJet;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cybevex.NewsJet.DB.DatabaseHandler;
import com.cybevex.NewsJet.DB.DatabaseHelper;
import com.cybevex.NewsJet.DB.Feed;
import com.cybevex.NewsJet.api.Services;
import com.cybevex.NewsJet.api.TTRSS.API;
import com.cybevex.NewsJet.util.ImageCache;
import com.cybevex.NewsJet.util.ImageFetcher;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class FeedListFragment extends ExpandableListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "NewsJet-FeedListFragment";

    /**
     * Contract the host activity must implement; onAttach enforces it, and ids reach it as strings
     * built from the clicked row's id.
     */
    public interface Callbacks {
        void onFolderSelected(String id);
        void onItemSelected(String id);
        void onLatestSelected();
        void onStaredSelected();
    }
    /**
     * No-op implementation installed before attach and after detach, so click handlers can call
     * mCallbacks without a null check.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(String id) {
        }
        @Override
        public void onFolderSelected(String id) {
    }

        @Override
        public void onLatestSelected() {
        }

        @Override
        public void onStaredSelected()     {
        }

    };

	/**
	 * Decides in fillData whether the second (starred) header row is added; that header's click
	 * handler assumes it sits at flat row 1.
	 */
	Boolean starred_sup = true;
	/**
	 * Bundle key written by onSaveInstanceState and read back in onViewCreated.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	
    /**
     * Cache subdirectory name handed to ImageCacheParams for favicon storage.
     */
    private static final String IMAGE_CACHE_DIR = "favicons";
    
    /**
     * Header views are inflated in onCreate and attached in fillData, so they must exist before
     * onViewCreated runs.
     */
    View header1;
    View header2;
    ExpandableListView lv;
    SharedPreferences prefs;
    
    /**
     * Created in fillData; both loader callbacks write their cursors into it.
     */
    private GroupsAdapter mAdapter;
    
	/**
	 * When true, the group loader and each child loader both filter on unread_count>0, so feeds
	 * and folders with nothing unread are hidden.
	 */
	private Boolean showOnlyUnread = true;
	
	private ImageFetcher mImageFetcher;
    /**
     * Pixel size read from R.dimen.feed_thumbnail_size and passed to the ImageFetcher as the
     * target image size.
     */
    private int mImageThumbSize;
    
    
	private Callbacks mCallbacks = sDummyCallbacks;
	/**
	 * onSaveInstanceState writes this only when it is not INVALID_POSITION.
	 */
	private int mActivatedPosition = ExpandableListView.INVALID_POSITION;

    /**
     * Loader id -1 means the top-level group list: every row of the folders URI. Any other id is a
     * group position set by getChildrenCursor, whose bundle carries the group's _id as "realid"
     * and its "type". Only folder groups get a loader, on the folders URI plus "/" plus realid, so
     * realid 7 queries ".../7". A non-folder group or a null bundle returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle group) {
        
        Uri uri;
        String[] projection = {"_id", "title", "type", "unread_count"};
        String where = "";
        if (showOnlyUnread)
        	where = "unread_count>0";
        CursorLoader cl = null;
        
        if (id == -1) {
        	uri = FeedContentProvider.CONTENT_URI_FOLDERS;
        	cl = new CursorLoader(getActivity(), uri, projection, where, null, null);
        } else {
             if (group != null && group.getString("type").equals("folder")) {
                  String sid = group.getString("realid");
            	  uri = Uri.parse(FeedContentProvider.CONTENT_URI_FOLDERS +"/"+ sid);
            	  cl = new CursorLoader(getActivity(), uri, projection, where,  null, null);
              }
        }
        return cl;
    }

    /**
     * Routes each finished load by loader id. Id -1 swaps in a new group cursor through
     * changeCursor, which also closes the previous one. Any other id is a group position, so the
     * cursor becomes that group's children.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        int id = loader.getId();

        if (id != -1) {
            // You should check that the cursor hasn't already been closed
            if (!cursor.isClosed()) {
            	
            	try {
            		// A NullPointerException from the adapter is logged and that child cursor is
            		// dropped, rather than crashing the fragment.
            		mAdapter.setChildrenCursor(id, cursor);
            		
            	} catch (NullPointerException e) {
            		Log.e("NewsJet-FeedListFragment", "Adapter expired, try again on the next query: "
            				+ e.getMessage());
            	}
            }
        } else {
            mAdapter.changeCursor(cursor);
        }
    }

    /**
     * Runs when a loader's cursor is about to be closed. It detaches that cursor from the adapter
     * (children by group position, or the group cursor for id -1), so no row is bound from a
     * closed cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int id = loader.getId();
        if (id != -1) {
        	
        	try{
        		mAdapter.setChildrenCursor(id, null);
        	} catch (NullPointerException e) {
        		Log.w("TAG", "Adapter expired, try again on the next query: "
        				+ e.getMessage());
        	}
        } else {
            mAdapter.setGroupCursor(null);
        }
    }
    
    /**
     * prefs must be assigned before createHeader1 and createHeader2, because both read the
     * font-size preference. The ImageFetcher is built here so the onResume, onPause and onDestroy
     * overrides can all use it.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		setHasOptionsMenu(true);
		
        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);

        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.feed_thumbnail_size);

        cacheParams.setMemCacheSizePercent(0.05f); // Set memory cache to 5% of app memory

        mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
        // The image cache is registered through the activity's fragment manager, so the cache's
        // owner is tied to the activity's fragment manager rather than to this fragment.
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
        mImageFetcher.setImageFadeIn(false);
        createHeader1(savedInstanceState);
        createHeader2(savedInstanceState);
	}
    
    @Override
    public void onResume() {
        super.onResume();
        // Clears the early-exit flag that onPause set, so image loads started after resuming
        // complete normally.
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        // Unpauses work first so no loader thread stays blocked by a fling pause, then tells
        // running tasks to stop early and flushes the cache.
        super.onPause();
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the cache that was opened in onCreate.
        mImageFetcher.closeCache();
    }
    
	/**
	 * Tapping this header checks flat row 0, because fillData adds header1 first, and then reports
	 * the "latest" selection.
	 */
	public void createHeader1(Bundle savedInstanceState) {
		header1 = getLayoutInflater(savedInstanceState).inflate(R.layout.listview_latest_header, null);

		header1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getExpandableListView().setItemChecked(0, true);
				mCallbacks.onLatestSelected();
			}
		});
	
		// Only the three textAppearance values change the style; "default" or any other stored
		// value keeps the layout's own text appearance.
		String fontSize = prefs.getString("pref_key_drawler_font_size", "default");
		TextView folder_name_header1 = (TextView) header1.findViewById(R.id.latest);
		if (fontSize != null && fontSize.equals("textAppearanceSmall")) {
			folder_name_header1.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
		} else if (fontSize != null && fontSize.equals("textAppearanceMedium")) {
			folder_name_header1.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
		} else if (fontSize != null && fontSize.equals("textAppearanceLarge")) {
			folder_name_header1.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
		}
	}
	public void createHeader2(Bundle savedInstanceState) {
		header2 = getLayoutInflater(savedInstanceState).inflate(R.layout.listview_stared_header, null);

		header2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flat row 1 is header2, since fillData adds it directly after header1.
				getExpandableListView().setItemChecked(1, true);
				mCallbacks.onStaredSelected();
				}
		});
	
		String fontSize = prefs.getString("pref_key_drawler_font_size", "default");
		TextView folder_name_header2 = (TextView) header2.findViewById(R.id.stared);
		if (fontSize != null && fontSize.equals("textAppearanceSmall")) {
			folder_name_header2.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
		} else if (fontSize != null && fontSize.equals("textAppearanceMedium")) {
			folder_name_header2.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
		} else if (fontSize != null && fontSize.equals("textAppearanceLarge")) {
			folder_name_header2.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
		}
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.feeds_list_fragment, parent, false);
	}
	
	/**
	 * fillData runs before initLoader(-1), so mAdapter exists by the time onLoadFinished delivers
	 * the group cursor. Without a saved position, row 0 (the latest header) starts checked.
	 */
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		lv = getExpandableListView();

		fillData();

		getLoaderManager().initLoader(-1, null, this);
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		} else {
			getExpandableListView().setItemChecked(0, true);
		}
        getExpandableListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			
            @Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
            	// Image work pauses only during a fling. Any other scroll state, including touch
            	// scrolling and idle, resumes it.
            	if (scrollState == SCROLL_STATE_FLING) {
                	mImageFetcher.setPauseWork(true);
                } else {
                	mImageFetcher.setPauseWork(false);
                }
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {}});
            
			// Long presses on list rows now open the menu built in onCreateContextMenu.
			registerForContextMenu(getExpandableListView());
        }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails fast when the host cannot receive selections, instead of silently using the no-op
		// callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		mCallbacks = sDummyCallbacks;
	}
	
	/**
	 * The id is the child cursor's row id. getFlatListPosition converts the packed group/child
	 * pair into a list row index that includes the header rows before it is checked.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		mCallbacks.onItemSelected(String.valueOf(id));
		int index = parent
				.getFlatListPosition(ExpandableListView.getPackedPositionForChild(
						groupPosition, childPosition));
		parent.setItemChecked(index, true);
		return true;
	}
	
	/**
	 * Reads the "type" column from the group cursor at groupPosition: folders go to
	 * onFolderSelected, and every other group is treated as a feed via onItemSelected. Returning
	 * true consumes the click, so tapping a group row never expands it; expansion is left to the
	 * group button in getGroupView.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		Cursor groupCursor = mAdapter.getCursor();
		// This moves the adapter's shared group cursor; anything reading that cursor afterwards
		// must position it again itself.
		groupCursor.moveToPosition(groupPosition);
		if (groupCursor.getString(groupCursor.getColumnIndex("type")).equals("folder"))
		mCallbacks.onFolderSelected(String.valueOf(id));
		else mCallbacks.onItemSelected(String.valueOf(id));
		int index = parent
				.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
		parent.setItemChecked(index, true);
		return true;
	}

	/**
	 * Only a real activated position is saved, so onViewCreated falls back to checking row 0 when
	 * the key is absent.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ExpandableListView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	public void setActivateOnItemClick(boolean activateOnItemClick) {
	}

	private void setActivatedPosition(int position) {
	}
	
	/**
	 * Groups and children share the "title" to R.id.item_txt mapping, although getGroupView and
	 * getChildView override binding. The adapter starts with no cursor; rows appear once loader -1
	 * finishes.
	 */
	private void fillData() {
		String[] from = new String[] { "title" };
		int[] to = new int[] { R.id.item_txt };
		
		mAdapter = new GroupsAdapter(
				getActivity(),
				this, 
				R.layout.folder_item,
				R.layout.feed_item, 
				from,
				to, 
				from,
				to);
		
		// Headers are added before setListAdapter, because older platform ListViews refuse
		// addHeaderView after an adapter is set. Their order fixes flat rows 0 and 1 used by the
		// header click handlers.
		lv.addHeaderView(header1, null, true);
		if (starred_sup)
		{
			lv.addHeaderView(header2, null, true);
		}
		setListAdapter(mAdapter);
	}
	
	/**
	 * Unpacks the long-pressed position into type, group and child. Child rows and non-folder
	 * group rows get the unsubscribe entry, titled with the row's title. Folder groups and header
	 * rows get no entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int child = ExpandableListView.getPackedPositionChild(info.packedPosition);

		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			// getChild returns the group's children cursor already moved to the child row, so its
			// columns can be read directly.
			Cursor cursor = (Cursor)getExpandableListAdapter().getChild(group, child);
			if (cursor != null) {
				String title = cursor.getString(cursor.getColumnIndex("title"));
				showMenu(menu, title);
			}
		}
		else
		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {

			Cursor cursor = (Cursor)getExpandableListAdapter().getGroup(group);
			if (cursor != null) {
				String title = cursor.getString(cursor.getColumnIndex("title"));
				// folders get no unsubscribe menu
				if (!cursor.getString(cursor.getColumnIndex("type")).equals("folder"))
				showMenu(menu, title);
			}
		}
	}
	
	/**
	 * Adds the single unsubscribe item under the row title; its id is matched in
	 * onContextItemSelected.
	 */
	void showMenu(ContextMenu menu, String title) {
		menu.setHeaderTitle(title);

		menu.add(0, MENU_UNSUBSCRIBE, 0, getString (R.string.menu_unsubscribe));
	}
	public static final int MENU_UNSUBSCRIBE = 1; //Context menu
	
	/**
	 * Resolves the same packed position back to the row's _id, then dispatches on the item id. If
	 * no cursor is found, feed_id stays empty. Unknown items fall through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuItem.getMenuInfo();

		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
		String feed_id = "";

		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			Cursor cursor = (Cursor)getExpandableListAdapter().getChild(group, child);
			if (cursor != null) {
				feed_id = cursor.getString(cursor.getColumnIndex("_id"));
			}
		}
		else
		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			Cursor cursor = (Cursor)getExpandableListAdapter().getGroup(group);
			if (cursor != null) {
				feed_id = cursor.getString(cursor.getColumnIndex("_id"));
			}
		}

		boolean result;
		switch (menuItem.getItemId()) {
		case MENU_UNSUBSCRIBE:			
		unsubscribe(feed_id);
		result = true;
		break;	
		default:
			result = super.onContextItemSelected(menuItem);
		}
		return result;
	}
	/**
	 * Starts the background unsubscribe with the activity as context for account access and the
	 * result toast.
	 */
	void unsubscribe (String feed_id)
	 {
		new UnsubscribeOperation(getActivity()).execute(feed_id);

	 }
	
	/**
	 * Cursor tree adapter with hand-built group and child views. Folders and feeds use different
	 * group layouts, reported as two view types so a recycled row is only reused for a group of
	 * the same type.
	 */
	public class GroupsAdapter extends SimpleCursorTreeAdapter {
		
		private final static int TYPE_FEED = 1;
		private final static int TYPE_FOLDER = 0;
		
		String fontSize;
		private FeedListFragment mFragment;
		private Context mContext;

		/**
		 * Starts with no group cursor; loader -1 supplies it later. The font size is read once
		 * here, so a changed preference applies only to a newly created adapter.
		 */
		@SuppressWarnings("deprecation")
		public GroupsAdapter(Context context, FeedListFragment fragment, int groupLayout, int childLayout,
                String[] groupFrom, int[] groupTo, String[] childrenFrom,
                int[] childrenTo) {
	        super(context, null, groupLayout, groupFrom, groupTo, childLayout,
	                childrenFrom, childrenTo);
	       mFragment = fragment;
	       mContext = context;
	       prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	       fontSize = prefs.getString("pref_key_drawler_font_size", "default");
	    }

		// Children are delivered asynchronously through a loader keyed by group position
		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			int groupPos = groupCursor.getPosition();

			Bundle args = new Bundle();
			args.putString("realid", groupCursor.getString(groupCursor.getColumnIndex("_id")));
			args.putString("type", groupCursor.getString(groupCursor.getColumnIndex("type")));

			Loader<Cursor> loader = getLoaderManager().getLoader(groupPos);
			if (loader != null && !loader.isReset()) {
				getLoaderManager().restartLoader(groupPos, args, mFragment);
			} else {
				getLoaderManager().initLoader(groupPos, args, mFragment);
			}

			return null;
		}
        /**
         * Posted to the view's queue so the hit rect is read after layout has given smallView its
         * bounds. With extraPadding 30, a 40x40 button's touch area grows to 100x100, and touches
         * there on bigView are forwarded to smallView.
         */
        public void expandTouchArea(final View bigView, final View smallView, final int extraPadding) {
            bigView.post(new Runnable() {
                public void run() {
                    Rect rect = new Rect();
                    smallView.getHitRect(rect);
                    rect.top -= extraPadding;
                    rect.left -= extraPadding;
                    rect.right += extraPadding;
                    rect.bottom += extraPadding;
                    bigView.setTouchDelegate( new TouchDelegate( rect , smallView));
                }
            });
        }
        
        /**
         * Folder groups map to 0 and all others, including a null type, to 1; both values stay
         * within the two types declared by getGroupTypeCount.
         */
        @Override
        public int getGroupType(int groupPosition) {
        	String folder =  getGroup(groupPosition).getString(getGroup(groupPosition).getColumnIndex("type"));
        	if (folder != null && folder.equals("folder")) return TYPE_FOLDER;
        	else return TYPE_FEED;
        }

        @Override
        public int getGroupTypeCount() {
            return 2;
        }
		/**
		 * A new row is inflated from the layout for its type, and its views are cached in a
		 * ViewHolder tag. groupPosition is rewritten on every bind because the folder button's
		 * listener reads it from the holder, so a recycled row toggles the group it currently
		 * shows.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View v, ViewGroup parent) {
			final ExpandableListView extParent = (ExpandableListView) parent;
			LayoutInflater inflater = getLayoutInflater(getArguments());
			ViewHolder holder;
			final int viewType = getGroupType(groupPosition);
			String title =  getGroup(groupPosition).getString(getGroup(groupPosition).getColumnIndex("title"));
			Integer unread_number = getGroup(groupPosition).getInt(getGroup(groupPosition).getColumnIndex("unread_count"));
			
			if (v == null) {
				holder = new ViewHolder();
				switch (viewType) {
				case TYPE_FOLDER:
				v = inflater.inflate(R.layout.folder_item, null);
				
				holder.rl_view = (RelativeLayout) v.findViewById(R.id.rl_view);
				holder.group_button = (ImageView) v
						.findViewById(R.id.group_button);
				holder.groupPosition = groupPosition;
				// The folder's expand button gets 30 extra pixels of touch area on each side
				// inside its row.
				expandTouchArea(holder.rl_view, holder.group_button,30);
				final ViewHolder holder1 = holder;
				holder.group_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					
					// Expansion is toggled here because onGroupClick consumes taps on the row
					// itself.
					if (extParent.isGroupExpanded(holder1.groupPosition)) {
						extParent.collapseGroup(holder1.groupPosition);
					} else {
						extParent.expandGroup(holder1.groupPosition);

					}
				}});
				
				break;
				case TYPE_FEED:
					v = inflater.inflate(R.layout.folder_item_feedonly, null);
					break;
					}
				
				holder.folder_name = (TextView) v.findViewById(R.id.item_txt);
				holder.item_number = (TextView) v.findViewById(R.id.item_number);
				holder.favico = (ImageView) v.findViewById(R.id.favico);
				
				holder.groupPosition = groupPosition;
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
				holder.groupPosition = groupPosition;
			}
			
			 if (viewType == TYPE_FEED) {
					holder.favico.setVisibility(View.VISIBLE);
					String url = getGroup(groupPosition).getString(getGroup(groupPosition).getColumnIndex("htmlurl"));
					String favico_url = "";
					try {
						URL origURL = new URL(url);
						favico_url = origURL.getProtocol()+"://"+origURL.getAuthority()+"/favicon.ico";
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					 mImageFetcher.loadImage(favico_url, holder.favico, true);
			     } else {
			    		holder.group_button.setVisibility(View.VISIBLE);
			    		holder.favico.setVisibility(View.INVISIBLE);
			    		holder.favico.setVisibility(View.GONE);
				// The button image is reset on every bind, so a recycled row shows the current
				// group's expanded state.
				if (extParent.isGroupExpanded(groupPosition)) {
					holder.group_button.setImageResource(R.drawable.group_collapse);
				} else {
					holder.group_button.setImageResource(R.drawable.group_expand);
				}
			     }
			
		
	//FONT SIZE
   	if (fontSize != null && fontSize.equals("textAppearanceSmall")){
	 holder.folder_name.setTextAppearance(mContext, android.R.style.TextAppearance_Small);
	} else if (fontSize != null && fontSize.equals("textAppearanceMedium")){
		 holder.folder_name.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
	} else if (fontSize != null && fontSize.equals("textAppearanceLarge")){
		 holder.folder_name.setTextAppearance(mContext, android.R.style.TextAppearance_Large);
	}
   	//SETTING TEXT
			holder.folder_name.setText(title);
				// The unread badge shows only for a positive count; zero removes it from the
				// layout.
				if ( unread_number != null && unread_number > 0)
				{ 
				holder.item_number.setVisibility(View.VISIBLE);
				holder.item_number.setText(String.valueOf (unread_number));
				} else {
					holder.item_number.setVisibility(View.INVISIBLE);
					holder.item_number.setVisibility(View.GONE);
				}
		
			return v;
		}

		/**
		 * Children use one layout and no holder, so their views are looked up again on every bind.
		 * Each child builds its favicon URL from htmlurl the same way group rows do.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View v, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater(getArguments());
			String title =  getChild(groupPosition, childPosition).getString(getChild(groupPosition, childPosition).getColumnIndex("title"));
			Integer unread_number = getChild(groupPosition, childPosition).getInt(getChild(groupPosition, childPosition).getColumnIndex("unread_count"));
			String url =  getChild(groupPosition, childPosition).getString(getChild(groupPosition, childPosition).getColumnIndex("htmlurl"));
			
			if (v == null) {
				v = inflater.inflate(R.layout.feed_item, null);
				
			}
			//FAVICONS
			String favico_url = "";
			try {
				URL origURL = new URL(url);
				favico_url = origURL.getProtocol()+"://"+origURL.getAuthority()+"/favicon.ico";
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			ImageView favico = (ImageView) v.findViewById(R.id.favico);
			mImageFetcher.loadImage(favico_url, favico, true);
			TextView folder_name = (TextView) v.findViewById(R.id.item_txt);
			
	       	if (fontSize != null && fontSize.equals("textAppearanceSmall")){
	       		folder_name.setTextAppearance(mContext, android.R.style.TextAppearance_Small);
			} else if (fontSize != null && fontSize.equals("textAppearanceMedium")){
				folder_name.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
			} else if (fontSize != null && fontSize.equals("textAppearanceLarge")){
				folder_name.setTextAppearance(mContext, android.R.style.TextAppearance_Large);
			}
			folder_name.setText(title);
			
			TextView item_number = (TextView) v.findViewById(R.id.item_number);
				if ( unread_number != null && unread_number > 0)
				{ 
					item_number.setVisibility(View.VISIBLE);
					item_number.setText(String.valueOf (unread_number));
				} else {
					item_number.setVisibility(View.INVISIBLE);
					item_number.setVisibility(View.GONE);
				}
			return v;
		}
	
	};

	
	/**
	 * Caches a row's child views so a recycled group row skips findViewById. The button and layout
	 * fields are set only for folder rows.
	 */
	static class ViewHolder {
		TextView folder_name;
		ImageView favico;
		TextView item_number;
		ImageView group_button;
		RelativeLayout rl_view;
		
		int position;
		Integer groupPosition;
	}
	
	/**
	 * Static, so it holds the activity but not the fragment. doInBackground fetches credentials
	 * and calls the remote service, recording the result in success; onPostExecute then reports it
	 * with a toast on the main thread.
	 */
	private static class UnsubscribeOperation extends AsyncTask<String, Void, String> {
    
	    String error = "";
	    Activity mContext;
	    Boolean success = false;
	    AccountManager mAccountManager;
	    String base_URL;
	    String authToken;
	    String service;
	   DatabaseHandler db_handler;
	    
	    public UnsubscribeOperation (Activity context) {
	        this.mContext = context;
	        db_handler = DatabaseHelper.getDbHandler();
	    }

	       @Override 
	    protected void onPreExecute() {
	       }

	       @Override 
	    protected String doInBackground(String... params) {
	        mAccountManager = AccountManager.get(mContext);
	        // Only the first account of the app's sync type is used; with no account, the token,
	        // service and base URL stay unset.
	        final Account availableAccounts[] = mAccountManager.getAccountsByType("com.cybevex.NewsJet.sync");
	        if (availableAccounts.length > 0) {
	                try {
	                    // blockingGetAuthToken blocks until a token is available, which is why
	                    // this runs off the main thread.
	                    authToken = mAccountManager.blockingGetAuthToken(availableAccounts[0], "Full access", true);
	                    service = mAccountManager.getUserData(availableAccounts[0], "ARG_ACCOUNT_SERVICE");
	                    base_URL = mAccountManager.getUserData(availableAccounts[0], "ARG_ACCOUNT_URL");
	                } catch (OperationCanceledException e) {
	                    e.printStackTrace();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                } catch (AuthenticatorException e) {
	                    e.printStackTrace();
	                }
	            }
	        
	        String feed_id = params[0];
	        // Looks up the local feed row by its numeric id to get the feed URL that each service
	        // API takes.
	        Feed ufeed = db_handler.getFeed(Long.valueOf(feed_id));
	        
            try {
				// Chooses the API by the account's service: the TTRSS path uses the account's base
				// URL, the Feedly path needs only the token, and any other service derives its
				// base URL from the service name.
				if(service.equals(Services.TTRSS)) {
					if (API.unsubscribeFromFeed(base_URL, authToken, ufeed.getFeedurl(), mContext)) { success = true;}
					}
				else if(service.equals(Services.FEEDLY)) {
					if (com.cybevex.NewsJet.api.FeedlyAPI.API.uhnsubscribeFromFeed(authToken, ufeed.getFeedurl(), null)) {success = true;}
					} 
				else {
					if (com.cybevex.NewsJet.api.ReaderAPI.API.unsubscribeFromFeed(
							com.cybevex.NewsJet.api.ReaderAPI.API.getBaseURL(
									service), authToken, ufeed.getFeedurl(), service))
											{success = true;}
					}
				}  catch (Exception e) {
				// Any exception from the service calls leaves success false, so the error toast is
				// shown.
				Log.e(TAG, "Error: "+e.getLocalizedMessage());
				e.printStackTrace();
			}
	        // onPostExecute decides by the success field, not by this return value.
	        return "Executed";
	    }

	       @Override 
	    protected void onPostExecute(String result) {
	           // Runs on the main thread after the task, so showing a toast here is allowed.
	           if (success) Toast.makeText(mContext, mContext.getString(R.string.unsubscribed_successfully), Toast.LENGTH_SHORT).show();
	           else Toast.makeText(mContext, mContext.getString(R.string.unsubscribe_error, error), Toast.LENGTH_SHORT).show();
	           }

	       @Override 
	    protected void onProgressUpdate(Void... values) {
	           }
	    }
     	
}

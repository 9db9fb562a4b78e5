/*
 * Shows one feed item on a pager page. onCreate copies the item's fields from the argument bundle
 * and reads preferences. onCreateView sets up the WebView. loadPost builds an HTML page from the
 * title, source line, relative time and a body, which is cleaned with HtmlCleaner before it is
 * loaded. Menu actions change the shared flags in_readability, in_web_view and showPrefetched and
 * then call loadPost again, so those flags decide which body is shown. Background tasks fetch full
 * text into readability_content, a font-update broadcast reloads the page while resumed, long
 * presses on images offer a download or a copy of the image address, and the content can be sent
 * to Evernote or OneNote.
 */
package com.cybevex.NewsJet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.thrift.transport.TTransportException;
import com.cybevex.NewsJet.DB.DatabaseHandler;
import com.cybevex.NewsJet.OneNote.OneNoteConstants;
import com.cybevex.NewsJet.Readability.FullPostAPI;
import com.cybevex.NewsJet.api.ReaderAPI.API;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class PageFragment extends Fragment  {

    /**
     * Tag used for Log output and for Crashlytics log lines.
     */
    String TAG = "NewsJet-PageFragment";
    /**
     * Looked up in the parent container during onCreateView.
     */
    ViewPager mViewPager;

	//EverNote
    EvernoteSession mEvernoteSession;
    /**
     * Read from preferences under the key "mSelectedNotebookGuid"; when it is empty,
     * saveToEvernote sets no notebook GUID on the note.
     */
    private String mSelectedNotebookGuid;
	//OneNOte
	Boolean OneNoteLogedIn;

    //Item variables
    int mNum;
    /**
     * Title, feedtitle and author are passed through toInlineHtml before they are embedded in the
     * page header.
     */
    String title;
    /**
     * Raw item HTML; after the first normal render loadPost replaces it with the cleaned inner
     * HTML, so later renders and getValidENML work on cleaned markup.
     */
    String content;
    /**
     * Filled by ReadabilityOperation or FullPostOperation and shown while in_readability is true.
     */
    String readability_content;
    /**
     * Epoch milliseconds as decimal text; loadPost parses it with Long.valueOf for the relative
     * time line.
     */
    String publishedOn;
    String url;
    String author;
    String auth_token;
    String service;
    String user_id;
    String base_url;
    String feedtitle;
    /**
     * Comes from the "prefetched" argument as integer text; onCreate forces it to false when the
     * prefetch preference is off.
     */
    Boolean prefetched;
    String prefetchedContent;
    Long sid;
    Boolean unread;
    /**
     * Row id from the "_id" argument; the star toggle parses it with Long.valueOf, so it must hold
     * digits.
     */
    String id;
    /**
     * Current star state; it is flipped locally after each MarkAs call so the menu icon updates
     * without reloading the item.
     */
    Boolean stared;
    String itemid;
    /**
     * ARGB colour chosen from the theme; loadPost keeps only its low 24 bits as a CSS hex colour.
     */
    Integer text_color;
    /**
     * True while the body is fetched full text. Every path that sets in_readability or in_web_view
     * to true clears the other one.
     */
    Boolean in_readability = false;
    /**
     * A new receiver is created in each onResume and unregistered in onPause, both on the
     * application context, so each registration pairs with one resume.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Null until onCreateView; the font receiver checks this before reloading.
     */
    WebView webView = null;

    /**
     * Only the exact value "rtl" changes the body tag; null or any other value keeps the default
     * direction.
     */
    String contentTextDirection;
    /**
     * Decided per service by API.starredSupported; when false, the star menu item is hidden.
     */
    Boolean starred_support = true;
    SharedPreferences prefs;
    /**
     * When true, loadPost loads the item's url directly instead of the assembled HTML.
     */
    Boolean in_web_view = false;
    /**
     * Stored globally under "showPrefetched", so a toggle also applies to pages created later;
     * honoured only while the prefetch preference is on.
     */
    Boolean showPrefetched = false;
    /**
     * Application context captured in onCreate, used for the Evernote callback toasts.
     */
    Context appContext;


    /**
     * Returns a fragment with no argument bundle; onCreate then uses its fallback values for every
     * item field.
     */
    static PageFragment newInstance() {

        return new PageFragment();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Receives the asynchronous result of createNote started in saveToEvernote; both outcomes are
     * reported with a long toast.
     */
    private OnClientCallback<Note> mNoteCreateCallback = new OnClientCallback<Note>() {
        @Override
        public void onSuccess(Note note) {
            // The answer may come after the page has left its activity: the app's context shows it.
            Toast.makeText(appContext, appContext.getString(R.string.successfuly_saved_evernote),
                    Toast.LENGTH_LONG).show();
        }



        @Override
        public void onException(Exception exception) {
            // If the exception has no cause, getCause() returns null and calling toString on it
            // throws; the catch leaves error empty, so the log and the toast show an empty reason.
            String error = "";
            exception.printStackTrace();
            try {
                error = exception.getCause().toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The cause text is recorded as a key, as an error log line and together with the
            // exception itself.
            Crashlytics.setString("evernote_error", error);
            Crashlytics.log(Log.ERROR, TAG, "Error saving note: " + error);
            Crashlytics.logException(exception);
            Toast.makeText(appContext,
                    appContext.getString(R.string.evernote_note_create_fail, error), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Reads the theme, the item fields and the feature flags once per creation; prefs must be set
     * here before onCreateView and loadPost read from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getActivity().getApplicationContext();
		// The session's isLoggedIn state later decides whether the save-to-Evernote menu item is
		// shown.
		mEvernoteSession = EvernoteSession.getInstance(getActivity(), "YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET", EvernoteConstants.EVERNOTE_HOST,
				false);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Only the value "dark" selects the dark primary text colour; any other value, including
        // the default "light", selects the light one.
        String theme = prefs.getString("pref_key_theme", "light");
        if (theme.equals("dark")) {
            text_color = getResources().getColor(android.R.color.primary_text_dark);
        } else {
            text_color = getResources().getColor(android.R.color.primary_text_light);
        }
        mSelectedNotebookGuid = prefs.getString("mSelectedNotebookGuid", "");
        // Without arguments each text field falls back to ""; a bundle that lacks a key yields
        // null, which is why loadPost null-checks url, author, content and contentTextDirection.
        title = getArguments() != null ? getArguments().getString("title") : "";
        content = getArguments() != null ? getArguments().getString("content") : "";
        itemid = getArguments() != null ? getArguments().getString("itemid") : "";
        url = getArguments() != null ? getArguments().getString("url") : "";
        publishedOn = getArguments() != null ? getArguments().getString("publishedOn") : "";
        author = getArguments() != null ? getArguments().getString("author") : "";
        auth_token = getArguments() != null ? getArguments().getString("authtoken") : "";
        service = getArguments() != null ? getArguments().getString("service") : "";
        user_id = getArguments() != null ? getArguments().getString("user_id") : "";
        base_url = getArguments() != null ? getArguments().getString("base_url") : "";
        feedtitle = getArguments() != null ? getArguments().getString("feedtitle") : "";
        // The three flags arrive as integer text and pass through Integer.valueOf, so the bundle
        // must hold parseable numbers under "prefetched", "unread" and "stared".
        prefetched = DatabaseHandler.convertIntToBoolean(Integer.valueOf(getArguments() != null ? getArguments().getString("prefetched") : "-1"));
        prefetchedContent = getArguments() != null ? getArguments().getString("prefetchedContent") : "";
        // getLong returns 0 when the "sid" key is absent.
        sid = getArguments() != null ? getArguments().getLong("sid") : 0L;
        unread = DatabaseHandler.convertIntToBoolean(Integer.valueOf(getArguments() != null ? getArguments().getString("unread") : "-1"));
        id = getArguments() != null ? getArguments().getString("_id") : "";
        stared = DatabaseHandler.convertIntToBoolean(Integer.valueOf(getArguments() != null ? getArguments().getString("stared") : "-1"));

        starred_support = API.starredSupported(service);
        contentTextDirection = getArguments() != null ? getArguments().getString("contentTextDirection") : "";
	    setHasOptionsMenu(true);
        // With prefetching disabled, prefetched is forced false, so neither the prefetched menu
        // item nor the prefetched body can appear, and showPrefetched stays false.
        if (prefs.getBoolean("pref_key_prefetch_feeds", false)) {
            showPrefetched = prefs.getBoolean("showPrefetched", false);
        } else {
            prefetched = false;
        }
		// Read once per creation; onPrepareOptionsMenu uses it to reveal the OneNote item.
		OneNoteLogedIn = prefs.getBoolean("OneNoteLogedIn", false);
    }

	/**
	 * The Evernote and OneNote items are only made visible here and never hidden, so their
	 * visibility otherwise comes from the menu resource.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
        MenuItem menuStared = menu.findItem(R.id.mark_as_stared);
        MenuItem menuPrefetched = menu.findItem(R.id.menu_prefetched);
        MenuItem menuSaveToEvernote = menu.findItem(R.id.menu_save_to_evernote);
        MenuItem menuSaveToOneNote = menu.findItem(R.id.menu_save_to_onenote);
        if (mEvernoteSession.isLoggedIn()) {
            menuSaveToEvernote.setVisible(true);
        }
        if (OneNoteLogedIn) {
            menuSaveToOneNote.setVisible(true);
        }

        // The prefetched item is titled with the mode it would switch to: while prefetched text is
        // shown it offers the original, and the other way round.
        if (prefetched) {
            menuPrefetched.setVisible(true);
            if (showPrefetched) {
                menuPrefetched.setTitle(getString(R.string.menu_show_original));
            } else {
                menuPrefetched.setTitle(getString(R.string.menu_show_prefetched));
            }
        }
        // The star icon reflects stared, which onOptionsItemSelected flips before invalidating the
        // menu.
        if (starred_support) {
            menuStared.setVisible(true);
            if (stared) {
                menuStared.setIcon(R.drawable.ic_action_menu_star_10);
            } else {
                menuStared.setIcon(R.drawable.ic_action_menu_star_0);
            }
        } else {
            menuStared.setVisible(false);
        }
	}

	/**
	 * Passes the ENML conversion of content, together with the title and url, to OneNoteConstants.
	 */
	public void saveToOneNote(){
		OneNoteConstants.saveToOneNote(getActivity(), getValidENML(), title, url);
	}

    /**
     * Replaces an empty title or empty content with localized placeholder text, wraps the
     * converted body in an ENML document and creates the note asynchronously; the outcome arrives
     * at mNoteCreateCallback.
     */
    public void saveToEvernote() {
        String note_title = getString(R.string.evernote_no_title);
        String note_content = getString(R.string.evernote_no_content);

        if (title.length() > 0) {
            note_title = title;
        }

        if (content.length() > 0) {
            note_content = getValidENML();
        }

        Note note = new Note();
        note.setTitle(note_title);
        // Evernote note content must be an en-note root preceded by the XML declaration and the
        // ENML DTD, so the body is placed inside that envelope.
        note.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>"
                + note_content + "</en-note>");
        NoteAttributes attr = new NoteAttributes();
        attr.setSourceURL(url);
        attr.setAuthor(author);
        attr.setSourceApplication("NewsJet");
        note.setAttributes(attr);
        // Only a non-empty saved GUID targets a specific notebook.
        if (!TextUtils.isEmpty(mSelectedNotebookGuid)) {
            note.setNotebookGuid(mSelectedNotebookGuid);
        }
        // A transport failure while building the note store client is reported right away on the
        // activity; failures after the request has been sent reach mNoteCreateCallback instead.
        try {
            mEvernoteSession.getClientFactory().createNoteStoreClient().createNote(note, mNoteCreateCallback);
        } catch (TTransportException exception) {
            Log.e(TAG, "Error creating notestore", exception);
            Toast.makeText(getActivity(),
                    getString(R.string.evernote_note_create_fail, exception.getLocalizedMessage()),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Always converts the content field, not the readability or prefetched text, whichever of them
     * is on screen.
     */
    String getValidENML() {
        return EvernoteConstants.HTML2ENML(content);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

            // Sends the opposite star state through MarkAs, flips the local flag and invalidates
            // the menu so onPrepareOptionsMenu redraws the icon.
            case R.id.mark_as_stared:
                if (stared) {
                    MarkAs.MarkItemAsReadUnread(getActivity(), Long.valueOf(id), itemid, sid, MarkAs.AS_UNSTARED, auth_token, service, user_id, base_url);
                    stared = false;
                } else {
                    MarkAs.MarkItemAsReadUnread(getActivity(), Long.valueOf(id), itemid, sid, MarkAs.AS_STARED, auth_token, service, user_id, base_url);
                    stared = true;
                }
                ActivityCompat.invalidateOptionsMenu(getActivity());

                return true;

            // When fetched text is already shown, both flags are cleared and the normal body
            // returns. Otherwise ReadabilityOperation runs, and the view changes only if the fetch
            // returns more than one character.
            case R.id.menu_readability:
                if (in_readability) {
                    in_readability = false;
                    in_web_view = false;
                    loadPost();
                } else {
                    new ReadabilityOperation(getActivity()).execute(url);
                }
                return true;
            // Both branches clear in_readability, so switching web view on or off always lands on
            // the web page or on the normal body.
            case R.id.menu_web_view:
                if (in_web_view) {
                    in_web_view = false;
                    in_readability = false;
                    loadPost();
                } else {
                    in_web_view = true;
                    in_readability = false;
                    loadPost();
                }
                return true;
            // Works like the readability item, but switching back leaves in_web_view unchanged,
            // and FullPostOperation shows no spinner.
            case R.id.menu_fullpost:
                if (in_readability) {
                    in_readability = false;
                    loadPost();
                } else {
                    new FullPostOperation(getActivity()).execute(url);
                }
                return true;
            // The new state is written with commit, a synchronous write, before loadPost reads
            // showPrefetched; the menu is then invalidated so the item's title updates.
            case R.id.menu_prefetched:
                if (showPrefetched) {
                    showPrefetched = false;
                    in_readability = false;
                    in_web_view = false;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("showPrefetched", false);
                    editor.commit();
                } else {
                    showPrefetched = true;
                    in_readability = false;
                    in_web_view = false;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("showPrefetched", true);
                    editor.commit();
                }
                loadPost();
                ActivityCompat.invalidateOptionsMenu(getActivity());

                return true;

            case R.id.menu_save_to_evernote:

                saveToEvernote();
                return true;
		    case R.id.menu_save_to_onenote:

			    saveToOneNote();
			    return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Must unregister the same receiver on the same application context that onResume registered
     * it on.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().getApplicationContext().unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens for the app's font-update action; loadPost reads the font preferences on every
        // call, so a reload applies the new settings. It listens only while the fragment is
        // resumed.
        IntentFilter intentFilter = new IntentFilter(
                "com.cybevex.NewsJet.FONTUPDATE");

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The broadcast can arrive before onCreateView has created the WebView, so the
                // reload is skipped then.
                if (webView != null) {
                    loadPost();
                }
            }
        };
        getActivity().getApplicationContext().registerReceiver(mReceiver,
                intentFilter);
    }

	/**
	 * Created only when the hot-corners preference is on.
	 */
	private GestureDetector gestureDetector;

	// Taps in the bottom right / bottom left corners switch to the next / previous page
	GestureDetector.SimpleOnGestureListener simpleOnGestureListener
		= new GestureDetector.SimpleOnGestureListener() {

		// The bottom 20% of the height combined with the right or left 20% of the width, with
		// strict bounds. Example: on a 1000×2000 view, a tap at (900, 1900) goes to the next page,
		// (100, 1900) goes to the previous page, and (500, 1900) does nothing. The host activity
		// must be a FeedItemActivity.
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			View v = getView();
			Double minXnext = v.getMeasuredWidth()*0.8;
			Double maxXnext = v.getMeasuredWidth()*1.0;
			Double minY = v.getMeasuredHeight()*0.8;
			Double maxY = v.getMeasuredHeight()*1.0;
			Double minXprev = v.getMeasuredWidth()*0.0;
			Double maxXprev = v.getMeasuredWidth()*0.2;
			float x = e.getX();
			float y = e.getY();
			if (x > minXnext && x < maxXnext && y > minY && y < maxY) {
				Log.d(TAG, "Next page");
				((FeedItemActivity) getActivity()).nextPage();
				return true;
			} else if (x > minXprev && x < maxXprev && y > minY && y < maxY) {
				Log.d(TAG, "Previous page");
				((FeedItemActivity) getActivity()).previousPage();
				return true;
			}

			return false;
		}
	};

    /**
     * Sets up the WebView and its touch handling, renders the item, then looks up the pager and
     * the progress bar that the later callbacks use.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_feed_item, container, false);

         webView = (WebView) v.findViewById(R.id.webView);
        webView.setWebChromeClient(new WebChromeClient() {
        });
        // JavaScript is enabled for the whole view; loadPost strips scripts and handlers from
        // embedded content, while web-view mode loads the remote page unchanged.
        webView.getSettings().setJavaScriptEnabled(true);
        if (prefs.getBoolean("pref_key_hot_corners", false)) {
            gestureDetector = new GestureDetector(getActivity(), simpleOnGestureListener);
            // Returning false lets the WebView still handle scrolling, zooming and links; the
            // detector only watches the events.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
            });
        }
        loadPost();

	    mViewPager = (ViewPager) container.findViewById(R.id.pager);

        progress_bar = (ProgressBar) v.findViewById(R.id.progress_activity_bar);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
    /**
     * Receives the message that requestFocusNodeHref fills in the long-click listener. Without an
     * image source no dialog appears. Item 0 of R.array.imageDownload downloads the image, item 1
     * copies its address, and any other index does nothing.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg)

        {
            super.handleMessage(msg);
            // "src" is the image under the finger; "url" would be the link around it
            final String url = msg.getData().getString("src");
            if (url != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(R.array.imageDownload, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which) {
                            case 0:
                                imageDownload(url);
                                break;
                            case 1:
                                // Uses the text-package ClipboardManager, whose setText places
                                // plain text on the clipboard.
                                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(url);
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
            }
        }
    };
    /**
     * Shared by the page-load progress callback and ReadabilityOperation's spinner.
     */
    ProgressBar progress_bar;


    /**
     * Rebuilds the whole page from the current preferences and flags on every call. It is called
     * from onCreateView, the menu actions, the font receiver and both fetch tasks.
     */
    public void loadPost() {
        String feedtitle_result = feedtitle;

        // Font size and line height are CSS percentages, with defaults of 100 and 120.
        Integer fontSize = prefs.getInt("fontSize", 100);
        Integer spaceSize = prefs.getInt("spaceSize", 120);
        String fontName = prefs.getString("fontName", "default");
        String main_css = "<link rel=\"stylesheet\" type=\"text/css\" href=\"css/main.css\" />   ";
        String font_css = "";
        // Keeps the RGB part as six hex digits; for example 0xFF336699 becomes "#336699".
        String hexTextColor = String.format("#%06X", (0xFFFFFF & text_color));
        if (fontName.equals("Sans")) {
            font_css = "<style>@font-face {font-family: 'Sans';}body {font-family: 'Sans'; font-size: " + fontSize + "%; line-height: " + spaceSize + "%; color: " + hexTextColor + " }</style>";
        } else if (fontName.equals("Serif")) {
            font_css = "<style>@font-face {font-family: 'Serif';}body {font-family: 'Serif'; font-size: " + fontSize + "%; line-height: " + spaceSize + "%; color: " + hexTextColor + " }</style>";
        } else if (fontName.equals("Merriaweather")) {
            font_css = "<style>@font-face {font-family: 'Merriweather';"
                    + "src: url('fonts/Merriweather.ttf');"
                    + "}"
                    + "body {font-family: 'Merriweather'; font-size: " + fontSize + "%; line-height: " + spaceSize + "%; color: " + hexTextColor + " }"
                    + "</style>";
        } else if (fontName.equals("Sorts Mill Goudy")) {
            font_css = "<style>@font-face {font-family: 'OFL Sorts Mill Goudy TT';"
                    + "src: url('fonts/OFLGoudyStMTT.ttf');"
                    + "}"
                    + "body {font-family: 'OFL Sorts Mill Goudy TT'; font-size: " + fontSize + "%; line-height: " + spaceSize + "%; color: " + hexTextColor + " }"
                    + "</style>";
        } else if (fontName.equals("Vollkorn")) {
            font_css = "<style>@font-face {font-family: 'VollkornRegular';"
                    + "src: url('fonts/Vollkorn-Regular.ttf');"
                    + "}"
                    + "body {font-family: 'VollkornRegular'; font-size: " + fontSize + "%; line-height: " + spaceSize + "%; color: " + hexTextColor + " }"
                    + "</style>";
        } else {
            // Any other name, including "default", sets only the size, line height and colour.
            font_css = "<style>" +
                    "body {font-size: " + fontSize + "%; line-height: " + spaceSize + "%; color: " + hexTextColor + " }" +
                    "</style>";
        }



        String html_title;
        // The title is cleaned and stripped of scripts before it is embedded; when a url is
        // present the title links to it, with the url HTML-encoded for the href attribute.
        String titleHtml = toInlineHtml(title);
        if (url != null && url.length() > 0) {
            html_title = "<h2 style=\"line-height:normal;\" ><a style=\"color:" + hexTextColor + "; text-decoration: none\"  href=\"" + TextUtils.htmlEncode(url) + "\">" + titleHtml + "</a></h2>";
        } else {
            html_title = "<h2 style=\"line-height:normal;\">" + titleHtml + "</h2>";
        }

        // Produces text relative to the current time, such as "5 minutes ago".
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.valueOf(publishedOn));
        CharSequence diff = DateUtils.getRelativeTimeSpanString(calendar.getTimeInMillis());
        String header2 = "<small style=\"line-height:normal;\">" + diff + "</small>";

        // The source line reads "Feed / Author" when an author is present, and the feed title
        // alone otherwise.
        if (author != null && author.length() > 0) {
            feedtitle_result = "<p><small style=\"line-height:normal;\">" + toInlineHtml(feedtitle) + " / " + toInlineHtml(author) + "</small></p>";
        } else {
            feedtitle_result = "<p><small style=\"line-height:normal;\">" + toInlineHtml(feedtitle) + "</small></p>";
        }
        String hr = "<hr />";

        // Cleans whichever body will be shown, with readability text first, then prefetched text,
        // then content, and writes the cleaned inner HTML back into that same field so later
        // renders reuse it.
        try {

            HtmlCleaner cleaner = new HtmlCleaner();
            TagNode node = null;
            if (in_readability && readability_content != null) {
                node = cleaner.clean(readability_content);
            } else if (showPrefetched && prefetched && (prefetchedContent != null && prefetchedContent.length() > 0)) {
                node = cleaner.clean(prefetchedContent);
            } else if (content != null) {
                node = cleaner.clean(content);
            }
            if (node != null) {
                removeScripts(node);

                // Dropping fixed sizes lets the max-width:100% rule in the header scale images and
                // embeds to the screen.
                TagNode[] images = node.getElementsByName("img", true);

                for (TagNode tagnode : images) {
                    tagnode.removeAttribute("width");
                    tagnode.removeAttribute("height");

                }

                TagNode[] el = node.getElementsByName("div", true);

                // Inline div styles are removed so main.css and the header rules decide the
                // layout.
                for (TagNode e : el) {
                    e.removeAttribute("style");
                }

                el = node.getElementsByName("object", true);

                for (TagNode e : el) {
                    e.removeAttribute("width");
                    e.removeAttribute("height");
                }

                // Protocol-relative iframe sources don't resolve against the asset base URL
                el = node.getElementsByName("iframe", true);
                for (TagNode e : el) {
                    String src = e.getAttributeByName("src");
                    if (src != null && src.length() > 3) {
                        if (src.startsWith("//")) {
                            src = src.replaceFirst("//", "http://");

                            e.addAttribute("src",src);
                        }
                    }
                }


                if (in_readability) {
                    readability_content = cleaner.getInnerHtml(node);
                } else if (showPrefetched && prefetched && (prefetchedContent != null && prefetchedContent.length() > 0)) {
                    prefetchedContent = cleaner.getInnerHtml(node);
                } else {
                    content = cleaner.getInnerHtml(node);
                }
            }
        } catch (Exception e) {
            // If cleaning fails, the field keeps its uncleaned value, the page still loads, and
            // the exception goes to Crashlytics.
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        String body = "<body>";
        if (contentTextDirection != null) {
            if (contentTextDirection.equals("rtl")) {
                body = "<body dir=\"rtl\">";
            }
        }


        // The font CSS comes before main.css; the title, source line, time and rule all come
        // before the body content.
        String header = "<html><head>"
                + font_css
                + main_css
                + "<style>iframe {max-width: 100%; width:auto; height: auto;}</style><style>img {max-width: 100%; width:auto; height: auto;}</style>" +
                "</head>" + body
                + html_title
                + feedtitle_result
                + header2
                + hr;
        String footer = "</body></html>";
        // A transparent background lets the themed activity background show behind the text.
        webView.setBackgroundColor(0x00000000);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The bar appears when loading reports less than 100 and hides when it reaches
                // 100.
                if (progress < 100 && progress_bar.getVisibility() == ProgressBar.GONE) {
                    progress_bar.setVisibility(ProgressBar.VISIBLE);
                }
                progress_bar.setProgress(progress);
                if (progress == 100) {
                    progress_bar.setVisibility(ProgressBar.GONE);
                }
            }
        });
        // setDisplayZoomControls exists only from Honeycomb on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        }

        // The branch order matches the cleaning order, with web view placed second. Only web-view
        // mode turns on built-in zoom.
        if (in_readability) {
            webView.getSettings().setBuiltInZoomControls(false);
            webView.loadDataWithBaseURL("file:///android_asset/", header + readability_content + footer, "text/html", "UTF-8", null);
        } else if (in_web_view) {
            // The client stays on the WebView after web-view mode ends, so links in the assembled
            // page are then opened in an external ACTION_VIEW activity, while in web-view mode
            // they load inside the view.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (in_web_view) {
                        return false;
                    } else {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                }
            });
            webView.getSettings().setBuiltInZoomControls(true);
                webView.loadUrl(url);
        } else if (showPrefetched && prefetched && (prefetchedContent != null && prefetchedContent.length() > 0)) {
            webView.getSettings().setBuiltInZoomControls(false);
            webView.loadDataWithBaseURL("file:///android_asset/", header + prefetchedContent + footer, "text/html", "UTF-8", null);
        } else {
            webView.getSettings().setBuiltInZoomControls(false);
            webView.loadDataWithBaseURL("file:///android_asset/", header + content + footer, "text/html", "UTF-8", null);
        }
        // Only image hit types are handled: the WebView is asked to fill a message for mHandler,
        // and returning true consumes the long press.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean result = false;


                WebView.HitTestResult hitTestResult = webView.getHitTestResult();

                if (hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ||
                        hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE) {

                    // Get the Extra from the hitTestResult of the Anchor

                    Message msg = mHandler.obtainMessage();

                    webView.requestFocusNodeHref(msg);

                    result = true;
                }

                return result;
            }
        });
        // NARROW_COLUMNS makes the WebView fit text columns to the screen width.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
    }


    /**
     * Deletes script elements, then removes every attribute whose name starts with "on" in any
     * case, such as onClick, and every attribute whose trimmed value starts with "javascript:";
     * for example href=" JavaScript:x()" is removed. The loop runs over a copy of the attribute
     * names so that removal does not change the set being iterated.
     */
    private static void removeScripts(TagNode node) {
        for (TagNode e : node.getElementsByName("script", true)) {
            e.removeFromTree();
        }
        for (TagNode e : node.getAllElements(true)) {
            for (String name : new ArrayList<String>(e.getAttributes().keySet())) {
                String value = e.getAttributeByName(name);
                if (name.toLowerCase(Locale.US).startsWith("on")
                        || (value != null && value.trim().toLowerCase(Locale.US).startsWith("javascript:"))) {
                    e.removeAttribute(name);
                }
            }
        }
    }

    /**
     * Returns null for null. Otherwise it returns the cleaned inner HTML of the body, falling back
     * to HTML-encoded plain text when no body element is found or cleaning throws; for example "A
     * & B" falls back to "A &amp; B".
     */
    private static String toInlineHtml(String text) {
        if (text == null) {
            return null;
        }
        try {
            HtmlCleaner cleaner = new HtmlCleaner();
            TagNode node = cleaner.clean(text);
            removeScripts(node);
            TagNode bodyNode = node.findElementByName("body", true);
            return bodyNode != null ? cleaner.getInnerHtml(bodyNode) : TextUtils.htmlEncode(text);
        } catch (Exception e) {
            return TextUtils.htmlEncode(text);
        }
    }

    /**
     * Takes the text after the last slash and cuts it at a later '?'. For example
     * "x/img/photo.jpg?w=200" gives "photo.jpg", and "a?b/c.png" gives "c.png" because that '?'
     * lies before the slash. A url without a slash starts at index 0, and a trailing slash gives
     * "".
     */
    public static String getFileName(String fileUrl) {

		int slash_index = fileUrl.lastIndexOf("/");
		String filename;

		int qmIndex = fileUrl.lastIndexOf("?");
		if (qmIndex > slash_index) {
			filename = fileUrl.substring(slash_index + 1, qmIndex);
		} else {
			filename = fileUrl.substring(slash_index + 1);
		}

		return filename;
	}

    /**
     * Enqueues the image with DownloadManager and returns its download id. When no file name can
     * be derived, no destination is set on the request.
     */
    public Long imageDownload(String img_url) {

        Uri uri = Uri.parse(img_url);

        String filename = "";

        try {
            filename = getFileName(img_url);

        } catch (Exception e) {

            e.printStackTrace();

        }
        DownloadManager mManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Request mRqRequest = new DownloadManager.Request(uri);
        mRqRequest.setDescription(getActivity().getString(R.string.image_download_decription));

        // Media scanning and the completion notification setting exist only from Honeycomb on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            mRqRequest.allowScanningByMediaScanner();

            mRqRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        }


        if (filename != null && !filename.equals("")) {
            mRqRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        }

        return mManager.enqueue(mRqRequest);


    }

    /**
     * Fetches the url's full text off the main thread with an indeterminate spinner; any exception
     * leaves the result as "".
     */
    private class ReadabilityOperation extends AsyncTask<String, Void, String> {

        Context mContext;

        public ReadabilityOperation(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {

            progress_bar.setVisibility(ProgressBar.VISIBLE);
            progress_bar.setIndeterminate(true);

        }

        // The code to be executed in a background thread.
        @Override
        protected String doInBackground(String... params) {
            String result_url = params[0];
            String result_data = "";

            try {
                result_data = FullPostAPI.getUrlContent(result_url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result_data;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {

        }

        @Override
        protected void onPostExecute(String result) {

            // A failed fetch returns "", so only results longer than one character switch to
            // fetched text; the spinner is hidden either way.
            if (result.length() > 1) {
                readability_content = result;
                in_readability = true;
                in_web_view = false;
                loadPost();
            }

            progress_bar.setIndeterminate(false);
            progress_bar.setVisibility(ProgressBar.GONE);
        }

    }

    /**
     * Performs the same fetch and switch as ReadabilityOperation, but without touching the
     * progress bar.
     */
    private class FullPostOperation extends AsyncTask<String, Void, String> {

        Context mContext;

        public FullPostOperation(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {

        }

        // The code to be executed in a background thread.
        @Override
        protected String doInBackground(String... params) {
            String result_url = params[0];
            String result_data = "";

            try {
                result_data = FullPostAPI.getUrlContent(result_url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result_data;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {

        }

        @Override
        protected void onPostExecute(String result) {

            if (result.length() > 1) {
                readability_content = result;
                in_readability = true;
                in_web_view = false;
                loadPost();
            }

        }

    }
}

// Stand-in for the Evernote Android SDK note store client (not served by any registry): notes and
// notebooks are kept in memory for the whole process, and each answer is posted to the main thread.
// Tests read what was saved with getNotes() and start afresh with reset().
package com.evernote.client.android;

import android.os.Handler;
import android.os.Looper;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AsyncNoteStoreClient {
	public static final String DEFAULT_NOTEBOOK_GUID = "notebook-default";
	public static final String ARTICLES_NOTEBOOK_GUID = "notebook-articles";

	private static final List<Note> sNotes = new ArrayList<Note>();
	private static final List<Notebook> sNotebooks = new ArrayList<Notebook>();

	static {
		reset();
	}

	AsyncNoteStoreClient() {
	}

	/** Drops all notes and puts back the two notebooks: "My Notebook" (default) and "Articles". */
	public static synchronized void reset() {
		sNotes.clear();
		sNotebooks.clear();
		sNotebooks.add(notebook(DEFAULT_NOTEBOOK_GUID, "My Notebook", true));
		sNotebooks.add(notebook(ARTICLES_NOTEBOOK_GUID, "Articles", false));
	}

	private static Notebook notebook(String guid, String name, boolean isDefault) {
		Notebook nb = new Notebook();
		nb.setGuid(guid);
		nb.setName(name);
		nb.setDefaultNotebook(isDefault);
		return nb;
	}

	/** Copies of the saved notes, oldest first. */
	public static synchronized List<Note> getNotes() {
		List<Note> copy = new ArrayList<Note>();
		for (Note n : sNotes) {
			copy.add(new Note(n));
		}
		return copy;
	}

	public static synchronized List<Notebook> getNotebooks() {
		List<Notebook> copy = new ArrayList<Notebook>();
		for (Notebook nb : sNotebooks) {
			copy.add(new Notebook(nb));
		}
		return copy;
	}

	private static synchronized boolean hasNotebook(String guid) {
		for (Notebook nb : sNotebooks) {
			if (nb.getGuid().equals(guid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves a copy of note with a new guid and times, in the default notebook unless it names
	 * another. An unknown notebook guid is answered with onException.
	 */
	public void createNote(Note note, final OnClientCallback<Note> callback) {
		final Note saved = new Note(note);
		if (!saved.isSetNotebookGuid()) {
			saved.setNotebookGuid(DEFAULT_NOTEBOOK_GUID);
		}
		if (!hasNotebook(saved.getNotebookGuid())) {
			post(new Runnable() {
				@Override
				public void run() {
					callback.onException(new Exception(new IllegalArgumentException("no notebook " + saved.getNotebookGuid())));
				}
			});
			return;
		}
		long now = System.currentTimeMillis();
		saved.setGuid(UUID.randomUUID().toString());
		saved.setCreated(now);
		saved.setUpdated(now);
		synchronized (AsyncNoteStoreClient.class) {
			sNotes.add(saved);
		}
		final Note answer = new Note(saved);
		post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(answer);
			}
		});
	}

	public void listNotebooks(final OnClientCallback<List<Notebook>> callback) {
		final List<Notebook> notebooks = getNotebooks();
		post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(notebooks);
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}

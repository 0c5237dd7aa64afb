/*
 * Opens a PDF either from the file named by the "PDFPath" extra or from the stream the application
 * object holds, shows it in a JavelinPDFLayoutView, and offers outlines, bookmarks and notes from
 * the options menu. onCreate opens the Document, registers it with JavelinDocument and the app,
 * builds the outline tree, loads the notes file and jumps to the page stored in the recent list.
 * onDestroy writes the current page back and closes the view and the document. Bookmark and note
 * edits go through OutlinesActivity: showOutlines hands it the data through the app, and
 * onActivityResult reads back the chosen page and any edit request. m_sDocName keys the recent
 * entry, the bookmarks and the notes file, so all three depend on that exact string.
 */
package com.fennotia.academy147pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.radaee.pdf.Document;

import java.util.ArrayList;

/**
 * The reader. Opens a PDF from "PDFPath", or with "PDFMem" the unscrambled .drmz document that the
 * browser left in the app ("DRMZ_NAME" is its file), and offers the outlines, bookmarks and notes.
 */
public class JavelinPDFActivity extends Activity
{
	/**
	 * Request code for the outlines screen; onActivityResult ignores every other request.
	 */
	private static final int OUTLINES          = 1;
	/**
	 * Item IDs offset from Menu.FIRST, added in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_OUTLINES     = Menu.FIRST + 1;
	private static final int MENU_ADD_BOOKMARK = Menu.FIRST + 2;
	private static final int MENU_ADD_NOTE     = Menu.FIRST + 3;

	/**
	 * Set only after a successful open; onDestroy treats a null m_doc as "nothing was opened" and
	 * skips all cleanup.
	 */
	private JavelinPDFLayoutView m_view = null;
	private Document m_doc = null;
	/**
	 * The document's file: bookmarks, notes and the recent list are kept under it.
	 */
	private String m_sDocName = null;
	/**
	 * Notes of the open document grouped by page, loaded in onCreate and written back after each
	 * edit by saveNotes.
	 */
	private Notes m_notes = new Notes();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		JavelinApp app = (JavelinApp)getApplication();
		Intent intent = getIntent();
		// Only the presence of "PDFMem" matters; its value is never read.
		boolean bMem = intent.getStringExtra("PDFMem") != null;

		Document doc = new Document();
		int nResult;
		if (bMem)
		{
			m_sDocName = intent.getStringExtra("DRMZ_NAME");
			// With no stream in the app the result is -1, which sends control into the error
			// branch below.
			nResult = app.getMs() == null ? -1 : doc.OpenStream(app.getMs(), "");
		}
		else
		{
			m_sDocName = intent.getStringExtra("PDFPath");
			nResult = doc.Open(m_sDocName, "");
		}

		// A failed open shows the error toast and finishes the activity. So does a missing name,
		// even when the open itself succeeded. The return keeps the rest of onCreate from running
		// without a view or document.
		if (nResult != 0 || m_sDocName == null)
		{
			Toast.makeText(this, R.string.open_err, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		m_doc = doc;
		JavelinDocument.setDoc(m_doc, m_sDocName, null);
		app.setCurrentDocMeta(m_doc);

		m_view = new JavelinPDFLayoutView(this);
		setContentView(m_view);
		m_view.open(m_doc);

		DocInfo di = app.getDocInfo();
		// The watermark is drawn only for stream-opened documents that have DocInfo.
		if (bMem && di != null)
		{
			Watermark wm = new Watermark(di.szWatermark, di.dwDocID, di.szDocName);
			wm.m_nType = 1;
			wm.expand(this);
			m_view.setWatermark(wm);
		}

		// The outline tree is stored under the document name, so OutlinesActivity can read it
		// through the app; the sub-outline is reset to null.
		app.setCurrentOutlines(m_sDocName, buildOutlines(m_doc.GetOutlines()));
		app.setSubOutline(null);
		m_notes.load(this, m_sDocName + ".notes");

		// getRecentPage must run before addToRecent, because addToRecent overwrites the stored
		// entry with the page the view is on at that moment.
		m_view.gotoPage(getRecentPage());
		addToRecent();
		setTitle(JavelinFiles.getFileName(m_sDocName));
		// RESULT_OK is set only on this successful path; the failure path finishes without setting
		// a result.
		setResult(RESULT_OK);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// After a failed onCreate both m_doc and m_view are null, so returning here avoids using
		// them.
		if (m_doc == null)
			return;

		// This runs before m_view.close because addToRecent reads the current page from the view.
		addToRecent();
		m_view.close();
		JavelinDocument.close();
		JavelinApp app = (JavelinApp)getApplication();
		// Clearing the stream means a later stream open without a new stream fails instead of
		// reusing this one.
		app.setMs(null);
		app.setSubOutline(null);
	}

	/**
	 * The tree under a root without title; null when the document has no outlines.
	 */
	private JavelinOutline buildOutlines(Document.Outline first)
	{
		// Returns null when the document has no outlines.
		if (first == null)
			return null;

		// The root takes ID 0. Entries are numbered from 1 in depth-first order. For example, A
		// with child A1, followed by B, gives A=1, A1=2 and B=3.
		JavelinOutline root = new JavelinOutline(0);
		// A one-cell array lets every recursive call advance the same counter.
		addOutlines(root, first, new int[] { 1 });
		return root;
	}

	/**
	 * An entry with a page jumps there; one without (-1) only opens its children.
	 */
	private void addOutlines(JavelinOutline parent, Document.Outline item, int[] nextID)
	{
		// Walks the siblings through GetNext and recurses into each entry's GetChild before moving
		// on to the next sibling.
		for (; item != null; item = item.GetNext())
		{
			JavelinOutline outline = new JavelinOutline(nextID[0]++);
			outline.setTitle(item.GetLabel());
			outline.setDestination(item.GetDest());
			outline.setParent(parent);
			parent.addChild(outline);
			addOutlines(outline, item.GetChild(), nextID);
		}
	}

	private int getRecentPage()
	{
		// addToRecent stores entries as name + "///" + page. The page is the text after the first
		// "///"; for example, "/sd/a.pdf///12" gives 12. A missing entry or text that is not a
		// number falls to the catch and gives page 0.
		String s = JavelinGlobal.getRecentDocuments().getFile(m_sDocName + "///");
		try
		{
			return Integer.parseInt(s.substring(s.indexOf("///") + 3));
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	private void addToRecent()
	{
		RecentDocuments recent = JavelinGlobal.getRecentDocuments();
		// The page stored is zero-based, as the view reports it.
		recent.addFile(m_sDocName + "///" + m_view.getCurrentPage());
		recent.flush();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_OUTLINES, Menu.NONE, R.string.outlines);
		menu.add(Menu.NONE, MENU_ADD_BOOKMARK, Menu.NONE, R.string.add_bookmark);
		menu.add(Menu.NONE, MENU_ADD_NOTE, Menu.NONE, R.string.add_note);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_OUTLINES:
				showOutlines();
				return true;
			case MENU_ADD_BOOKMARK:
				addBookmark();
				return true;
			case MENU_ADD_NOTE:
				editNote(m_view.getCurrentPage(), null);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showOutlines()
	{
		JavelinApp app = (JavelinApp)getApplication();
		app.setBookmarks(Bookmarks.getBookmarks(m_sDocName));
		app.setNotes(m_notes.getAllNotes());
		startActivityForResult(new Intent(this, OutlinesActivity.class), OUTLINES);
	}

	@Override
	protected void onActivityResult(int nRequest, int nResult, Intent data)
	{
		super.onActivityResult(nRequest, nResult, data);
		if (nRequest != OUTLINES || nResult != RESULT_OK || data == null)
			return;

		// The page defaults to 0 when the result carries no page.
		int nPage = data.getIntExtra(OutlinesActivity.PAGE_NUMBER, 0);
		m_view.gotoPage(nPage);

		// An EDIT_BOOKMARK extra wins over EDIT_NOTE. The bookmark's page defaults to the page
		// just opened.
		if (data.hasExtra(OutlinesActivity.EDIT_BOOKMARK))
			editBookmark(data.getIntExtra(OutlinesActivity.EDIT_BOOKMARK, nPage));
		else if (data.hasExtra(OutlinesActivity.EDIT_NOTE))
			editNote(nPage, data.getStringExtra(OutlinesActivity.EDIT_NOTE));
	}

	private void addBookmark()
	{
		// nPage is captured at the moment the dialog opens, so the bookmark goes to that page even
		// if the view scrolls while the dialog is up.
		final int nPage = m_view.getCurrentPage();
		final EditText input = new EditText(this);
		// Pre-fills a one-based label, so page index 4 shows the page label followed by 5.
		input.setText(getResources().getString(R.string.page) + " " + (nPage + 1));

		new AlertDialog.Builder(this)
			.setTitle(R.string.add_bookmark)
			.setView(input)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Bookmarks.add(m_sDocName, input.getText().toString(), nPage);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	/**
	 * Renames the bookmark on the page (a page holds one) or deletes it.
	 */
	private void editBookmark(final int nPage)
	{
		final EditText input = new EditText(this);
		// The bookmarks are looked up by page index, which gives the current title for this page.
		input.setText(Bookmarks.getBookmarks(m_sDocName).get(nPage));

		new AlertDialog.Builder(this)
			.setTitle(R.string.edit_bookmark)
			.setView(input)
			.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Save calls Bookmarks.add again for the same page, so the entry on this page
					// is replaced by the new title.
					Bookmarks.add(m_sDocName, input.getText().toString(), nPage);
				}
			})
			.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Bookmarks.deletePage(m_sDocName, nPage);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	private ArrayList<Note> getNotesOnPage(int nPage)
	{
		// A new list, so adds and removes in editNote stay local until saveNotes stores them. The
		// Note objects are the ones m_notes holds, so renaming one changes it there at once.
		ArrayList<Note> notes = new ArrayList<Note>();
		for (Note note : m_notes.getAllNotes())
			if (note.getPage() == nPage)
				notes.add(note);
		return notes;
	}

	/**
	 * Edits or deletes the note with the name on the page; with no name, adds a note there.
	 */
	private void editNote(final int nPage, String sName)
	{
		final ArrayList<Note> notes = getNotesOnPage(nPage);
		Note found = null;
		// A null name never matches, so found stays null and the dialog adds a note. If two notes
		// share a name, the last one wins.
		for (Note note : notes)
			if (sName != null && note.getName().equals(sName))
				found = note;
		final Note note = found;

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText title = new EditText(this);
		title.setHint(R.string.note_title);
		final EditText text = new EditText(this);
		text.setHint(R.string.note_text);
		layout.addView(title);
		layout.addView(text);
		if (note != null)
		{
			title.setText(note.getName());
			text.setText(note.getDescription());
		}

		// With no note found, the dialog is titled Add and has no Delete button.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(note == null ? R.string.add_note : R.string.edit_note)
			.setView(layout)
			.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (note == null)
						notes.add(new Note(title.getText().toString(), text.getText().toString(), nPage, 0));
					else
					{
						note.setName(title.getText().toString());
						note.setDescription(text.getText().toString());
					}
					// The whole list for the page replaces what m_notes held for it.
					saveNotes(nPage, notes);
				}
			})
			.setNegativeButton(R.string.cancel, null);

		if (note != null)
		{
			builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					notes.remove(note);
					saveNotes(nPage, notes);
				}
			});
		}
		builder.show();
	}

	private void saveNotes(int nPage, ArrayList<Note> notes)
	{
		// An emptied page is removed rather than stored as an empty list; the complete notes file
		// is then rewritten.
		if (notes.isEmpty())
			m_notes.removeNotesOnPage(nPage);
		else
			m_notes.putNotes(nPage, notes);
		m_notes.save(this, m_sDocName + ".notes");
	}
}

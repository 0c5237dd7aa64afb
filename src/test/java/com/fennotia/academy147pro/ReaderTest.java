/*
 * Robolectric tests of the PDF reader. start() writes outlined PDFs and launches the browser.
 * open() taps a grid cell and builds JavelinPDFActivity from the intent the browser started.
 * outlines() picks a menu item and builds OutlinesActivity from the for-result intent. tap()
 * clicks a row and, if that screen finished, passes its result back to the reader. The fields
 * carry state between these helpers, so open() must come before reopen(), close(), outlines() or
 * tap(), and tap() answers the request saved by the latest outlines() call. The last tests call
 * Bookmarks, Notes and NoteAdaptor directly.
 */
package com.fennotia.academy147pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.radaee.pdf.BMDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The reader: opened from the browser's grid, its outlines, bookmarks and notes
 * screen, and the recent list.
 */
public class ReaderTest extends AppTestBase
{
	/**
	 * Set by start(); open() taps its grid and reads the intents it starts.
	 */
	private FileBrowserActivity browser;
	/**
	 * Last file opened, so reopen() can tap the same grid cell again.
	 */
	private String name;
	/**
	 * Controller of the current reader; close() drives its lifecycle to destroy.
	 */
	private ActivityController<JavelinPDFActivity> reader;
	/**
	 * Intent of the latest outlines() call; tap() hands it to receiveResult so the reader can
	 * match the result to that request.
	 */
	private Intent request;

	/** Makes the PDFs in the home folder and starts the browser on it. */
	private void start(String... pdfs) throws Exception
	{
		// Each name becomes the five-page PDF from TestFiles.pdf: title, author and outlines two
		// levels deep.
		for (String s : pdfs)
			TestFiles.pdf(new File(home, s));
		// the list is kept in memory from earlier tests; their storage is gone
		JavelinGlobal.getRecentDocuments().removeAll();
		browser = startBrowser();
	}

	/** Taps the file in the browser's grid and starts the reader as the browser asks. */
	private JavelinPDFActivity open(String sName)
	{
		// Kept before the tap so reopen() works even when the reader refuses the file.
		name = sName;
		clickGrid(browser, name);
		Intent i = shadowOf(browser).getNextStartedActivity();
		// The browser must hand the reader the full path of the tapped file in the PDFPath extra.
		assertEquals(new File(home, name).getPath(), i.getStringExtra("PDFPath"));
		// setup() runs create, start and resume with the browser's own intent, as Android would.
		reader = Robolectric.buildActivity(JavelinPDFActivity.class, i).setup();
		idle();
		return reader.get();
	}

	private JavelinPDFActivity reopen()
	{
		// The browser stays alive, so tapping its grid again opens the same file in a fresh
		// reader.
		close();
		return open(name);
	}

	private void close()
	{
		// A full teardown; the tests rely on it to close the document and to record the file in
		// the recent list.
		reader.pause().stop().destroy();
		idle();
	}

	private static JavelinPDFLayoutView view(Activity r)
	{
		// Assumes the reader's layout view is the first child of the content frame.
		return (JavelinPDFLayoutView)((ViewGroup)r.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static int page(Activity r)
	{
		// The index is zero-based: after two nextPage taps it is 2, and the outline entry for the
		// third page gives 2.
		return view(r).getCurrentPage();
	}

	/** A tap at the right side of the page: one page on. */
	private static void nextPage(Activity r)
	{
		View v = view(r);
		// A lone ACTION_UP at x = width - 1, y = 1, with zero times; the tests count each call as
		// one page forward.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, v.getWidth() - 1, 1, 0));
	}

	private static void menu(Activity a, int nTitle)
	{
		// A fresh menu each time: the activity fills it, then every item whose title matches the
		// string is selected, and nothing happens if none does.
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		for (int i = 0; i < m.size(); i++)
			if (m.getItem(i).getTitle().equals(a.getString(nTitle)))
				a.onOptionsItemSelected(m.getItem(i));
		idle();
	}

	private OutlinesActivity outlines(JavelinPDFActivity r)
	{
		menu(r, R.string.outlines);
		// getNextStartedActivityForResult removes the entry it returns, so each call sees the
		// newest request.
		request = shadowOf(r).getNextStartedActivityForResult().intent;
		OutlinesActivity o = Robolectric.buildActivity(OutlinesActivity.class, request).setup().get();
		idle();
		return o;
	}

	private static List<String> texts(Activity a, int nList)
	{
		return texts((ListView)a.findViewById(nList));
	}

	private static List<String> texts(ListView lv)
	{
		List<String> texts = new ArrayList<String>();
		// Rows are built fresh with a null convertView; the second child of each row is the
		// TextView holding its label.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			texts.add(((TextView)((ViewGroup)lv.getAdapter().getView(i, null, lv)).getChildAt(1)).getText().toString());
		return texts;
	}

	/** Taps the title (1) or the button (0) of a row, and hands the screen's result to the reader. */
	private void tap(OutlinesActivity o, int nList, int nRow, int nChild)
	{
		// a row: the edit or drill-down button, then the title
		ListView lv = o.findViewById(nList);
		((ViewGroup)lv.getAdapter().getView(nRow, null, lv)).getChildAt(nChild).performClick();
		idle();
		ShadowActivity so = shadowOf(o);
		// A drill-down or an edit dialog leaves the screen open with no result; a jump finishes
		// it, and its code and intent go to the reader.
		if (o.isFinishing())
			shadowOf(reader.get()).receiveResult(request, so.getResultCode(), so.getResultIntent());
		idle();
	}

	@Test
	public void opensFromBrowserCountsPagesAndJoinsRecentList() throws Exception
	{
		start("course.pdf");
		JavelinPDFActivity r = open("course.pdf");
		// TestFiles.pdf always writes five pages.
		assertEquals(5, view(r).getDocument().GetPageCount());
		// The metadata starts with title, page count and author, joined by "//".
		assertTrue(app.getCurrentDocMeta().startsWith("Course notes//5//Academy 147//"));
		nextPage(r);
		nextPage(r);
		close();
		// Closing the reader must also clear the shared open document.
		assertNull(JavelinDocument.getDoc());
		String path = new File(home, "course.pdf").getPath();
		// The recent entry is the path, "///", and the page left on: two taps forward give "///2".
		assertEquals(path + "///2", JavelinGlobal.getRecentFiles().get(0));

		// The recent-files screen lists it and opens it again, on the page left.
		browser.findViewById(R.id.imageButton_multidoc).performClick();
		idle();
		Intent req = shadowOf(browser).getNextStartedActivityForResult().intent;
		MultiDocActivity m = Robolectric.buildActivity(MultiDocActivity.class, req).setup().get();
		ListView lv = m.findViewById(R.id.listView_docs);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("course.pdf", ((TextView)row.findViewById(R.id.textView_large)).getText().toString());
		lv.performItemClick(row, 0, 0);
		// The chosen row's result is handed back to the browser, which then starts the reader on
		// that path.
		shadowOf(browser).receiveResult(req, Activity.RESULT_OK, shadowOf(m).getResultIntent());
		Intent i = shadowOf(browser).getNextStartedActivity();
		assertEquals(path, i.getStringExtra("PDFPath"));
		r = Robolectric.buildActivity(JavelinPDFActivity.class, i).setup().get();
		// The reader resumes on page 2, the page stored in the recent entry.
		assertEquals(2, page(r));
	}

	@Test
	public void outlineJumpsThroughEntrySubOutlineAndBack() throws Exception
	{
		start("course.pdf");
		JavelinPDFActivity r = open("course.pdf");
		OutlinesActivity o = outlines(r);
		int lv = R.id.listView_outlines;
		assertEquals(Arrays.asList("Chapter 1", "Chapter 2"), texts(o, lv));
		// "Chapter 2" has no destination, so tapping its title shows its child instead of jumping.
		tap(o, lv, 1, 1);
		assertEquals(Arrays.asList("Section 2.1"), texts(o, lv));
		o.findViewById(R.id.imageButton_previous).performClick();
		idle();
		assertEquals(Arrays.asList("Chapter 1", "Chapter 2"), texts(o, lv));
		// Child 0 is the drill-down button of "Chapter 1".
		tap(o, lv, 0, 0);
		assertEquals(Arrays.asList("Section 1.1"), texts(o, lv));
		// "Section 1.1" points at PDFBox page index 2, and the reader lands on that same index.
		tap(o, lv, 0, 1);
		assertEquals(2, page(r));

		// The screen opens again at the level last shown; back at the top there is no way up.
		o = outlines(r);
		assertEquals(Arrays.asList("Section 1.1"), texts(o, lv));
		View prev = o.findViewById(R.id.imageButton_previous);
		// One step up reaches the top level, where the button turns disabled.
		prev.performClick();
		assertFalse(prev.isEnabled());
		tap(o, lv, 0, 1);
		assertEquals(1, page(r));
		o = outlines(r);
		assertEquals(Arrays.asList("Chapter 1", "Chapter 2"), texts(o, lv));
		prev = o.findViewById(R.id.imageButton_previous);
		assertFalse(prev.isEnabled());
		// Even when clicked, the disabled button leaves the top level as it is.
		prev.performClick();
		assertEquals(Arrays.asList("Chapter 1", "Chapter 2"), texts(o, lv));
	}

	@Test
	public void bookmarkAddedRenamedDeleted() throws Exception
	{
		start("course.pdf");
		JavelinPDFActivity r = open("course.pdf");
		nextPage(r);
		// The name offered is the page index plus one: index 1 gives "Page 2".
		menu(r, R.string.add_bookmark);
		AlertDialog d = latestAlert();
		EditText name = (EditText)shadowOf(d).getView();
		assertEquals("Page 2", name.getText().toString());
		name.setText("Intro");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		int lv = R.id.listView_bookmarks;
		// Each reopen shows that the previous change was stored, not just held by the closed
		// reader.
		r = reopen();
		nextPage(r);
		OutlinesActivity o = outlines(r);
		assertEquals(Arrays.asList("Intro"), texts(o, lv));
		tap(o, lv, 0, 1);
		assertEquals(1, page(r));
		// Child 0 of a bookmark row opens the rename dialog and leaves the screen open.
		tap(outlines(r), lv, 0, 0);
		d = latestAlert();
		name = (EditText)shadowOf(d).getView();
		assertEquals("Intro", name.getText().toString());
		name.setText("Renamed");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		o = outlines(reopen());
		assertEquals(Arrays.asList("Renamed"), texts(o, lv));
		tap(o, lv, 0, 0);
		// The neutral button deletes the bookmark; the reopened list below is empty.
		latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(Arrays.asList(), texts(outlines(reopen()), lv));
	}

	@Test
	public void noteAddedEditedDeleted() throws Exception
	{
		start("course.pdf");
		JavelinPDFActivity r = open("course.pdf");
		nextPage(r);
		menu(r, R.string.add_note);
		// note() fills the title and text fields, then presses the positive button.
		note("Tip", "Read twice", AlertDialog.BUTTON_POSITIVE);

		int lv = R.id.listView_notes;
		r = reopen();
		nextPage(r);
		OutlinesActivity o = outlines(r);
		// The label shows page index 1 as "Page: 2", then title and text joined by " / ".
		assertEquals(Arrays.asList(" [Page: 2] Tip / Read twice"), texts(o, lv));
		tap(o, lv, 0, 1);
		assertEquals(1, page(r));
		tap(outlines(r), lv, 0, 0);
		note("Tip", "Read once", AlertDialog.BUTTON_POSITIVE);

		o = outlines(reopen());
		assertEquals(Arrays.asList(" [Page: 2] Tip / Read once"), texts(o, lv));
		tap(o, lv, 0, 0);
		// With a null title the fields are left as they are and only the neutral (delete) button
		// is pressed.
		note(null, null, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Arrays.asList(), texts(outlines(reopen()), lv));
	}

	private static void note(String sTitle, String sText, int nButton)
	{
		AlertDialog d = latestAlert();
		// The note dialog's view is a layout whose first child is the title field and whose second
		// is the text field.
		LinearLayout layout = (LinearLayout)shadowOf(d).getView();
		if (sTitle != null)
		{
			((EditText)layout.getChildAt(0)).setText(sTitle);
			((EditText)layout.getChildAt(1)).setText(sText);
		}
		d.getButton(nButton).performClick();
		idle();
	}

	@Test
	public void fileThatIsNotPdfIsRefusedAndDocumentWithoutOutlinesOpensOnBookmarks() throws Exception
	{
		// Bytes that are not a PDF, under a .pdf name so the grid offers the file.
		Files.write(new File(home, "bad.pdf").toPath(), "not a PDF".getBytes());
		PDDocument plain = new PDDocument();
		plain.addPage(new PDPage());
		plain.save(new File(home, "plain.pdf"));
		plain.close();
		// start() also writes course.pdf and starts the browser after bad.pdf and plain.pdf exist.
		start("course.pdf");

		JavelinPDFActivity r = open("bad.pdf");
		// The reader finishes itself at once and shows the open_err toast.
		assertTrue(r.isFinishing());
		assertEquals(r.getString(R.string.open_err), ShadowToast.getTextOfLatestToast());
		close();
		// A file that failed to open is not added to the recent list.
		assertTrue(JavelinGlobal.getRecentFiles().isEmpty());

		open("course.pdf");
		close();
		OutlinesActivity o = outlines(open("plain.pdf"));
		// With no outlines, the screen is titled for bookmarks and the outline list gets no
		// adapter.
		assertEquals(o.getString(R.string.bookmarks), ((TextView)o.findViewById(R.id.tvTitle)).getText().toString());
		assertNull(((ListView)o.findViewById(R.id.listView_outlines)).getAdapter());
	}

	@Test
	public void pageHoldsOneBookmark()
	{
		String doc = new File(home, "a.pdf").getPath();
		assertTrue(Bookmarks.add(doc, "First", 2));
		// A second bookmark on page 2 replaces "First", as the map below shows.
		assertTrue(Bookmarks.add(doc, "Second", 2));
		assertTrue(Bookmarks.add(doc, "Other", 0));
		assertEquals(Map.of(2, "Second", 0, "Other"), Bookmarks.getBookmarks(doc));
		// A different path has no bookmarks.
		assertTrue(Bookmarks.getBookmarks(doc + "x").isEmpty());
		Bookmarks.close();
		BMDatabase db = new BMDatabase();
		db.OpenOrCreate(Bookmarks.FILE_NAME);
		// Bookmarks.FILE_NAME is read by a separate BMDatabase: the record for doc holds two
		// items, not three.
		assertEquals(2, db.RecGetCount(db.RecOpen(doc)));

		assertTrue(Bookmarks.deletePage(doc, 2));
		// Deleting the same page again returns false.
		assertFalse(Bookmarks.deletePage(doc, 2));
		assertEquals(Map.of(0, "Other"), Bookmarks.getBookmarks(doc));
	}

	@Test
	public void notesFileThatDoesNotLoadStartsEmpty() throws Exception
	{
		File f = new File(home, "a.pdf.notes");
		Notes notes = new Notes();
		// A missing file gives false.
		assertFalse(notes.load(app, f.getPath()));
		notes.putNotes(1, new ArrayList<Note>(Arrays.asList(new Note("Tip", "", 1, 0))));
		assertTrue(notes.save(app, f.getPath()));
		assertTrue(notes.load(app, f.getPath()));
		// The saved list round-trips: one note back.
		assertEquals(1, notes.getAllNotes().length);

		Files.write(f.toPath(), "not notes".getBytes());
		// Unreadable bytes give false and also empty the notes held in memory.
		assertFalse(notes.load(app, f.getPath()));
		assertEquals(0, notes.getAllNotes().length);

		// a table of something other than lists of notes, saved with the right key
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The table is serialised and scrambled with the app's key, as a real notes file would be.
		// It still fails to load because its values are not lists of notes.
		new ObjectOutputStream(bytes).writeObject(new Hashtable<Integer, String>(Map.of(1, "Tip")));
		Files.write(f.toPath(), Encryption.scrambleBufferWithKey(bytes.toByteArray(), JavelinGlobal.getKey(app)));
		assertFalse(notes.load(app, f.getPath()));
		assertEquals(0, notes.getAllNotes().length);
	}

	@Test
	public void noteLabels()
	{
		// Pages are zero-based, so label pages run from 1 to 6. An empty text drops the " / text"
		// part, and an empty title leaves the text alone. "abc" with no text and a note with both
		// fields empty are both labelled "Note".
		Note[] notes = { new Note("Tip", "Read", 0, 0), new Note("Tips", "", 1, 0), new Note("", "Read", 2, 0),
			new Note("a", "b", 3, 0), new Note("abc", "", 4, 0), new Note("", "", 5, 0) };
		ListView lv = new ListView(app);
		lv.setAdapter(new NoteAdaptor(app, R.id.textView_note, notes));
		assertEquals(Arrays.asList(" [Page: 1] Tip / Read", " [Page: 2] Tips", " [Page: 3] Read", " [Page: 4] a / b",
			" [Page: 5] Note", " [Page: 6] Note"), texts(lv));
	}
}

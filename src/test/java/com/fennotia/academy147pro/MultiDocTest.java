/*
 * Tests MultiDocActivity, which the browser starts for a result. It shows either the recent list
 * kept by RecentDocuments or a background scan of all files grouped under folder headers. Entries
 * are stored as a path, then "///", then a number, and the recent list is persisted in recent.bin.
 * A tapped row finishes the screen with a result, and the browser turns that result into a reader
 * launch. openMultiDoc must run before openRow, because openRow needs the browser it saves.
 */
package com.fennotia.academy147pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Recent and all files (MultiDocActivity from the browser's multidoc button) and their rules.
 */
public class MultiDocTest extends AppTestBase
{
	private FileBrowserActivity browser;

	/** Starts the browser, records the recent entries, taps the multidoc button. */
	private MultiDocActivity openMultiDoc(String... recent)
	{
		browser = startBrowser();
		RecentDocuments r = JavelinGlobal.getRecentDocuments();
		for (String s : recent)
			r.addFile(s);
		// Writes the entries out before the screen starts and reads the list.
		r.flush();
		browser.findViewById(R.id.imageButton_multidoc).performClick();
		idle();
		// The browser starts the screen for a result, so the intent comes from the for-result
		// record.
		Intent i = shadowOf(browser).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(MultiDocActivity.class, i).setup().get();
	}

	private static ListView list(Activity a)
	{
		return a.findViewById(R.id.listView_docs);
	}

	/** The rows: a file row's name, or a folder header in brackets. */
	private static List<String> rows(MultiDocActivity a)
	{
		ListView list = list(a);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View v = list.getAdapter().getView(i, null, list);
			// A folder header is a plain TextView, and a file row is a group whose second child
			// holds the name.
			names.add(v instanceof TextView ? "[" + ((TextView)v).getText() + "]" : ((TextView)((ViewGroup)v).getChildAt(1)).getText().toString());
		}
		return names;
	}

	/** Taps the row's "..." button, then the row dialog's button: 0 rename, 1 delete, 2 remove. */
	private static void rowAction(MultiDocActivity a, int nRow, int nButton)
	{
		View row = list(a).getAdapter().getView(nRow, null, list(a));
		row.findViewById(R.id.imageButton_dots).performClick();
		idle();
		// The row dialog's content holds one group of buttons, indexed here as 0 rename, 1 delete
		// and 2 remove.
		ViewGroup buttons = (ViewGroup)((ViewGroup)ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		buttons.getChildAt(nButton).performClick();
		idle();
	}

	private static void ok()
	{
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Taps the row; the chosen path goes back to the browser, which opens it in the reader. */
	private void openRow(MultiDocActivity a, int nRow, File expected)
	{
		list(a).performItemClick(null, nRow, nRow);
		idle();
		assertTrue(a.isFinishing());
		// Results are not passed between separately built activities, so the screen's result is
		// handed to the browser by hand. The new intent names the same component as the original
		// request, which is what lets it be matched.
		shadowOf(browser).receiveResult(new Intent(app, MultiDocActivity.class), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		idle();
		Intent reader = shadowOf(browser).getNextStartedActivity();
		assertEquals(JavelinPDFActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(expected.getAbsolutePath(), reader.getStringExtra("PDFPath"));
	}

	private static List<String> storedRecent()
	{
		return storedRecentIn("recent.bin");
	}

	private static List<String> storedRecentIn(String sName)
	{
		// A fresh RecentDocuments reads the file again, so this checks what was stored, not what
		// is held in memory.
		return Arrays.asList(new RecentDocuments(sName).getFilesArray());
	}

	@Test
	public void recentListOpensARowInTheReader() throws Exception
	{
		File a = TestFiles.pdf(new File(home, "Notes.pdf"));
		File b = TestFiles.pdf(new File(home, "Sub/Other.pdf"));
		MultiDocActivity multi = openMultiDoc(a + "///3", b + "///0");

		// The newest entry comes first: b was added last, so Other.pdf is row 0.
		assertEquals(Arrays.asList("Other.pdf", "Notes.pdf"), rows(multi));
		View row = list(multi).getAdapter().getView(0, null, list(multi));
		// The small text of a row shows the file's folder.
		assertEquals(b.getParent(), ((TextView)row.findViewById(R.id.textView_small)).getText().toString());
		openRow(multi, 1, a);
	}

	@Test
	public void recentListClearsAfterConfirming() throws Exception
	{
		MultiDocActivity multi = openMultiDoc(TestFiles.pdf(new File(home, "Notes.pdf")) + "///1");

		multi.findViewById(R.id.btnMultiDoc).performClick();
		idle();
		// Cancelling keeps the single row.
		latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(1, rows(multi).size());

		multi.findViewById(R.id.btnMultiDoc).performClick();
		idle();
		ok();
		assertTrue(rows(multi).isEmpty());
		assertTrue(storedRecent().isEmpty());
	}

	@Test
	public void recentRowRenamesFileSideFilesAndEntry() throws Exception
	{
		File pdf = TestFiles.pdf(new File(home, "Notes.pdf"));
		// A side file named after the PDF, which the rename must carry along.
		JavelinFiles.write(new byte[1], pdf + ".notes");
		MultiDocActivity multi = openMultiDoc(pdf + "///3");

		rowAction(multi, 0, 0);
		((EditText)shadowOf(latestAlert()).getView()).setText("Renamed");
		ok();

		File renamed = new File(home, "Renamed.pdf");
		assertTrue(renamed.exists() && !pdf.exists());
		assertTrue(new File(home, "Renamed.pdf.notes").exists());
		assertEquals(Arrays.asList("Renamed.pdf"), rows(multi));
		assertEquals(1, storedRecent().size());
		assertTrue(storedRecent().get(0).startsWith(renamed + "///"));
	}

	@Test
	public void recentRowRemovesEntryOrDeletesFile() throws Exception
	{
		File a = TestFiles.pdf(new File(home, "A.pdf"));
		File b = TestFiles.pdf(new File(home, "B.pdf"));
		MultiDocActivity multi = openMultiDoc(a + "///2", b + "///4");

		// Row 0 is B.pdf, the newest. Remove drops its entry but keeps the file, and delete then
		// removes A.pdf from disk once the dialog is confirmed.
		rowAction(multi, 0, 2);
		assertEquals(Arrays.asList("A.pdf"), rows(multi));
		assertTrue(b.exists());

		rowAction(multi, 0, 1);
		ok();
		assertTrue(rows(multi).isEmpty());
		assertFalse(a.exists());
		assertTrue(storedRecent().isEmpty());
	}

	private static void waitForScan(MultiDocActivity multi)
	{
		long end = System.currentTimeMillis() + 20000;
		// The scan runs off the main thread, so this sleeps and drains the main looper until the
		// all-files adapter is in place and the progress dialog m_dialog is closed. It gives up
		// after 20 seconds, and the assert below then fails.
		while (!(list(multi).getAdapter() instanceof AllFilesAdapter && !multi.m_dialog.isShowing()) && System.currentTimeMillis() < end)
		{
			try { Thread.sleep(20); } catch (InterruptedException e) {}
			ShadowLooper.idleMainLooper();
		}
		assertFalse(multi.m_dialog.isShowing());
	}

	@Test
	public void allFilesScanFindsTheTreeOpensRenamesDeletesAndRescans() throws Exception
	{
		File course = new File(home, "Course");
		File x = TestFiles.pdf(new File(course, "x.pdf"));
		TestFiles.drmz(new File(course, "Deep/y.DRMZ"), TestFiles.header(7, 3));
		// A file in a hidden folder and a .txt file must both be left out of the scan.
		TestFiles.pdf(new File(home, ".hidden/z.pdf"));
		JavelinFiles.write(new byte[1], course + "/readme.txt");
		MultiDocActivity multi = openMultiDoc();

		multi.findViewById(R.id.btnAll).performClick();
		idle();
		waitForScan(multi);
		List<String> rows = rows(multi);
		// Two folder headers and two files; the upper-case .DRMZ extension is still found.
		assertEquals(4, rows.size());
		int n = rows.indexOf("x.pdf");
		// Each file sits directly under the header of its own folder.
		assertEquals("[" + course + "]", rows.get(n - 1));
		n = rows.indexOf("y.DRMZ");
		assertEquals("[" + course + "/Deep]", rows.get(n - 1));

		rowAction(multi, rows(multi).indexOf("x.pdf"), 0);
		((EditText)shadowOf(latestAlert()).getView()).setText("w");
		ok();
		// Renaming in this list starts a new scan.
		waitForScan(multi);
		assertTrue(new File(course, "w.pdf").exists());
		assertTrue(rows(multi).contains("w.pdf") && !rows(multi).contains("x.pdf"));

		rowAction(multi, rows(multi).indexOf("y.DRMZ"), 1);
		ok();
		waitForScan(multi);
		assertFalse(new File(course, "Deep/y.DRMZ").exists());
		// Once y.DRMZ is gone the Deep header goes too, which leaves the Course header and w.pdf.
		assertEquals(2, rows(multi).size());

		TestFiles.pdf(new File(home, "New.pdf"));
		// In the all-files list this button starts a new scan, which picks up the newly made file.
		multi.findViewById(R.id.btnMultiDoc).performClick();
		idle();
		waitForScan(multi);
		assertEquals(Arrays.asList("[" + home + "]", "New.pdf"), rows(multi).subList(rows(multi).indexOf("New.pdf") - 1, rows(multi).indexOf("New.pdf") + 1));
		openRow(multi, rows(multi).indexOf("w.pdf"), new File(course, "w.pdf"));
	}

	@Test
	public void recentEntrySuffixRulesOfIndexOfRenameAndRemove()
	{
		home.mkdirs();
		RecentDocuments r = new RecentDocuments("rules.bin");
		r.addFile("/d/a.pdf///3");
		r.addFile("/d/a.pdf.pdf///1");
		r.addFile("/d/b.pdf///0");

		// Adding a, a.pdf.pdf and b, newest first, gives [b, a.pdf.pdf, a]. indexOf compares the
		// path before "///" and ignores the number, so a is found at 2. A query with no "///"
		// matches nothing, and "/d/a" does not match "/d/a.pdf".
		assertEquals(2, r.indexOf("/d/a.pdf///9"));
		assertEquals(1, r.indexOf("/d/a.pdf.pdf///0"));
		assertEquals(-1, r.indexOf("/d/a.pdf"));
		assertEquals(-1, r.indexOf("/d/a///0"));
		// Adding a path that is already listed moves it to the front with the new number. The call
		// returns the list size, 3.
		assertEquals(3, r.addFile("/d/a.pdf///5"));
		assertEquals("/d/a.pdf///5", r.getFilesArray()[0]);

		// Unlike indexOf, renameFile finds a bare path. It keeps the entry's position and takes
		// the number from its first argument, or 0 when there is none, which is why a.pdf///5
		// becomes c.pdf///0 and b.pdf becomes e.pdf///7.
		r.renameFile("/d/a.pdf", "/d/c.pdf");
		r.renameFile("/d/b.pdf///7", "/d/e.pdf");
		assertEquals(Arrays.asList("/d/c.pdf///0", "/d/e.pdf///7", "/d/a.pdf.pdf///1"), Arrays.asList(r.getFilesArray()));
		assertEquals(r.getFilesList(), storedRecentIn("rules.bin"));

		r.renameFile("/d/gone.pdf///2", "/d/f.pdf");
		// Renaming an unlisted path appends the new name at the end with the old argument's
		// number.
		assertEquals("/d/f.pdf///2", r.getFilesArray()[3]);
		// removeFile returns the size afterwards: 4 when nothing matched, then 3 after e.pdf is
		// removed by its bare path.
		assertEquals(4, r.removeFile("/d/a.pdf"));
		assertEquals(3, r.removeFile("/d/e.pdf"));
		assertEquals(Arrays.asList("/d/c.pdf///0", "/d/a.pdf.pdf///1", "/d/f.pdf///2"), Arrays.asList(r.getFilesArray()));
	}

	@Test
	public void myFileSizeAndDateTexts() throws Exception
	{
		long[] sizes = { 0, 1023, 1024, 1536, 1048575, 1048576, 3145728 };
		// Below 1024 bytes the size is shown in bytes; from 1024 it is shown in kB with three
		// decimals (1536 / 1024 = 1.500); from 1048576 it is shown in MB. 1048575 bytes gives
		// 1,023.999 kB.
		String[] texts = { "0 bytes", "1023 bytes", "1.000 kB", "1.500 kB", "1,023.999 kB", "1.000 MB", "3.000 MB" };
		// GregorianCalendar months start at 0, so 2 is March, matching the expected "2021-03-04".
		long time = new java.util.GregorianCalendar(2021, 2, 4, 5, 6, 7).getTimeInMillis();
		for (int i = 0; i < sizes.length; i++)
		{
			File f = new File(STORAGE, "f" + i + ".pdf");
			java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "rw");
			raf.setLength(sizes[i]);
			raf.close();
			f.setLastModified(time);
			MyFile mf = new MyFile(f.getPath());
			assertEquals(texts[i], mf.getLength());
			assertEquals("2021-03-04 05:06:07    " + texts[i], mf.getDetails());
		}
		MyFile dir = new MyFile(STORAGE.getPath(), true);
		assertTrue(dir.isDir());
		assertEquals("0 bytes", dir.getLength());
		assertEquals(STORAGE.getName(), dir.fileName());
	}
}

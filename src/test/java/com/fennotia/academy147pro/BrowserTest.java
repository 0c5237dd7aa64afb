/*
 * Robolectric tests of FileBrowserActivity against real files under the test storage and an
 * HttpServer on the loopback address, which serves the test-web folder. Setup starts the server on
 * a free port and keeps its base URL. Each test lays out PDFs, .drmz files, catalog XML and PNG
 * covers, then drives the browser by shown name through clicks, long-press menus and dialogs.
 * Downloads run as AsyncTasks, so downloaded polls the browser's downloadTask while draining the
 * main looper. Sender is a content provider that hands over a document the way another app would.
 */
package com.fennotia.academy147pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The browser: folders, catalogs, downloads from a loopback HTTP server,
 * file actions and files from other apps.
 */
public class BrowserTest extends AppTestBase
{
	private HttpServer server;
	private File web;
	private String url;

	@Before
	public void startServer() throws Exception
	{
		// test-web is a sibling of the storage folder, so the served files never appear in the
		// browser.
		web = new File(STORAGE.getParentFile(), "test-web");
		JavelinFiles.deleteDirectory(web);
		web.mkdirs();
		// Port 0 lets the system pick a free port; url is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// The request path is mapped onto the web folder. Anything that is not a file gets a
			// 404 with an HTML body, which the error test relies on.
			File f = new File(web, ex.getRequestURI().getPath());
			byte[] b = f.isFile() ? Files.readAllBytes(f.toPath()) : "<html>Not found</html>".getBytes();
			ex.sendResponseHeaders(f.isFile() ? 200 : 404, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer()
	{
		// A zero delay frees the port before the next test starts its own server.
		server.stop(0);
	}

	private static File write(File f, String s) throws Exception
	{
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes("UTF-8"));
		return f;
	}

	private static File png(File f) throws Exception
	{
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		// A 20 by 30 image is taller than it is wide, which is what hasCover checks. The default
		// book icon is expected to fail that check.
		Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	/** A catalog XML: its CatalogURL, then one Document a name, URL and cover URL (or "") each. */
	private static File catalog(File f, String sURL, String... docs) throws Exception
	{
		// The docs come in flat triples: three items take nine arguments. The values are inserted
		// without escaping, and every item gets the same subtitle.
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?><Catalog><CatalogURL>" + sURL + "</CatalogURL>");
		for (int i = 0; i < docs.length; i += 3)
			s.append("<Document><Name>" + docs[i] + "</Name><URL>" + docs[i + 1] + "</URL><ThumbURL>" + docs[i + 2] + "</ThumbURL><Subtitle>s</Subtitle></Document>");
		return write(f, s.append("</Catalog>").toString());
	}

	private static void waitFor(BooleanSupplier done) throws Exception
	{
		// Waits up to 800 × 25 ms, which is 20 s. It idles on each turn so the task's posted
		// results run, then asserts the condition so a timeout fails the test.
		for (int i = 0; i < 800 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(25);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Waits until the last download the browser started (and any it chained) has finished. */
	private static void downloaded(FileBrowserActivity b) throws Exception
	{
		// The status becomes FINISHED only after onPostExecute. If that method starts a chained
		// download, the field points to the new task and the wait continues.
		waitFor(() -> ((AsyncTask<?, ?, ?>)(Object)b.downloadTask).getStatus() == AsyncTask.Status.FINISHED);
	}

	private static ImageView icon(FileBrowserActivity b, String sName)
	{
		GridView grid = b.findViewById(R.id.gridView1);
		int n = gridNames(b).indexOf(sName);
		return (ImageView)((ViewGroup)grid.getAdapter().getView(n, null, grid)).getChildAt(0);
	}

	/** The state marker drawn on an item: the type flags of its JavelinIconView. */
	private static int marker(FileBrowserActivity b, String sName)
	{
		return ((JavelinIconView)icon(b, sName)).getType();
	}

	private static boolean hasCover(FileBrowserActivity b, String sName)
	{
		Bitmap bm = ((BitmapDrawable)icon(b, sName).getDrawable()).getBitmap();
		return bm.getHeight() > bm.getWidth();
	}

	/** Long-presses a grid item; returns the options offered after choosing nOption (or -1). */
	private static String[] longClick(FileBrowserActivity b, String sName, int nOption)
	{
		GridView grid = b.findViewById(R.id.gridView1);
		int n = gridNames(b).indexOf(sName);
		// The listener is called directly with a null view; the options are then read from the
		// dialog's list.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, n, n);
		idle();
		AlertDialog d = latestAlert();
		ListView lv = d.getListView();
		String[] options = new String[lv.getCount()];
		for (int i = 0; i < options.length; i++)
			options[i] = lv.getAdapter().getItem(i).toString();
		// With -1 the options are only read, and the dialog is left showing.
		if (nOption >= 0)
			shadowOf(d).clickOnItem(nOption);
		idle();
		return options;
	}

	private static void yes()
	{
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String title(FileBrowserActivity b)
	{
		return ((TextView)b.findViewById(R.id.tx_title)).getText().toString();
	}

	private static String toast()
	{
		// The browser shows its own toast view, so the text comes from its toastTextView.
		return ((TextView)ShadowToast.getLatestToast().getView().findViewById(R.id.toastTextView)).getText().toString();
	}

	/** Enters the address (none: leaves it open) on the download screen the browser opens and hands its result back. */
	private static DownloadFileActivity byAddress(FileBrowserActivity b, String sAddress)
	{
		b.findViewById(R.id.btnDownload).performClick();
		// The intent is started for a result. The download activity is built from it, and the
		// activity's result is handed back to the browser through receiveResult, which starts the
		// download there.
		Intent i = shadowOf(b).getNextStartedActivityForResult().intent;
		DownloadFileActivity d = Robolectric.buildActivity(DownloadFileActivity.class, i).setup().get();
		if (sAddress == null)
			return d;
		((EditText)d.findViewById(R.id.txUrl)).setText(sAddress);
		d.findViewById(R.id.btnDownload).performClick();
		shadowOf(b).receiveResult(i, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		return d;
	}

	@Test
	public void browsesFoldersUpHomeAndBack() throws Exception
	{
		TestFiles.pdf(new File(home, "Courses/Week 1/notes.pdf"));
		FileBrowserActivity b = startBrowser();
		// The root lists "..", Download and the initial catalog first, then the user's folders.
		assertEquals(Arrays.asList("..", "Download", "Academy 147 Courses", "Courses"), gridNames(b));
		clickGrid(b, "Download");
		assertEquals("Download", title(b));
		clickGrid(b, "..");
		assertEquals("Academy 147", title(b));

		clickGrid(b, "Courses");
		assertEquals("Courses", title(b));
		clickGrid(b, "Week 1");
		assertEquals(Arrays.asList("..", "notes.pdf"), gridNames(b));
		// a recycled cell shows its new file
		GridView grid = b.findViewById(R.id.gridView1);
		// Cell 0 is passed as the view to reuse, so both the label and the icon must be rebound
		// for position 1.
		ViewGroup cell = (ViewGroup)grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid);
		assertEquals("notes.pdf", ((TextView)cell.getChildAt(1)).getText().toString());
		assertSame(GlobalBitmaps.getBitmap(app, R.drawable.book), ((BitmapDrawable)((ImageView)cell.getChildAt(0)).getDrawable()).getBitmap());
		clickGrid(b, "..");
		assertEquals(Arrays.asList("..", "Week 1"), gridNames(b));
		clickGrid(b, "Week 1");
		b.onBackPressed();
		idle();
		assertEquals("Courses", title(b));

		b.findViewById(R.id.imageButton_home).performClick();
		idle();
		assertEquals("Academy 147", title(b));
		b.onBackPressed();
		assertTrue(b.isFinishing());
	}

	@Test
	public void catalogFolderListsItsDocumentsWithCoversAndMarkersAndOpensSubCatalogs() throws Exception
	{
		File shop = new File(home, "Shop");
		// Items: Alpha is downloaded with a cover, Beta is downloaded but not authorised, Gamma is
		// authorised after start, Delta is absent and its URL carries a query, and Sub is a nested
		// catalog.
		catalog(new File(home, "Shop.xml"), "", "Alpha", url + "alpha.pdf", url + "alpha.png", "Beta", url + "beta.drmz", "",
			"Gamma", url + "gamma.drmz", "", "Delta", url + "delta.pdf?v=2", "", "Sub", url + "sub.xml", "");
		TestFiles.pdf(new File(shop, "alpha.pdf"));
		png(new File(shop, "alpha.png"));
		TestFiles.drmz(new File(shop, "beta.drmz"), TestFiles.header(501, 3));
		DocInfo gamma = TestFiles.header(502, 3);
		TestFiles.drmz(new File(shop, "gamma.drmz"), gamma);
		catalog(new File(shop, "sub.xml"), "", "Inner", url + "inner.pdf", "");
		FileBrowserActivity b = startBrowser();
		TestFiles.authorise(app, gamma, 3); // after the start, which binds the counters to this install

		clickGrid(b, "Shop");
		assertEquals("Shop", title(b));
		assertEquals(Arrays.asList("..", "Alpha", "Beta", "Gamma", "Delta", "Sub"), gridNames(b));
		assertTrue(hasCover(b, "Alpha"));
		assertFalse(hasCover(b, "Delta"));
		// green: downloaded and usable; yellow: downloaded, not authorised; red: not downloaded
		assertEquals(CatalogItem.TYPE_AUTHORISED, marker(b, "Alpha"));
		assertEquals(CatalogItem.TYPE_CATALOG_ITEM | CatalogItem.TYPE_EXISTS, marker(b, "Beta"));
		assertEquals(CatalogItem.TYPE_AUTHORISED, marker(b, "Gamma"));
		assertEquals(CatalogItem.TYPE_CATALOG_ITEM, marker(b, "Delta"));
		// Delta has no cover URL, so it shows the shared book bitmap.
		assertSame(GlobalBitmaps.getBitmap(app, R.drawable.book), ((BitmapDrawable)icon(b, "Delta").getDrawable()).getBitmap());

		clickGrid(b, "Sub");
		// The title comes from the sub-catalog's file name, sub.xml.
		assertEquals("sub", title(b));
		assertEquals(Arrays.asList("..", "Inner"), gridNames(b));
		b.onBackPressed();
		idle();
		assertEquals("Shop", title(b));
		clickGrid(b, "..");
		assertEquals("Academy 147", title(b));
	}

	@Test
	public void downloadsByAddressPdfXmlCatalogAndZipCatalogKeepingTheAddresses() throws Exception
	{
		TestFiles.pdf(new File(web, "course.pdf"));
		catalog(new File(web, "Extra.xml"), "", "One", url + "one.pdf", "");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(web, "pack.zip")));
		// The xml entry carries the Extra catalog and the others carry one byte each. The third
		// entry's name climbs two folders above home.
		for (String sEntry : new String[] { "Pack.xml", "Pack/one.pdf", "../../evil.pdf" })
		{
			zip.putNextEntry(new ZipEntry(sEntry));
			zip.write(sEntry.endsWith(".xml") ? Files.readAllBytes(new File(web, "Extra.xml").toPath()) : new byte[] { 1 });
		}
		zip.close();
		// Two folders above home is the parent of STORAGE. The file is deleted first so a leftover
		// from an earlier run cannot fake the result.
		File evil = new File(STORAGE.getParentFile(), "evil.pdf");
		evil.delete();
		FileBrowserActivity b = startBrowser();

		String[] addresses = { url + "course.pdf", url + "Extra.xml", url + "pack.zip" };
		for (String sAddress : addresses)
		{
			byAddress(b, sAddress);
			downloaded(b);
		}
		// The zip is unpacked into Pack and Pack.xml, so Pack is listed as a catalog, and the zip
		// file itself is removed.
		assertEquals(Arrays.asList("..", "Download", "Academy 147 Courses", "Extra", "Pack", "course.pdf"), gridNames(b));
		assertArrayEquals(Files.readAllBytes(new File(web, "course.pdf").toPath()), Files.readAllBytes(new File(home, "course.pdf").toPath()));
		assertTrue(new File(home, "Pack/one.pdf").exists());
		assertFalse(new File(home, "pack.zip").exists());
		// a zip entry whose name leaves the folder is not written outside it
		assertFalse(evil.exists());
		clickGrid(b, "Extra");
		assertEquals(Arrays.asList("..", "One"), gridNames(b));

		DownloadFileActivity d = byAddress(b, null);
		ListView list = d.findViewById(R.id.listViewAddresses);
		// All three addresses are remembered, both in the download screen's list and in the
		// default preferences file.
		assertEquals(3, list.getCount());
		String sStored = new String(Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/" + app.getPackageName() + "_preferences.xml").toPath()));
		for (String sAddress : addresses)
			assertTrue(sAddress, sStored.contains(sAddress));

		// queries and escapes stay as typed; a Dropbox link asks for the file itself
		String[][] links = { { "dropbox/My%20Book.pdf?raw=1&dl=0", "dropbox/My%20Book.pdf?raw=1&dl=1" }, { "dropbox/c.pdf?raw=1", "dropbox/c.pdf?raw=1&dl=1" } };
		// Each address ends at the download screen's result intent, without downloading. A
		// trailing "dl=0" becomes "dl=1", and an address with no dl gets "&dl=1" appended.
		for (String[] link : links)
		{
			d = byAddress(b, null);
			((EditText)d.findViewById(R.id.txUrl)).setText(url + link[0]);
			d.findViewById(R.id.btnDownload).performClick();
			assertEquals(url + link[1], shadowOf(d).getResultIntent().getData().toString());
		}
	}

	@Test
	public void catalogItemDownloadsOnTapWithItsCoverEvenWithSpaceAndQueryInItsName() throws Exception
	{
		catalog(new File(home, "Shop.xml"), "", "My Book", url + "My%20Book.pdf?v=2", url + "cover.png");
		TestFiles.pdf(new File(web, "My Book.pdf"));
		png(new File(web, "cover.png"));
		FileBrowserActivity b = startBrowser();
		clickGrid(b, "Shop");
		assertEquals(CatalogItem.TYPE_CATALOG_ITEM, marker(b, "My Book"));

		clickGrid(b, "My Book");
		// Tapping an item that is not yet downloaded asks before downloading; yes confirms.
		assertEquals(b.getString(R.string.wish_to_download), shadowOf(latestAlert()).getMessage().toString());
		yes();
		downloaded(b);
		// The stored name drops the query and turns %20 into a space; the cover is saved in the
		// same catalog folder.
		assertTrue(new File(home, "Shop/My Book.pdf").exists());
		assertTrue(new File(home, "Shop/cover.png").exists());
		assertEquals(Arrays.asList("..", "My Book"), gridNames(b));
		assertEquals(CatalogItem.TYPE_AUTHORISED, marker(b, "My Book"));
		assertTrue(hasCover(b, "My Book"));
		assertEquals(4, longClick(b, "My Book", -1).length); // the file's actions, not only Info
		latestAlert().dismiss();

		clickGrid(b, "My Book");
		Intent reader = shadowOf(b).getNextStartedActivity();
		// Once downloaded, the same tap opens the reader with the file's path.
		assertEquals(new File(home, "Shop/My Book.pdf").getPath(), reader.getStringExtra("PDFPath"));
	}

	@Test
	public void catalogRefreshReReadsTheCatalogAndFetchesCoversThenRefreshCoverAndFile() throws Exception
	{
		// Both files start out as "old". The item pointing at port 1 over https cannot be fetched,
		// so its refresh ends with an error toast.
		catalog(new File(home, "Shop.xml"), url + "Shop.xml", "Alpha", url + "alpha.pdf", url + "alpha.png", "Safe", "https://127.0.0.1:1/safe.pdf", "");
		write(new File(home, "Shop/alpha.pdf"), "old");
		write(new File(home, "Shop/safe.pdf"), "old");
		catalog(new File(web, "Shop.xml"), url + "Shop.xml", "Alpha", url + "alpha.pdf", url + "alpha.png", "New", url + "new.pdf", "");
		TestFiles.pdf(new File(web, "alpha.pdf"));
		png(new File(web, "alpha.png"));
		FileBrowserActivity b = startBrowser();
		clickGrid(b, "Shop");
		assertFalse(hasCover(b, "Alpha"));
		longClick(b, "Safe", 3); // a secure link is taken; nothing answers it here
		downloaded(b);
		assertTrue(toast(), toast().startsWith("ERROR:"));

		// Refresh fetches Shop.xml from the catalog's own CatalogURL and replaces the list, so the
		// item pointing at port 1 is dropped and New appears.
		b.findViewById(R.id.imageButton_refresh).performClick();
		downloaded(b);
		assertEquals(Arrays.asList("..", "Alpha", "New"), gridNames(b));
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing()); // each download's progress dialog is closed
		assertTrue(hasCover(b, "Alpha"));

		File cover = new File(home, "Shop/alpha.png");
		cover.delete();
		// Option 2 is "Refresh cover", which downloads the deleted cover again.
		String[] options = longClick(b, "Alpha", 2);
		assertEquals(Arrays.asList("Delete", "Info", "Refresh cover", "Refresh file"), Arrays.asList(options));
		downloaded(b);
		assertTrue(cover.exists());

		// Option 3 is "Refresh file", which replaces the old content with the served PDF.
		longClick(b, "Alpha", 3);
		downloaded(b);
		assertArrayEquals(Files.readAllBytes(new File(web, "alpha.pdf").toPath()), Files.readAllBytes(new File(home, "Shop/alpha.pdf").toPath()));
	}

	private static void enter(String sText)
	{
		((EditText)shadowOf(latestAlert()).getView()).setText(sText);
		yes();
	}

	@Test
	public void renameShareMoveAndDeleteTakeTheSideFilesAlong() throws Exception
	{
		File work = new File(home, "Work");
		TestFiles.pdf(new File(work, "a.pdf"));
		// Side files share the document's base name: the cover PNG, plus the .nfo and .notes files
		// named after the full file name.
		for (String sSide : new String[] { "a.png", "a.pdf.nfo", "a.pdf.notes" })
			write(new File(work, sSide), sSide);
		DocInfo info = TestFiles.header(601, 3);
		TestFiles.drmz(new File(work, "p.drmz"), info);
		write(new File(work, "p.png"), "p");
		catalog(new File(work, "Cat.xml"), "");
		new File(work, "Other").mkdirs();
		FileBrowserActivity b = startBrowser();
		TestFiles.authorise(app, info, 3);
		clickGrid(b, "Work");
		assertEquals(Arrays.asList("..", "Cat", "Other", "a.pdf", "p.drmz"), gridNames(b));

		assertEquals(Arrays.asList("Rename", "Delete", "Share", "Info", "Move"), Arrays.asList(longClick(b, "a.pdf", 0)));
		enter("b");
		for (String sSide : new String[] { "b.pdf", "b.png", "b.pdf.nfo", "b.pdf.notes" })
			assertTrue(sSide, new File(work, sSide).exists());
		assertFalse(new File(work, "a.png").exists());

		longClick(b, "b.pdf", 2);
		Intent send = shadowOf(b).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The file is shared through the app's provider authority as a content URI whose path ends
		// in the file's place under home.
		assertEquals("com.fennotia.academy147pro.javelin3.package.name.provider", shared.getAuthority());
		assertTrue(shared.getPath().endsWith("/Academy 147/Work/b.pdf"));

		longClick(b, "b.pdf", 4);
		AlertDialog chooser = latestAlert();
		// The neutral button creates a new folder. Its name is entered next, and the chooser is
		// then shown again with that folder.
		assertEquals(2, chooser.getListView().getCount()); // "..", "Other": the catalog folder is left out
		chooser.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		enter("Dest");
		shadowOf(latestAlert()).clickOnItem(1); // "..", "Dest", "Other"
		idle();
		yes();
		for (String sSide : new String[] { "b.pdf", "b.png", "b.pdf.nfo", "b.pdf.notes" })
			assertTrue(sSide, new File(work, "Dest/" + sSide).exists() && !new File(work, sSide).exists());

		// The document's counters exist before the delete and must be gone after it.
		assertNotNull(DocumentDB_New.getCounters(app, 601));
		// Option 1 is Delete, and yes confirms it. A .drmz file also offers "Remove
		// authorisation".
		assertEquals(Arrays.asList("Rename", "Delete", "Share", "Info", "Move", "Remove authorisation"), Arrays.asList(longClick(b, "p.drmz", 1)));
		yes();
		assertFalse(new File(work, "p.drmz").exists() || new File(work, "p.png").exists());
		assertNull(DocumentDB_New.getCounters(app, 601));

		// A catalog offers only Rename and Delete. Renaming moves both the folder and its XML,
		// which isDirectoryACatalog checks.
		assertEquals(Arrays.asList("Rename", "Delete"), Arrays.asList(longClick(b, "Cat", 0)));
		enter("Cat2");
		assertTrue(JavelinFiles.isDirectoryACatalog(new File(work, "Cat2").getPath()));
		longClick(b, "Cat2", 1);
		yes();
		assertFalse(new File(work, "Cat2").exists() || new File(work, "Cat2.xml").exists());
		longClick(b, "Other", 0);
		enter("Week 2");
		assertEquals(Arrays.asList("..", "Dest", "Week 2"), gridNames(b));

		clickGrid(b, "..");
		longClick(b, "Academy 147 Courses", 1);
		// The initial catalog cannot be deleted: the browser shows this error, and both its XML
		// and its folder stay.
		assertEquals("ERROR: You cannot delete initial catalog", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(home, "Academy 147 Courses.xml").exists() && new File(home, "Academy 147 Courses").exists());
	}

	/** Another app's document: its name and its bytes, the PDF the test put in the web folder. */
	public static class Sender extends ContentProvider
	{
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o)
		{
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DISPLAY_NAME });
			// The display name carries a folder part, yet the copy is stored directly in home.
			c.addRow(new Object[] { "sent/mail.pdf" });
			return c;
		}
		@Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException
		{
			// Serves the PDF the test wrote into test-web, whatever URI is asked for.
			return ParcelFileDescriptor.open(new File(STORAGE.getParentFile(), "test-web/mail.pdf"), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		@Override public String getType(Uri u) { return "application/pdf"; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void viewIntentOpensAFileDocumentAndCopiesAContentDocumentIntoHome() throws Exception
	{
		File sent = TestFiles.pdf(new File(STORAGE, "Inbox/sent.pdf"));
		// A file URI is opened where it lies. The reader gets that path, and the browser shows the
		// file's folder.
		FileBrowserActivity b = startBrowser(new Intent(Intent.ACTION_VIEW, Uri.fromFile(sent)));
		assertEquals(sent.getPath(), shadowOf(b).getNextStartedActivity().getStringExtra("PDFPath"));
		assertEquals(Arrays.asList("..", "sent.pdf"), gridNames(b));

		TestFiles.pdf(new File(web, "mail.pdf"));
		TestFiles.pdf(new File(home, "mail.pdf"));
		// The provider is registered under the authority used by the content URI below.
		Robolectric.setupContentProvider(Sender.class, "com.example.mail");
		b = startBrowser(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.example.mail/42")));
		// home already has a mail.pdf, so the copy takes the _1 suffix rather than overwriting it.
		File copy = new File(home, "mail_1.pdf");
		assertEquals(copy.getPath(), shadowOf(b).getNextStartedActivity().getStringExtra("PDFPath"));
		assertArrayEquals(Files.readAllBytes(new File(web, "mail.pdf").toPath()), Files.readAllBytes(copy.toPath()));
		assertTrue(gridNames(b).contains("mail_1.pdf"));
	}

	@Test
	public void serverErrorAndHtmlPageAreReportedNotStored() throws Exception
	{
		// The server sends an HTML page under a .pdf name.
		write(new File(web, "page.pdf"), "<!DOCTYPE html><html><body>Log in first</body></html>");
		FileBrowserActivity b = startBrowser();
		byAddress(b, url + "missing.pdf");
		downloaded(b);
		assertTrue(toast(), toast().startsWith("ERROR: Server returned HTTP 404"));

		byAddress(b, url + "page.pdf");
		downloaded(b);
		Intent view = shadowOf(b).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The HTML is saved with .html added and handed to a viewer. Neither the .pdf nor a
		// partial .dwn file is left, so the grid is unchanged.
		assertTrue(view.getData().getPath().endsWith("/Academy 147/page.pdf.html"));
		assertFalse(new File(home, "page.pdf").exists() || new File(home, "page.pdf.dwn").exists());
		assertEquals(Arrays.asList("..", "Download", "Academy 147 Courses"), gridNames(b));
	}

	@Test
	public void catalogItemWhoseFileNameLeavesTheCatalogFolderIsRefused() throws Exception
	{
		// The URL's last segment is "..", so the file name taken from it would leave the catalog
		// folder.
		catalog(new File(home, "Shop.xml"), "", "Escape", url + "docs/..", "");
		FileBrowserActivity b = startBrowser();
		clickGrid(b, "Shop");
		clickGrid(b, "Escape");
		assertEquals(b.getString(R.string.no_file_err), shadowOf(latestAlert()).getMessage().toString());
		assertNull(shadowOf(b).getNextStartedActivity());
		// A refused item offers only Info on long press.
		assertEquals(Arrays.asList("Info"), Arrays.asList(longClick(b, "Escape", -1)));
	}

	@Test
	public void catalogSetsTypeFlagsAndFileNamesFromTheFilesOnDisk() throws Exception
	{
		File dir = new File(home, "Shop");
		write(new File(dir, "My Book.pdf"), "x");
		TestFiles.drmz(new File(dir, "locked.drmz"), TestFiles.header(701, 3));
		write(new File(dir, "pack.xml"), "x");
		// Each item's type depends on the files on disk: My Book.pdf matches after %20 is decoded
		// and the query is dropped. locked.drmz matches despite its query, and pack.zip counts as
		// present because pack.xml exists. other.zip and gone.drmz have no file, so both get the
		// same type.
		Catalog c = new Catalog(catalog(new File(home, "Shop.xml"), "http://cat", "A", url + "My%20Book.pdf?v=2", "",
			"B", url + "locked.drmz?x=1", "", "C", url + "pack.zip", "", "D", url + "other.zip", "", "E", url + "gone.drmz", "").getPath());
		assertEquals("http://cat", c.getCatalogURL());
		int[] types = new int[5];
		for (int i = 0; i < 5; i++)
			types[i] = c.getItems().get(i).getType();
		assertArrayEquals(new int[] { 4, 3, 3, 1, 1 }, types);
		assertEquals(new File(dir, "My Book.pdf").getPath(), c.getItems().get(0).getFullFileName());
		assertTrue(c.getItems().get(1).isDRMZ() && c.getItems().get(4).isDRMZ() && !c.getItems().get(0).isDRMZ());
	}
}

/*
 * Tests opening, authorising and de-authorising .drmz documents through the browser,
 * AuthCodeActivity and the reader. TestFiles writes the headers and the counters, and
 * DocumentDB_New stores the counters in Doc_DB.bin under each document ID. AuthServer listens on
 * port 80 and records every request it receives. useTransport selects, through preferences, the
 * socket caller or the SOAP library, and it installs a CookieHandler. That handler logs into
 * m_http, which is how each test tells which transport was used. The messages the browser shows in
 * alerts are the main results checked.
 */
package com.fennotia.academy147pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import authserver.AuthServer;

/**
 * Protected documents: open a .drmz, authorise it with a code, remove its authorisation; and the
 * checks they rest on.
 */
public class ProtectedDocumentTest extends AppTestBase
{
	private static final int ID = 77;

	/** Addresses the SOAP library (HttpURLConnection) asked cookies for; the socket caller asks none. */
	private final List<String> m_http = Collections.synchronizedList(new ArrayList<String>());

	/** As a fresh process has it: the app's statics (device ID, and with it the counters key) are this app's. */
	@After
	public void resetCookies()
	{
		// Removes the recording handler that useTransport installed, so it does not carry into
		// later tests.
		CookieHandler.setDefault(null);
	}

	@Test
	public void drmzWithCountersOpensInReaderWithWatermarkAndCounterDrops() throws Exception
	{
		DocInfo info = TestFiles.header(ID, 5);
		info.szWatermark = "%c licensed to %a";
		// Five openings are granted; opening once below leaves 4.
		drmz("Course.drmz", info, 5);
		FileBrowserActivity browser = startBrowser();

		JavelinPDFActivity reader = openReader(browser, "Course.drmz");
		assertFalse(reader.isFinishing());
		assertEquals(4, counters().getOpenCounter());
		MemoryStream ms = app.getMs();
		byte[] pdf = new byte[ms.get_size()];
		ms.seek(0);
		ms.read(pdf);
		// The decoded document is read back from the app's memory stream.
		assertTrue(new String(pdf, "ISO-8859-1").matches("(?s).*%%EOF\\s*")); // the PDF alone, unpadded

		final List<String> drawn = new ArrayList<String>();
		// A canvas that records every string drawn on it, so the watermark text can be found after
		// drawing.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888))
		{
			@Override
			public void drawText(String s, float x, float y, Paint p)
			{
				drawn.add(s);
				super.drawText(s, x, y, p);
			}
		};
		View view = ((ViewGroup)reader.findViewById(android.R.id.content)).getChildAt(0);
		// The page view gets the bitmap's size, so drawing it has an area to paint.
		view.layout(0, 0, 480, 800);
		view.draw(canvas);
		// The expected text shows %c replaced by the document ID 77.
		assertTrue(drawn.toString(), drawn.contains("77 licensed to ABC***234"));
	}

	@Test
	public void unauthorisedDrmzSendsCodeAndShowsRefusalOverEitherTransport() throws Exception
	{
		// With 0 openings no counters are written, so opening asks for a code.
		drmz("Course.drmz", TestFiles.header(ID, 5), 0);
		AuthServer server = AuthServer.start(80);
		try
		{
			// The same refusal is checked first over the socket transport and then over SOAP.
			for (boolean bSoap : new boolean[] { false, true })
			{
				useTransport(bSoap);
				FileBrowserActivity browser = startBrowser();
				Intent ask = openDrmz(browser, "Course.drmz");
				assertEquals(AuthCodeActivity.class.getName(), ask.getComponent().getClassName());
				AuthCodeActivity auth = Robolectric.buildActivity(AuthCodeActivity.class, ask).setup().get();

				Intent result = enterCode(auth, "Wx9z");
				shadowOf(browser).receiveResult(ask, Activity.RESULT_OK, result);
				idle();

				assertEquals("Authorisation refused: code not valid for document 77", alertText());
				// The last request the server logged must carry this device's pseudo ID and the
				// document ID 77.
				assertTrue(server.received().get(server.received().size() - 1).startsWith("Auth_O s1=" + JavelinGlobal.getUniquePsuedoID(app) + " dw1=11 dw2=77 "));
				// The cookie handler is consulted by the SOAP transport and not by the socket one.
				assertEquals(bSoap, !m_http.isEmpty());
				assertNull(counters());
				assertNull(shadowOf(browser).getNextStartedActivityForResult());
			}
			// One request per transport.
			assertEquals(2, server.received().size());

			// With the server stopped, the socket call fails and the browser reports an error
			// instead of a refusal.
			server.stop();
			useTransport(false);
			FileBrowserActivity browser = startBrowser();
			Intent ask = openDrmz(browser, "Course.drmz");
			AuthCodeActivity auth = Robolectric.buildActivity(AuthCodeActivity.class, ask).setup().get();
			shadowOf(browser).receiveResult(ask, Activity.RESULT_OK, enterCode(auth, "Wx9z"));
			idle();
			assertTrue(alertText().startsWith("Error: "));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void removingAuthorisationDropsCountersAndReportsOverEitherTransport() throws Exception
	{
		AuthServer server = AuthServer.start(80);
		try
		{
			for (boolean bSoap : new boolean[] { false, true })
			{
				useTransport(bSoap);
				// Made again on each pass, because the first pass removes the counters.
				drmz("Course.drmz", TestFiles.header(ID, 5), 5);
				DocumentCounters dc = counters();
				dc.setCode("\u00c4\u00d6\u00dcD-1234"); // sent as UTF-8, its length in bytes
				DocumentDB_New.putCounters(app, ID, dc);
				FileBrowserActivity browser = startBrowser();
				GridView grid = browser.findViewById(R.id.gridView1);
				int n = gridNames(browser).indexOf("Course.drmz");
				grid.getOnItemLongClickListener().onItemLongClick(grid, null, n, n);
				idle();
				AlertDialog options = latestAlert();
				// Entry 5 of the long-press list is expected to be "Remove authorisation".
				assertEquals("Remove authorisation", options.getListView().getAdapter().getItem(5));
				options.getListView().performItemClick(null, 5, 5);
				idle();
				// Confirms the removal.
				latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				idle();

				// The counters are gone at once, while the report to the server is sent in the
				// background.
				assertNull(counters());
				// In the SOAP pass the socket pass's report is already at index 0, so this waits
				// for one more request.
				final int nBefore = bSoap ? 1 : 0;
				waitFor(new Callable<Boolean>() { public Boolean call() { return server.received().size() > nBefore; } });
				assertEquals("AuthRemoved nDocID=77 sDesc=Removed code: \u00c4\u00d6\u00dcD-1234 " + JavelinGlobal.getUniquePsuedoID(app) + " " + JavelinGlobal.getAndroidVersion(), server.received().get(nBefore));
				assertEquals(bSoap, !m_http.isEmpty());
			}
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void startDateAheadExpiredDateAndDaysAfterAuthorisationRefuseToOpen() throws Exception
	{
		DocInfo early = TestFiles.header(1, 5);
		// Starts tomorrow, so it is too early to open.
		early.dwStartDate = TestFiles.dateFromToday(1);
		drmz("Early.drmz", early, 5);
		DocInfo expired = TestFiles.header(2, 5);
		// Expired yesterday.
		expired.dwExpiryDate = TestFiles.dateFromToday(-1);
		drmz("Expired.drmz", expired, 5);
		DocInfo days = TestFiles.header(3, 5);
		days.nExpiresAfter = 10;
		drmz("Days.drmz", days, 5);
		DocumentCounters dc = DocumentDB_New.getCounters(app, 3);
		Field date = DocumentCounters.class.getDeclaredField("m_date");
		date.setAccessible(true);
		// Backdates the stored authorisation by 11 days through reflection. With nExpiresAfter =
		// 10 it ran out 11 − 10 = 1 day ago, which is why the expected date below is yesterday.
		date.set(dc, new Date(System.currentTimeMillis() - 11 * 24 * 3600 * 1000L));
		DocumentDB_New.putCounters(app, 3, dc);
		FileBrowserActivity browser = startBrowser();

		assertNull(openDrmz(browser, "Early.drmz"));
		assertEquals("This document cannot be opened before " + JavelinGlobal.getStringDate(early.dwStartDate), alertText());
		assertNull(openDrmz(browser, "Expired.drmz"));
		assertEquals("This document cannot be opened any more.\nIt expired on " + JavelinGlobal.getStringDate(expired.dwExpiryDate), alertText());
		assertNull(openDrmz(browser, "Days.drmz"));
		assertEquals("This document cannot be opened any more.\nIt expired on " + JavelinGlobal.getStringDate(TestFiles.dateFromToday(-1)), alertText());
		// None of the refusals spends an opening; every counter stays at 5.
		for (int i = 1; i <= 3; i++)
			assertEquals(5, DocumentDB_New.getCounters(app, i).getOpenCounter());
	}

	@Test
	public void openCounterAtZeroAsksForCodeAgainAndUnlimitedStays() throws Exception
	{
		drmz("Used.drmz", TestFiles.header(ID, 5), 5);
		DocumentCounters dc = counters();
		dc.setOpenCounter(0);
		DocumentDB_New.putCounters(app, ID, dc);
		// -1 openings is expected to stay -1 after an opening, so the count does not drop.
		drmz("Free.drmz", TestFiles.header(5, -1), -1);
		FileBrowserActivity browser = startBrowser();

		Intent ask = openDrmz(browser, "Used.drmz");
		assertEquals(AuthCodeActivity.class.getName(), ask.getComponent().getClassName());
		// An open counter at 0 removes the stored counters before the code is asked for.
		assertNull(counters());

		assertFalse(openReader(browser, "Free.drmz").isFinishing());
		assertEquals(-1, DocumentDB_New.getCounters(app, 5).getOpenCounter());
	}

	@Test
	public void codeUnderFourCharactersIsRefusedAndThirdTryEndsScreen() throws Exception
	{
		drmz("Course.drmz", TestFiles.header(ID, 5), 0);
		FileBrowserActivity browser = startBrowser();
		Intent ask = openDrmz(browser, "Course.drmz");
		AuthCodeActivity auth = Robolectric.buildActivity(AuthCodeActivity.class, ask).setup().get();
		EditText edit = auth.findViewById(R.id.editTextAuthCode);

		// "ab1" has three characters. The first two tries show an alert and leave the screen open.
		for (int i = 0; i < 2; i++)
		{
			edit.setText("ab1");
			auth.findViewById(R.id.buttonAuthorise).performClick();
			idle();
			assertEquals("The authorisation code is not valid.", alertText());
			assertFalse(auth.isFinishing());
		}
		// The third try ends the screen and returns the error in its result, and the browser shows
		// that error.
		Intent result = enterCode(auth, "ab1");
		assertEquals("ERROR: Too many attempts", result.getStringExtra("authorisation_error"));
		shadowOf(browser).receiveResult(ask, Activity.RESULT_OK, result);
		idle();
		assertEquals("ERROR: Too many attempts", alertText());
		assertNull(counters());
	}

	@Test
	public void countersFileWithWrongHashFallsBackToBackupThenToNone() throws Exception
	{
		drmz("Course.drmz", TestFiles.header(ID, 5), 5);
		File db = new File(home, "Doc_DB.bin");
		// Keeps the file as it was before the second authorisation below.
		byte[] old = Files.readAllBytes(db.toPath());
		TestFiles.authorise(app, TestFiles.header(ID, 5), 2);
		FileBrowserActivity browser = startBrowser();

		Files.write(db.toPath(), old);
		// With the older Doc_DB.bin put back, the opening still uses the 2 openings just granted
		// and leaves 2 − 1 = 1, so those counters come from dbbackup.bin.
		assertFalse(openReader(browser, "Course.drmz").isFinishing());
		assertEquals(1, counters().getOpenCounter());

		Files.write(db.toPath(), old);
		// Once the backup is the older file too, there are no counters left and a code is asked
		// for.
		Files.write(new File(home, "dbbackup.bin").toPath(), old);
		Intent ask = openDrmz(browser, "Course.drmz");
		assertEquals(AuthCodeActivity.class.getName(), ask.getComponent().getClassName());
	}

	@Test
	public void wrongCheckDigestInCodeResultOpensNothing() throws Exception
	{
		drmz("Course.drmz", TestFiles.header(ID, 5), 0);
		FileBrowserActivity browser = startBrowser();
		Intent ask = openDrmz(browser, "Course.drmz");

		// The check digest is built from the same OK and hash values, but with 78 where the
		// document ID is 77, so the browser refuses the result.
		Intent result = new Intent().putExtra("authorisation_code", "wx9z").putExtra("authorisation_result", "OK")
				.putExtra("authorisation_hash", "ab12").putExtra("authorisation_error", "")
				.putExtra("authorisation_check", JavelinGlobal.calcDigest("==OK++78++ab12++=="));
		shadowOf(browser).receiveResult(ask, Activity.RESULT_OK, result);
		idle();

		assertEquals("Unable to authorize", alertText());
		assertNull(counters());
		assertNull(shadowOf(browser).getNextStartedActivityForResult());
	}

	@Test
	public void headerOfFileThatIsNotDrmzIsRefused() throws Exception
	{
		TestFiles.pdf(new File(home, "Plain.drmz"));
		File marked = TestFiles.drmz(new File(home, "Marked.drmz"), TestFiles.header(ID, 5));
		byte[] data = Files.readAllBytes(marked.toPath());
		// Changing the first byte spoils the header; Plain.drmz is a PDF under a .drmz name. Both
		// get the same refusal.
		data[0] = 'X';
		Files.write(marked.toPath(), data);
		FileBrowserActivity browser = startBrowser();

		for (String sName : new String[] { "Plain.drmz", "Marked.drmz" })
		{
			assertNull(openDrmz(browser, sName));
			assertEquals("The document header is not valid.", alertText());
		}
	}

	/** Makes the .drmz in the home folder, with counters unless nOpenings is 0. */
	private void drmz(String sName, DocInfo info, int nOpenings) throws Exception
	{
		TestFiles.drmz(new File(home, sName), info);
		// With 0 the document is left unauthorised.
		if (nOpenings != 0)
			TestFiles.authorise(app, info, nOpenings);
	}

	private DocumentCounters counters()
	{
		return DocumentDB_New.getCounters(app, ID);
	}

	/** Taps the document; the intent the browser started for a result, or null. */
	private static Intent openDrmz(FileBrowserActivity browser, String sName)
	{
		clickGrid(browser, sName);
		// Runs the main-thread work queued in the next 200 ms, so any launch that follows the tap
		// has happened before the check.
		shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
		// The reader is also started for a result, so openReader uses this method too.
		return started == null ? null : started.intent;
	}

	private static JavelinPDFActivity openReader(FileBrowserActivity browser, String sName)
	{
		Intent i = openDrmz(browser, sName);
		assertEquals(JavelinPDFActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(JavelinPDFActivity.class, i).setup().get();
	}

	/** Types the code, taps Authorise and waits for the screen's result. */
	private static Intent enterCode(final AuthCodeActivity auth, String sCode) throws Exception
	{
		((EditText)auth.findViewById(R.id.editTextAuthCode)).setText(sCode);
		auth.findViewById(R.id.buttonAuthorise).performClick();
		// The code is checked in the background, so this waits until the screen finishes.
		waitFor(new Callable<Boolean>() { public Boolean call() { return auth.isFinishing(); } });
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		return shadowOf(auth).getResultIntent();
	}

	private void useTransport(boolean bSoap)
	{
		// advanced_comms true selects SOAP; either way the app talks to localhost, where
		// AuthServer listens.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server", "localhost").putBoolean("advanced_comms", bSoap).commit();
		// Clears the log left by the previous pass.
		m_http.clear();
		CookieHandler.setDefault(new CookieHandler()
		{
			public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers)
			{
				m_http.add(uri.toString());
				return Collections.emptyMap();
			}

			public void put(URI uri, Map<String, List<String>> headers)
			{
			}
		});
	}

	private static void waitFor(Callable<Boolean> done) throws Exception
	{
		// Polls up to 300 times, 50 ms apart (about 15 seconds), draining the main looper each
		// time; the final assert fails if the condition never became true.
		for (int i = 0; i < 300 && !done.call(); i++)
		{
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.call());
	}

	private static String alertText()
	{
		return shadowOf(latestAlert()).getMessage().toString();
	}
}

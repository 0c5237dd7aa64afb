/*
 * Robolectric tests for the about screen, the settings screen, the stored-settings screen, the app
 * check, the log file and the device ID. Screens are reached the way a user reaches them: open
 * taps a browser button and builds the activity from the intent the browser started. Other helpers
 * read a TextView, render a catalog cover to sample its marker pixel, tap a preference row and
 * read the log file. Each test starts on the fresh storage prepared by AppTestBase.
 */
package com.fennotia.academy147pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * About, settings, the stored-settings screen, the app check and the device ID.
 */
public class AboutSettingsTest extends AppTestBase
{
	private static String text(Activity a, int id)
	{
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	/** Taps the browser's button and starts the screen it asks for. */
	private static <T extends Activity> T open(FileBrowserActivity browser, int nButton, Class<T> c)
	{
		// idle runs the click's posted work before the started intent is read. That intent then
		// builds the real activity, which setup carries through to resume.
		browser.findViewById(nButton).performClick();
		idle();
		return Robolectric.buildActivity(c, shadowOf(browser).getNextStartedActivity()).setup().get();
	}

	@Test
	public void aboutShowsVersionBuildDateDeviceIdCopyrightAndOpensTheSite() throws Exception
	{
		AboutJavelinActivity a = open(startBrowser(), R.id.imageButton_info, AboutJavelinActivity.class);

		// The build date must have the form four digits, dash, two digits, dash, two digits.
		assertTrue(JavelinGlobal.getBuildDate().matches("\\d{4}-\\d\\d-\\d\\d"));
		assertEquals("Academy 147 version: 2.00.20 [" + JavelinGlobal.getBuildDate() + "]", text(a, R.id.textView_row1));
		assertEquals(JavelinFiles.copyright(), text(a, R.id.textView_copyright));
		String sID = text(a, R.id.textView_device_id);
		assertTrue(sID.startsWith("JAV"));
		// The shown ID must match both the javelin.id file in the home folder and a freshly built
		// JavelinID.
		assertEquals(sID, new String(Files.readAllBytes(new File(home, "javelin.id").toPath())));
		assertEquals(sID, new JavelinID(app).getID());

		a.findViewById(R.id.imageView_javelin).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(JavelinGlobal.getDrumlinComSite(), web.getDataString());
	}

	/** Draws the catalog grid's cover of the item and gives the colour where its marker goes. */
	private static int markerPixel(FileBrowserActivity browser, int nItem)
	{
		GridView grid = browser.findViewById(R.id.gridView1);
		// Child 0 of a grid cell is the icon view that draws the cover and its marker.
		View icon = ((ViewGroup)grid.getAdapter().getView(nItem, null, grid)).getChildAt(0);
		// The icon is measured and laid out at 200 by 200 so it has a size to draw into. The pixel
		// at (160, 5), near the top right, is where the marker appears.
		icon.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		icon.layout(0, 0, 200, 200);
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		icon.draw(new Canvas(b));
		return b.getPixel(160, 5);
	}

	/** Taps the preference's row on the settings screen. */
	private static void tap(JavelinPreferencesActivity settings, String sKey)
	{
		ListView list = settings.getListView();
		// Every row whose preference key matches is clicked; idle then runs the resulting dialog
		// or toggle.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (sKey.equals(((Preference)list.getAdapter().getItem(i)).getKey()))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	private static String log()
	{
		// A missing log gives "", so callers fail on the content rather than on an exception.
		try { return new String(Files.readAllBytes(new File(JavelinLogger.getLogFilename()).toPath())); }
		catch (Exception e) { return ""; }
	}

	@Test
	public void settingsChangeCoverMarkersTransportAndServer()
	{
		FileBrowserActivity browser = startBrowser();
		clickGrid(browser, "Academy 147 Courses");
		// The marker colour is recorded before display_covers is toggled; the same cell must draw
		// differently afterwards.
		assertEquals(0xffc00000, markerPixel(browser, 1));
		JavelinPreferencesActivity settings = open(browser, R.id.imageButton_settings, JavelinPreferencesActivity.class);
		assertEquals("Blue", settings.findPreference("link_colour").getSummary().toString());

		tap(settings, "display_covers");
		assertNotEquals(0xffc00000, markerPixel(browser, 1));

		// Tapping the row opens the preference's edit dialog. The text is set in its EditText and
		// the positive button commits it.
		tap(settings, "server");
		((EditTextPreference)settings.findPreference("server")).getEditText().setText("localhost");
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The full address is built from the host alone, with port 80 and the fixed service path.
		assertEquals("http://localhost:80/javelin/auth.asmx", JavelinGlobal.getFullWebServicePathKSOAP());

		// doInBackground is called directly on the test thread. The log then shows which transport
		// ran: standard comms until advanced_comms is tapped, KSOAP after.
		new AuthorisationTask().doInBackground("77", "os", "1", "CODE", "2");
		assertTrue(log().contains("Standard Comms") && !log().contains("KSOAP"));
		tap(settings, "advanced_comms");
		new AuthorisationTask().doInBackground("77", "os", "1", "CODE", "2");
		assertTrue(log().contains("KSOAP authorization"));
	}

	@Test
	public void logOfThisMonthIsAppendedToFromTheFirstLine() throws Exception
	{
		home.mkdirs();
		// A line already in this month's log must still be there after writeLineX, so the logger
		// appends rather than truncates.
		Files.write(new File(JavelinLogger.getLogFilename()).toPath(), "earlier\n".getBytes());
		JavelinLogger.writeLineX("first");
		assertTrue(log(), log().startsWith("earlier") && log().contains("first"));
	}

	@Test
	public void showSettingsShowsItsThreeStoredValues()
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("perform_updates", true)
			.putString("updates_interval", "30").putString("welcome_message", "Hello").commit();
		ShowSettingsActivity a = Robolectric.buildActivity(ShowSettingsActivity.class).setup().get();
		// Each value follows a newline, in the order perform_updates, updates_interval,
		// welcome_message.
		assertEquals("\ntrue\n30\nHello", text(a, R.id.settings_text_view));
	}

	@Test
	public void appCheckPassesForThisAppFailsForAnotherAndReachesTheListener()
	{
		// Only the package name differs from the app, so checkApp must decide on that alone.
		Context other = new ContextWrapper(app)
		{
			@Override
			public String getPackageName() { return "com.example.other"; }
		};
		assertTrue(JavelinGlobal.checkApp(app));
		assertFalse(JavelinGlobal.checkApp(other));

		List<Boolean> results = new ArrayList<Boolean>();
		for (Context c : new Context[] { app, other })
		{
			CheckTask task = new CheckTask();
			task.setContext(c);
			task.setListener(results::add);
			Thread.currentThread().interrupt(); // ends the task's 20 s wait at once
			// onPostExecute is called by hand, so the listener gets each result synchronously;
			// this yields true for the app, then false for the other context.
			task.onPostExecute(task.doInBackground());
		}
		assertEquals(Arrays.asList(true, false), results);
	}

	@Test
	public void deviceIdIsMadeAgainWhenAStoredHashDoesNotMatch() throws Exception
	{
		home.mkdirs();
		String sID = new JavelinID(app).getID();
		// A non-matching value stored under the JavelinFiles.names() key makes the next getID
		// produce a new ID, which then stays stable.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(JavelinFiles.names(), "0").commit();
		String sID2 = new JavelinID(app).getID();
		assertNotEquals(sID, sID2);
		assertEquals(sID2, new JavelinID(app).getID());

		// The same check applies to the private file named by JavelinFiles.namey().
		FileOutputStream out = app.openFileOutput(JavelinFiles.namey(), Context.MODE_PRIVATE);
		out.write('0');
		out.close();
		String sID3 = new JavelinID(app).getID();
		assertNotEquals(sID2, sID3);
		assertEquals(sID3, new JavelinID(app).getID());

		File external = new File(home, "javelin.id");
		// A different ID written to the external javelin.id is not adopted. getID makes a new ID
		// and rewrites the file with it.
		Files.write(external.toPath(), "JAVother".getBytes());
		String sID4 = new JavelinID(app).getID();
		assertNotEquals("JAVother", sID4);
		assertNotEquals(sID3, sID4);
		assertEquals(sID4, new String(Files.readAllBytes(external.toPath())));
	}
}

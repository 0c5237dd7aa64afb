/*
 * Checks a first launch with storage access missing. The launcher must ask first. After OK is
 * tapped and the permission granted, it must show the home grid with the course catalog, write the
 * catalog XML and javelin.id into home, and show the app title.
 */
package com.fennotia.academy147pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

public class StartupTest extends AppTestBase
{
	@Test
	public void launcherAsksForStorageThenShowsHomeGridWithInitialCatalog()
	{
		ShadowApplication shadowApp = shadowOf(app);
		// Denied, so the launcher has to show its own request dialog.
		shadowApp.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class, launch).setup().get();

		AlertDialog ask = latestAlert();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The system prompt is replaced by granting in the shadow and calling
		// onRequestPermissionsResult by hand with code 123.
		activity.onRequestPermissionsResult(123, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		idle();

		assertTrue(gridNames(activity).contains("Academy 147 Courses"));
		// Both files must exist in the home folder once access is granted.
		assertTrue(new File(home, "Academy 147 Courses.xml").exists());
		assertTrue(new File(home, "javelin.id").exists());
		assertEquals("Academy 147", ((TextView)activity.findViewById(R.id.tx_title)).getText().toString());
	}
}

/*
 * Starts the app's launcher activity in Robolectric and reports what appears. main() runs this
 * class's one test through JUnitCore, prints any failure traces and exits with 0 or 1. The test
 * points external storage at target/start-storage and resolves the launcher from the package's
 * launch intent. If a storage dialog shows, it taps OK, grants the permission and delivers the
 * result. Then it prints the title and each grid label, and draws the window into
 * target/start-screen.png.
 */
package com.fennotia.academy147pro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the manifest's launcher activity inside Robolectric as Android would, taps Allow
 * on the storage request, prints what the screen shows and writes target/start-screen.png.
 * Documents are kept in target/start-storage. Not a test: surefire does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp
{
	public static void main(String[] args)
	{
		Result result = new JUnitCore().run(StartApp.class);
		for (Failure f : result.getFailures())
			System.err.println(f.getTrace());
		// The exit code lets a script tell a failed start from a good one.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception
	{
		File storage = new File("target/start-storage").getAbsoluteFile();
		storage.mkdirs();
		// Kept under target/, so documents written here remain there after the run ends.
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());

		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the launch intent, so this follows whatever activity the manifest
		// marks as launcher.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		ShadowLooper.idleMainLooper();

		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog is handled only when one is showing; otherwise the screen is reported as it
		// stands.
		if (dialog instanceof AlertDialog && dialog.isShowing())
		{
			System.out.println("Asked: storage access. Tapping OK, then Allow.");
			((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			// The grant comes first, so permission checks made while handling the result see it as
			// allowed.
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// Uses the same request code, 123, as StartupTest.
			activity.onRequestPermissionsResult(123, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
			ShadowLooper.idleMainLooper();
		}

		System.out.println("Title: " + ((TextView)activity.findViewById(R.id.tx_title)).getText());
		GridView grid = activity.findViewById(R.id.gridView1);
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
		{
			View v = grid.getAdapter().getView(i, null, grid);
			// The second child of each grid cell holds its label.
			System.out.println("  [" + ((TextView)((ViewGroup)v).getChildAt(1)).getText() + "]");
		}

		View root = activity.getWindow().getDecorView();
		// The size comes from the laid-out decor view, which the w411dp-h731dp qualifier sets.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start-screen.png");
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/start-screen.png");
	}
}

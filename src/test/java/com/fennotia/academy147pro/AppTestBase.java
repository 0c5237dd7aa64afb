/*
 * Base class for the Robolectric tests. Before each test it empties target/test-storage, points
 * the shadow external storage there, registers the app with JavelinGlobal, grants the write
 * permission and closes Bookmarks, so no test sees files or an open bookmark store from an earlier
 * one. The helpers start FileBrowserActivity and drain the main looper, read and click grid cells
 * by the name they show, and return the most recent AlertDialog.
 */
package com.fennotia.academy147pro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs each test on a fresh, empty external storage with the storage permission granted, and
 * gives the browser and dialog helpers the tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	protected static final File STORAGE = new File("target/test-storage").getAbsoluteFile();

	protected JavelinApp app;
	protected File home;

	@Before
	public void setUpStorage()
	{
		JavelinFiles.deleteDirectory(STORAGE);
		STORAGE.mkdirs();
		// This must come before home is resolved, so the document home lies inside STORAGE.
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		app = (JavelinApp)RuntimeEnvironment.getApplication();
		JavelinGlobal.setApp(app);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Bookmarks.close();
		home = JavelinFiles.getDocumentHomeDirectory();
	}

	protected FileBrowserActivity startBrowser()
	{
		return startBrowser(new Intent(Intent.ACTION_MAIN));
	}

	protected FileBrowserActivity startBrowser(Intent intent)
	{
		intent.setClass(app, FileBrowserActivity.class);
		FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
		// Runs the work the browser posted during setup, such as loading the grid, before the test
		// looks at it.
		idle();
		return activity;
	}

	protected static void idle()
	{
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The names the browser's grid shows, in order.
	 */
	protected static List<String> gridNames(Activity activity)
	{
		GridView grid = activity.findViewById(R.id.gridView1);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
		{
			View v = grid.getAdapter().getView(i, null, grid);
			// Child 1 of a cell is the label; child 0 is the icon.
			names.add(((TextView)((ViewGroup)v).getChildAt(1)).getText().toString());
		}
		return names;
	}

	protected static void clickGrid(Activity activity, String sName)
	{
		GridView grid = activity.findViewById(R.id.gridView1);
		// A name not shown gives index -1, which is clicked as it is.
		int n = gridNames(activity).indexOf(sName);
		grid.performItemClick(null, n, n);
		idle();
	}

	protected static AlertDialog latestAlert()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null when there is no dialog or the latest one is not an AlertDialog.
		return d instanceof AlertDialog ? (AlertDialog)d : null;
	}
}

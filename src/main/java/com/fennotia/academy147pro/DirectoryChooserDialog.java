/*
 * Each chooseDirectory call records its folder in m_sDir and shows a new list dialog for it; the
 * list, OK and new-folder handlers all read m_sDir. Picking an entry dismisses the dialog and
 * calls chooseDirectory again for the child, or for the parent on "..", so browsing is a chain of
 * dialogs rather than one that updates in place. Both buttons of the new-folder prompt reopen the
 * chooser on the same folder. The flags set by setNewFolderEnabled and setExcludeCatalogs take
 * effect on the next chooseDirectory call.
 */
package com.fennotia.academy147pro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user pick a folder below the home folder: sub-folders to go down, ".." to go up, a new
 * folder, and OK for the folder shown.
 */
public class DirectoryChooserDialog
{
	private final Context m_context;
	private final String m_sHomeDir;
	private final ChosenDirectoryListener m_listener;
	private boolean m_bNewFolderEnabled = false;
	private boolean m_bExcludeCatalogs = false;
	private String m_sDir = "";

	public DirectoryChooserDialog(Context context, String sHomeDir, ChosenDirectoryListener listener)
	{
		m_context = context;
		m_sHomeDir = sHomeDir;
		m_listener = listener;
	}

	public void setNewFolderEnabled(boolean bEnabled)
	{
		m_bNewFolderEnabled = bEnabled;
	}

	public void setExcludeCatalogs()
	{
		m_bExcludeCatalogs = true;
	}

	public void chooseDirectory(String sDir)
	{
		m_sDir = sDir;

		final List<String> items = new ArrayList<String>();
		// No ".." entry is offered at the home folder, so the list cannot climb above it.
		if (!new File(sDir).equals(new File(m_sHomeDir)))
			items.add("..");
		items.addAll(getDirectories(sDir));

		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setTitle(sDir);
		builder.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				String sItem = items.get(which);
				dialog.dismiss();
				// The parent is m_sDir cut at its last '/': for example, "/sdcard/Books/Maths"
				// gives "/sdcard/Books".
				chooseDirectory(sItem.equals("..") ? JavelinFiles.getFilePath(m_sDir) : m_sDir + "/" + sItem);
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (m_listener != null)
					m_listener.onChosenDir(m_sDir);
			}
		});
		if (m_bNewFolderEnabled)
		{
			builder.setNeutralButton(R.string.new_folder, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					askNewFolder();
				}
			});
		}
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private List<String> getDirectories(String sDir)
	{
		List<String> dirs = new ArrayList<String>();
		File[] files = new File(sDir).listFiles();
		if (files != null)
			for (File f : files)
			{
				// Plain files and names starting with '.' are left out.
				if (!f.isDirectory() || JavelinFiles.is_sys_path(f.getName()))
					continue;
				if (m_bExcludeCatalogs && JavelinFiles.isDirectoryACatalog(f.getAbsolutePath()))
					continue;
				dirs.add(f.getName());
			}
		// Sorted in String order, so upper-case names come before lower-case ones.
		Collections.sort(dirs);
		return dirs;
	}

	private void askNewFolder()
	{
		final EditText input = new EditText(m_context);
		new AlertDialog.Builder(m_context)
			.setTitle(R.string.new_folder)
			.setView(input)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// getFileName keeps only the text after the last '/', so "a/b" creates "b". A
					// blank entry creates nothing, but the chooser still reopens.
					String sName = JavelinFiles.getFileName(input.getText().toString().trim());
					if (sName.length() > 0)
						new File(m_sDir, sName).mkdir();
					chooseDirectory(m_sDir);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					chooseDirectory(m_sDir);
				}
			})
			.show();
	}
}

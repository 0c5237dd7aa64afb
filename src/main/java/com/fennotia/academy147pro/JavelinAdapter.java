/*
 * Supplies list rows for a caller-owned ArrayList of File objects, inflating javelin_item views or
 * reusing recycled ones. Row 0 is always shown as the ".." up-directory entry, whatever File sits
 * there. Every other row shows the file's absolute path and an icon chosen from its directory
 * status and file extension.
 */
package com.fennotia.academy147pro;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class JavelinAdapter extends BaseAdapter
{
	/**
	 * Kept as given, not copied, so getCount and getView read the owner's current contents.
	 */
	private final ArrayList<File> m_Files;
	private final Context m_Context;

	public JavelinAdapter(Context cx, ArrayList<File> files)
	{
		m_Context = cx;
		m_Files = files;
	}

	public int getCount()
	{
		return m_Files.size();
	}

	public Object getItem(int position)
	{
		return m_Files.get(position);
	}

	public long getItemId(int position)
	{
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		File file = m_Files.get(position);
		
		int iconResId = 0;
		String name = "";

		// A recycled view is reused unchanged; both branches below set its image and its text, so
		// no old content remains.
		if(convertView == null)
			convertView = LayoutInflater.from(m_Context).inflate(R.layout.javelin_item, null);

		ImageView coverView = (ImageView) convertView.findViewById(R.id.imageview_cover_art);
		TextView nameView = (TextView) convertView.findViewById(R.id.textview_item_name);

		// Position 0 is reserved for the parent-directory entry, so the list needs a placeholder
		// there.
		if(position == 0)
		{
			iconResId = R.drawable.updir;
			name = new String("..");
		}
		else
		{
			iconResId = getIconId(position);
			name = file.getName();
			name = file.getAbsolutePath();
			
			Log.d("ccc","Pos: " + position + " name: " + name);
		}

		coverView.setImageResource(iconResId);
		nameView.setText(name);

		return convertView;
	}
	
	/**
	 * Checks run in order: directory, ".pdf", ".drmx", then "." plus JavelinFiles.drmz(). Matching
	 * is case-insensitive, so "BOOK.PDF" gets the book icon; anything else keeps the unknown icon.
	 */
	private int getIconId(int position)
	{
		int result = R.drawable.unknown;

		File file = m_Files.get(position);
		
		if(file.isDirectory())
		{
			result = R.drawable.folder;

			if(position != 0)
			{
				if(JavelinFiles.getSpecialFolder(false) != null)
				{
					// File.compareTo compares abstract path names, so the sdcard icon needs the
					// same path, not merely the same folder.
					if(file.compareTo(JavelinFiles.getSpecialFolder(false)) == 0)
						result = R.drawable.sdcard;
				}
			}			
		}
		else if(file.getName().toLowerCase().endsWith(".pdf"))
			result = R.drawable.book;
		else if(file.getName().toLowerCase().endsWith(".drmx"))
			result = R.drawable.book_protected;
		else
		{
			String sDRMZ = "." + JavelinFiles.drmz();
			if(file.getName().toLowerCase().endsWith(sDRMZ))
				result = R.drawable.book_protected;
		}
			
		return(result);
	}
}

/*
 * Turns an array of Bookmark objects into list rows, each with a bookmark text view and a
 * next-level image button. getView inflates a fresh row on every call instead of reusing
 * convertView and shows the bookmark's name. It attaches the bookmark to both widgets and gives
 * both the same click listener from setBookmarkClickListener, so that listener has to be set
 * before rows are built.
 */
package com.fennotia.academy147pro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * Adaptor for the ArrayList of Bookmark objects
 * @category Presentation
 *
 */
public class BookmarkAdaptor extends ArrayAdapter<Bookmark>
{
	private final Context m_context;
	private final Bookmark[] m_values;
	private boolean m_bClickedOnImage = false;
	private View.OnClickListener m_listener = null;


	public BookmarkAdaptor(Context context, int textViewResourceId,Bookmark[] values) 
	{
		super(context, textViewResourceId, values);
		this.m_context = context;
		this.m_values = values;
	}
	
	public void setBookmarkClickListener(View.OnClickListener listen)
	{
		m_listener = listen; 
	}
	
	public boolean getNextLevel()
	{
		return m_bClickedOnImage; 
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {


		LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.bookmark_item, parent, false);
		BookmarkTextView textView = (BookmarkTextView) rowView.findViewById(R.id.textView_bookmark);
		BookmarkImageButton imageView = (BookmarkImageButton) rowView.findViewById(R.id.imageButton_next);
		
		 if (null != m_values)
		 {
			 if (position < m_values.length)
			 {
				 textView.setText(m_values[position].getName());
			 } 
		 }

		 // Reset on every row bind, so getNextLevel reads false after any getView call.
		 m_bClickedOnImage = false;
		   
 //produces bookmark image click
		 imageView.setOnClickListener(m_listener);
		 if (null != m_values)
		 {
			 if (position < m_values.length)
			 {
				 imageView.setBookmark(m_values[position]);
			 } 
		 }
		 
 //produces bookmark text click
		 textView.setOnClickListener(m_listener);
		 if (null != m_values)
		 {
			 if (position < m_values.length)
			 {
				 textView.setBookmark(m_values[position]);
			 } 
		 }
		 
		 
		return rowView;
	}

}

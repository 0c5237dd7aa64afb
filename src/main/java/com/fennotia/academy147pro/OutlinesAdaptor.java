/*
 * Renders JavelinOutline entries as rows from R.layout.outline_item, each with a title text view
 * and an arrow button. Both views carry their outline and share the listener set by
 * setOutlineClickListener, which OutlinesActivity uses to jump to a destination or to descend into
 * children.
 */
package com.fennotia.academy147pro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class OutlinesAdaptor extends ArrayAdapter<JavelinOutline>
{
	private final Context m_context;
	private boolean m_bClickedOnImage           = false;
	private View.OnClickListener m_listener     = null;
	
	public OutlinesAdaptor(Context context, int textViewResourceId) 
	{
		super(context, textViewResourceId);

		m_context = context;
	}

	public void setOutlineClickListener(View.OnClickListener listener)
	{
	    m_listener = listener;
	}
	
	public boolean getNextLevel()
	{
	    return m_bClickedOnImage;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
	    LayoutInflater inflater = (LayoutInflater) m_context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    // A fresh row is inflated on every call; convertView is not reused.
	    View rowView = inflater.inflate(R.layout.outline_item, parent, false);
	    
	    OutlineTextView    textView   = (OutlineTextView)    rowView.findViewById(R.id.textView_outline);
	    OutlineImageButton imageView  = (OutlineImageButton) rowView.findViewById(R.id.imageButton_next);

	    m_bClickedOnImage = false;
	    
        JavelinOutline outline = this.getItem(position);
        
        textView.setText(outline.getTitle());
        
        // Leaves get no usable arrow: it is hidden and disabled and never receives the outline or
        // the listener, so only entries with children can be opened from the button.
        if (outline.getChildrenCount() == 0)
        {
            imageView.setVisibility(View.INVISIBLE);
            imageView.setEnabled(false);
        }
        else
        {
            imageView.setOnClickListener(m_listener);
            imageView.setOutline(outline);
        }

        // The title is always clickable; the listener decides from the outline's destination
        // whether to jump or to descend.
        textView.setOnClickListener(m_listener);
        textView.setOutline(outline);
	    
	    return rowView;
	}
}

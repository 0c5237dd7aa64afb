/*
 * Feeds an array of Note objects to a list and builds one row per note from R.layout.note_item,
 * made of a text view and an image button. Both views in a row carry the Note they show and share
 * the single listener set through setNoteClickListener. The listener therefore tells notes apart
 * by reading the note back from whichever view was clicked.
 */
package com.fennotia.academy147pro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class NoteAdaptor extends ArrayAdapter<Note>
{
	private final Context m_context;
	private final Note[]  m_values;

	private boolean m_bClickedOnImage           = false;
	private View.OnClickListener m_listener     = null;
	
	public NoteAdaptor(Context context, int textViewResourceId, Note[] values) 
	{
		super(context, textViewResourceId, values);
		
		m_context = context;
		m_values  = values;
	}

	public void setNoteClickListener(View.OnClickListener listener)
	{
	    m_listener = listener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
	    LayoutInflater inflater = (LayoutInflater) m_context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    // A new row is inflated on every call; convertView is not reused.
	    View rowView = inflater.inflate(R.layout.note_item, parent, false);
	    
	    NoteTextView     textView   = (NoteTextView)     rowView.findViewById(R.id.textView_note);
	    NoteImageButton  imageView  = (NoteImageButton)  rowView.findViewById(R.id.imageButton_note);

	    // Guards against a position past the array; without a match the row keeps its layout text
	    // and its views get no note.
	    if ( (m_values != null) && (position < m_values.length) )
	    {
	        String sTitle    = m_values[position].getName();    
	        String sDescription = m_values[position].getDescription();
	        // One is added to the stored page, so a note on page 0 is labelled as page 1.
	        String sPage    = " [" + m_context.getResources().getString(R.string.page) + ": " + (m_values[position].getPage() + 1) + "]";
	        
	        String sDisplay = "";

	        // Joins the parts as "title / description" when both exist, or uses whichever one is
	        // non-empty.
	        if (sTitle.length() > 0)
	        {
	            if (sDescription.length() > 0)
	            {
	                sTitle += " / ";
	                sTitle += sDescription;
	            }
	        }
	        else
	        {
	            if (sDescription.length() > 0)
	            {
	                sTitle = sDescription;
	            }
	        }
	        
	        sDisplay = sTitle;
	        
	        // A result of three characters or fewer, such as an empty title and description, is
	        // replaced by the R.string.note text.
	        if (sDisplay.length() <= 3)
	        {
	            sDisplay = m_context.getResources().getString(R.string.note);
	        }
	        
	        textView.setText(sPage + " " + sDisplay);
	    }
	    
	    m_bClickedOnImage = false;
	    
		imageView.setOnClickListener(m_listener);

		if ( (m_values != null) && (position < m_values.length) )
        {
            imageView.setNote(m_values[position]);
        }

		textView.setOnClickListener(m_listener);
		
        if ( (m_values != null) && (position < m_values.length) )
        {
            textView.setNote(m_values[position]);
        }
		
	    return rowView;
	}
}

/*
 * A text view that carries the Note it displays, so a click handler can tell which note was
 * tapped; NoteAdaptor sets it and OutlinesActivity reads its page.
 */
package com.fennotia.academy147pro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class NoteTextView extends TextView
{
    private Note m_note = null;

    public NoteTextView(Context context) 
    {
        super(context);
    }

    public NoteTextView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    public NoteTextView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }
  
    public Note getNote()
    {
        return m_note;
    }
    
    public void setNote(Note note)
    {
        m_note = note;
    }    
}

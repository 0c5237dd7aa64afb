/*
 * An image button that also carries the Note of its list row: NoteAdaptor sets it, and
 * OutlinesActivity reads it back on a click to return that note's page and name.
 */
package com.fennotia.academy147pro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class NoteImageButton extends ImageButton
{
    private Note m_note = null;

    public NoteImageButton(Context context) 
    {
        super(context);
    }

    public NoteImageButton(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    public NoteImageButton(Context context, AttributeSet attrs, int defStyle) 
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

/*
 * A text view that holds a Bookmark reference next to the standard Android constructors, so code
 * holding the view can get back its bookmark; the reference stays null until setBookmark is
 * called.
 */
package com.fennotia.academy147pro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class BookmarkTextView extends TextView
{
    private Bookmark m_bookmark = null;

    public BookmarkTextView(Context context) { super(context); }
    public BookmarkTextView(Context context, AttributeSet attrs) { super(context, attrs); }
    public BookmarkTextView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public Bookmark getBookmark() { return m_bookmark; }
    public void setBookmark(Bookmark bookmark) { this.m_bookmark = bookmark; }
}

/*
 * An image button that holds a Bookmark reference next to the standard Android constructors, so
 * code holding the view can get back the bookmark it was set up with; the reference stays null
 * until setBookmark is called.
 */
package com.fennotia.academy147pro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class BookmarkImageButton extends ImageButton
{
    private Bookmark m_bookmark = null;

    public BookmarkImageButton(Context context) { super(context); }
    public BookmarkImageButton(Context context, AttributeSet attrs) { super(context, attrs); }
    public BookmarkImageButton(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public Bookmark getBookmark() { return m_bookmark; }
    public void setBookmark(Bookmark bookmark) { this.m_bookmark = bookmark; }
}

/*
 * An AppCompat image button that holds the JavelinOutline of its row. OutlinesAdaptor sets it only
 * for entries that have children, and OutlinesActivity reads it on a click to list that entry's
 * children.
 */
package com.fennotia.academy147pro;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

public class OutlineImageButton extends AppCompatImageButton
{
    private JavelinOutline m_outline = null;

    public OutlineImageButton(Context context) 
    {
        super(context);
    }

    public OutlineImageButton(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    public OutlineImageButton(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }

    public JavelinOutline getOutline()
    {
        return m_outline;
    }
    
    public void setOutline(JavelinOutline outline)
    {
        m_outline = outline;
    }
}

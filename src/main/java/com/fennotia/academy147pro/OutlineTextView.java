/*
 * A text view that holds the JavelinOutline whose title it shows. On a click, OutlinesActivity
 * reads that outline's destination and either jumps to the page or, at -1, lists the outline's
 * children.
 */
package com.fennotia.academy147pro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class OutlineTextView extends TextView
{
    private JavelinOutline m_outline = null;

    public OutlineTextView(Context context) 
    {
        super(context);
    }

    public OutlineTextView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    public OutlineTextView(Context context, AttributeSet attrs, int defStyle) 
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

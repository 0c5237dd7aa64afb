/*
 * Tree node in which each node holds its own parent link and an ordered child list. The two links
 * are set separately, so building a tree needs addChild on the parent and setParent on the child.
 * Children are read back by index through getChildrenCount and getChild. The selected flag and the
 * destination are plain state that callers read and write.
 */
package com.fennotia.academy147pro;

import android.view.View;

import java.util.Vector;

/**
 * Tree node with a title, an ID and a destination. Children keep the order they were added in.
 */
public class JavelinOutline
{
    /**
     * Stays 0 until setDestination is called.
     */
    private int    m_nDestination       = 0;
    private int    m_nID                = 0;
    /**
     * Null for a root; only setParent changes it.
     */
    private JavelinOutline  m_parent           = null;
    private String m_sTitle             = "";
    /**
     * A Vector, whose methods are synchronized.
     */
    private Vector<JavelinOutline> m_children = new Vector<JavelinOutline>();
    private boolean m_bSelected         = false;
    
    public JavelinOutline(int nID)
    {
        m_nID = nID;
    }
    
    public boolean getSelected()
    {
        return m_bSelected;
    }
    
    public void setSelected(boolean bSelected)
    {
        m_bSelected = bSelected;
    }
    
    public int getID()
    {
        return m_nID;
    }
    
    public int getDestination()
    {
        return m_nDestination;
    }
    
    public void setDestination(int nDestination)
    {
        m_nDestination = nDestination;
    }
    
    public JavelinOutline getParent()
    {
        return m_parent;
    }
    
    public void setParent(JavelinOutline parent)
    {
        m_parent = parent;
    }
    
    public String getTitle()
    {
        return m_sTitle;
    }
    
    public void setTitle(String sTitle)
    {
        m_sTitle = sTitle;
    }
    
    /**
     * Does not set the child's parent, so call setParent on the child as well.
     */
    public void addChild(JavelinOutline child)
    {
        m_children.add(child);
    }
    
    /**
     * Returns null for an index outside 0..count-1 instead of throwing.
     */
    public JavelinOutline getChild(int nIndex)
    {
        JavelinOutline child = null;
        
        // With 3 children, index 2 gives the last child, while 3 or -1 give null.
        if ( (nIndex >= 0) && (nIndex < m_children.size()) )
        {
            child = m_children.elementAt(nIndex);
        }
        
        return child;
    }
    
    public int getChildrenCount()
    {
        return m_children.size();
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        // Title followed by the ID in brackets, for example "Chapter 1 [7]".
        sb.append(m_sTitle);
        sb.append(" [");
        sb.append(m_nID);
        sb.append("]");
        
        return sb.toString();
    }

    View.OnClickListener listenerNextLevel = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
        }
    };
    
    View.OnClickListener listenerItem = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
        }
    };
}

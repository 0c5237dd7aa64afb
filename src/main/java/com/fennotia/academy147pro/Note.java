/*
 * Extends Bookmark, which supplies the title and page, with a free-text description and an integer
 * type, and is Serializable so that Notes can write whole tables of notes and read them back.
 */
package com.fennotia.academy147pro;

import java.io.Serializable;

public class Note extends Bookmark implements Serializable
{
	/**
	 * Fixed so that stored note tables can still be deserialized as long as the class stays
	 * compatible.
	 */
	private static final long serialVersionUID = -3602525201009985569L;

	private String m_sDescription = "";
	private int    m_nType        = 0;

	public Note(String sTitle, String sDescription, int nPage, int nType)
	{
		super(sTitle, nPage);
		
		setDescription(sDescription);
		setType(nType);
	}
	
	public String getDescription()
	{
		return m_sDescription;
	}
	
	public void setDescription(String sDescription)
	{
		m_sDescription = sDescription;
	}
	
	public int getType()
	{
		return m_nType;
	}
	
	public void setType(int nType)
	{
		m_nType = nType;
	}
	
	@Override
	public String toString()
	{
		return String.format("[%d] T:%d %s -> %s", getPage(), getType(), getName(), getDescription());
	}
}

/*
 * Holds a bookmark's display name and page number as a serializable pair, so a bookmark can be put
 * into an intent or bundle; the constructor goes through the setters.
 */
package com.fennotia.academy147pro;

import java.io.Serializable;

/**
 * Bookmark representation.
 * 
 * @category Presentation
 *
 */
public class Bookmark implements Serializable
{
	private static final long serialVersionUID = 4755374270867723775L;
	private String m_sName = "";
	private int m_nPage = 0;
	
	public Bookmark(String sName,int nPage)
	{
		setName(sName);
		setPage(nPage);
	}

	public String getName() 
	{
		return m_sName;
	}

	public void setName(String sName) 
	{
		this.m_sName = sName;
	}

	public int getPage() 
	{
		return m_nPage;
	}

	public void setPage(int nPage) 
	{
		this.m_nPage = nPage;
	}
	

}

/*
 * Serializable holder of one document's code and its open, page and print counters, together with
 * a date. The date is set when the object is constructed and has no setter, so it keeps that
 * moment for the object's whole life.
 */
package com.fennotia.academy147pro;

import java.io.Serializable;
import java.util.Date;

/**
 * Counters of an authorised document, kept in DocumentDB_New. The date is the authorisation date,
 * which DocInfo.nExpiresAfter counts from.
 */
public class DocumentCounters implements Serializable
{
	/**
	 * Kept fixed so that objects written earlier can still be read back as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String m_sCode        = "";
	private int    m_nOpenCounter = 0;
	private int    m_nPageCounter = 0;
	private int    m_nPrintCounter = 0;
	private Date   m_date         = new Date();

	public String getCode()
	{
		return m_sCode;
	}

	public void setCode(String sCode)
	{
		m_sCode = sCode;
	}

	public int getOpenCounter()
	{
		return m_nOpenCounter;
	}

	public void setOpenCounter(int nCounter)
	{
		m_nOpenCounter = nCounter;
	}

	public int getPageCounter()
	{
		return m_nPageCounter;
	}

	public void setPageCounter(int nCounter)
	{
		m_nPageCounter = nCounter;
	}

	public int getPrintCounter()
	{
		return m_nPrintCounter;
	}

	public void setPrintCounter(int nCounter)
	{
		m_nPrintCounter = nCounter;
	}

	public Date getDate()
	{
		return m_date;
	}

	@Override
	public String toString()
	{
		return String.format("Code: %s Open: %d Pages: %d Print: %d Date: %s", m_sCode, m_nOpenCounter, m_nPageCounter, m_nPrintCounter, m_date);
	}
}

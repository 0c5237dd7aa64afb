/*
 * Holds a PDF's document information as public string fields, plus a file name, page count and
 * size. populate reads the eight metadata strings from a radaee Document through GetMeta, using
 * the standard PDF information dictionary keys defined as constants. It leaves m_sFilename,
 * m_nPages and m_nSize unchanged, so those keep their defaults unless the caller assigns them.
 */
package com.fennotia.academy147pro;

import com.radaee.pdf.Document;

public class PDFInfo
{
    static public final String AUTHOR                = "Author";
    static public final String TITLE                 = "Title";
    static public final String SUBJECT               = "Subject";
    static public final String CREATOR               = "Creator";
    static public final String PRODUCER              = "Producer";
    static public final String CREATION_DATE         = "CreationDate";
    static public final String MOD_DATE              = "ModDate";
    static public final String KEYWORDS              = "Keywords";
	
	public String m_sAuthor                          = "";
	public String m_sTitle                           = "";
	public String m_sSubject                         = "";
	public String m_sCreator                         = "";
	public String m_sProducer                        = "";
	public String m_sCreationDate                    = "";
	public String m_sModDate                         = "";
	public String m_sKeywords                        = "";
	public String m_sFilename                        = "";
	public int    m_nPages                           = 0;
	public long   m_nSize                            = 0;

	/**
	 * Each GetMeta result is stored as it comes back and replaces the empty-string default.
	 */
	public void populate(Document doc)
	{
	    m_sAuthor       = doc.GetMeta(AUTHOR);
	    m_sTitle        = doc.GetMeta(TITLE);
	    m_sSubject      = doc.GetMeta(SUBJECT);
	    m_sCreator      = doc.GetMeta(CREATOR);
	    m_sProducer     = doc.GetMeta(PRODUCER);
	    m_sCreationDate = doc.GetMeta(CREATION_DATE);
	    m_sModDate      = doc.GetMeta(MOD_DATE);
	    m_sKeywords     = doc.GetMeta(KEYWORDS);
	}
}

/*
 * Keeps one open PDF Document process-wide in static fields, with its name and any byte array it
 * was loaded from. close calls Document.Close only when no byte array was stored, then drops both
 * references and requests garbage collection.
 */
package com.fennotia.academy147pro;

import com.radaee.pdf.Document;

public class JavelinDocument
{
	private static Document m_doc = null;
	private static String m_sDocName = "";
	private static byte[] m_data = null;

	public static Document getDoc()
	{
		return(m_doc);
	}

	public static String getDocName()
	{
		return(m_sDocName);
	}

	public static void setDoc(Document doc, String sDocName, byte[] data)
	{
		m_doc = doc;
		m_sDocName = sDocName;
		m_data = data;
	}

	public static boolean CanSave()
	{
		if(m_doc == null)
			return false;

		return(m_doc.CanSave());
	}
	
	public static void close()
	{
		if(m_doc != null)
		{
			if(m_data == null)
				m_doc.Close();
			m_doc = null;
			m_data = null;
		}

		System.runFinalization();
		Runtime.getRuntime().gc();		
		System.gc();
	}
}

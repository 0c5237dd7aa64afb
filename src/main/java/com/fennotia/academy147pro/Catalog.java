/*
 * Loads a catalog XML file into a list of CatalogItem entries and a catalog URL, then marks each
 * entry with its local download state. load parses with SAX through CatalogParserHandler and
 * copies the parsed URL into this object. It then passes the items to setItems, which works out
 * each item's local path from m_sCatalogFile and checks the file system. setItems therefore needs
 * m_sCatalogFile to be set first, and only the file constructor sets it.
 */
package com.fennotia.academy147pro;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class Catalog
{
	private String m_sCatalogURL = "";
	private Vector<CatalogItem> m_items = new Vector<CatalogItem>();
	private String m_sCatalogFile = null;
	
	/**
	 * Construct an empty catalog
	 */
	public Catalog()
	{
	}

	/**
	 * Construct a catalog from a catalog document.
	 * @param sCatalogFileName Catalog file name
	 */
	public Catalog(String sCatalogFileName)
	{
		m_sCatalogFile = sCatalogFileName;
		this.load(sCatalogFileName);
	}
	

	/**
	 * Lists item names, each followed by a newline; returns an empty string when there are no
	 * items.
	 */
	public String getDebug()
	{
		String s = "";
		for (int idx = 0; idx < this.getItems().size(); idx++)
		{
			CatalogItem item = this.getItems().elementAt(idx);
			s += item.getName() + "\n";
		}
		
		return s;
	}
	
	
	public String getCatalogURL()
	{
		return m_sCatalogURL;
	}

	public void setCatalogURL(String catalogURL)
	{
		m_sCatalogURL = catalogURL;
	}

	public Vector<CatalogItem> getItems()
	{
		return m_items;
	}

	public void setItems(Vector<CatalogItem> items)
	{
		this.m_items = items;
		
		String sPath = JavelinFiles.getFullFileNameWithoutExtension(m_sCatalogFile);
		
		for (int index = 0; index < this.m_items.size(); index++)
		{
			CatalogItem item = this.m_items.elementAt(index);
			
			String sFileName = item.getFileName();
			// %20 sequences become spaces. For example, with sPath "/books/main", the file name
			// "My%20Book.pdf?v=2" ends up as "/books/main/My Book.pdf" once the query is cut
			// below.
			if (sFileName.contains("%20"))
			{
				sFileName = sFileName.replace("%20", " "); 
			}
			
			String sFullFileName = sPath + "/" + sFileName;
			
			int idx = sFullFileName.indexOf('?');
			if (idx > 0)
			{
				sFullFileName = sFullFileName.substring(0, idx);
			}
			item.setFullFileName(sFullFileName);
			 
			String sExt = JavelinFiles.getFileExtension(sFullFileName).toLowerCase();
			boolean bIsZip = (sExt.compareTo("zip") == 0);

			if (bIsZip)
			{
				// If we have an XML file for this ZIP then this item has been downloaded
				String sXMLfileName = JavelinFiles.getFullFileNameWithoutExtension(sFullFileName) + ".xml"; 
				if (JavelinFiles.fileExists(sXMLfileName))
				{
					// The flags are OR'd together, so the default TYPE_CATALOG_ITEM (1) becomes 3.
					item.setType(item.getType() | CatalogItem.TYPE_EXISTS);
				}
			}
			else
			{
				// Item has been downloaded?
				if (JavelinFiles.fileExists(sFullFileName))
				{
					// Item is authorised if it's *NOT* DRMZ or this application is authorised for the publication
					if ((item.isDRMZ() && JavelinGlobal.isAuthorised(sFullFileName)) || !item.isDRMZ())
					{
						// Replaces every flag with TYPE_AUTHORISED (4) instead of adding to them.
						item.setType(CatalogItem.TYPE_AUTHORISED);
					}
					else
					{
						// File exists and application is *NOT* licensed
						item.setType(item.getType() | CatalogItem.TYPE_EXISTS);
					}
				}
			}
		}
	}

	/**
	 * Returns an empty string on success, or text starting with "ERROR: "; any parse or I/O
	 * exception is caught here.
	 */
	private String load(String file)
	{
		String sError = "";
        try
        {
         	SAXParserFactory spf = SAXParserFactory.newInstance();
         	try
         	{
         		// Turning off external entities stops the parser from pulling in content that the
         		// XML refers to outside the file.
         		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
         		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         	}
         	catch (Exception e)
         	{
         		// Parser does not support these features
         	}
         	SAXParser sp = spf.newSAXParser();
         	
         	InputStream is = openXmlFile(file);
         	if (is == null)
         	{
         		return "ERROR: Unable to open catalog file";
         	}

         	CatalogParserHandler xmlHandler = new CatalogParserHandler();
         	try
         	{
         		sp.parse(is, xmlHandler);
         	}
         	finally
         	{
         		// Closed in finally, so a parse failure does not leave the file open.
         		is.close();
         	}
         	        
         	Catalog cat = (xmlHandler).getCatalog();
         	this.setCatalogURL(cat.getCatalogURL());
         	// setItems runs after parsing to compute full file names and download flags, which the
         	// parser's own catalog does not have.
         	this.setItems(cat.getItems());		
		}
        catch(Exception e)
        {
        	sError = "ERROR: " + e.getLocalizedMessage();
        }
        return sError;
	}
	
	
	 protected InputStream openXmlFile(final String sFileName)
	 {
		 try
		 {
			 return new FileInputStream(sFileName);
		 }
		 catch (Exception e)
		 {
		 }
		 // load treats null as a catalog that cannot be opened.
		 return null;
	 }

}

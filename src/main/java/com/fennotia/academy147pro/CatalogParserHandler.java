/*
 * A SAX handler that builds a Catalog from the parsed XML. Each Document element starts a new
 * CatalogItem, which is added to the catalog when the element closes. The text of a top-level
 * CatalogURL element becomes the catalog URL. Field elements such as Name or Price are matched by
 * the most recently opened element name, and their collected text goes to the matching setter on
 * the current item.
 */
package com.fennotia.academy147pro;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CatalogParserHandler extends DefaultHandler
{
		private String m_sCurrentElement = "";
		
		private Catalog m_catalog = new Catalog();
		private CatalogItem m_item = null;
		private boolean m_inDoc = false;
		private boolean m_inCatURL = false;
		private String m_sValue = "";
		
		public CatalogParserHandler()
		{	
		}
		  
		public Catalog getCatalog()
		{
			return m_catalog;
		}

		 @Override
		 public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException 
		 {
			 m_sCurrentElement = qName;
			 // Text is collected per element, so any text a parent has before a child opens is
			 // discarded.
			 m_sValue = "";
			 
			 // While inside a Document or CatalogURL, a nested Document or CatalogURL tag does not
			 // start a new one.
			 if (!m_inDoc && !m_inCatURL)
			 {
				 if (qName.equals("Document"))
				 {
					 m_inDoc = true;
					 m_item = new CatalogItem();
				 }
				 else if (qName.equals("CatalogURL"))
				 {
					 m_inCatURL = true;
				 }
			 }	 
		 }

		 @Override
		 public void endElement(String uri, String localName, String qName) throws SAXException 
		 {
			 if (m_inDoc && qName.equals("Document"))
			 {
				 m_inDoc = false;
				 m_catalog.getItems().add(m_item);
				 m_item = null;
			 }
			 else if (m_inCatURL && qName.equals("CatalogURL"))
			 {
				 m_inCatURL = false;
				 m_catalog.setCatalogURL(m_sValue);
			 }
			 else if (m_sCurrentElement.equals("Name"))
			 {
				 m_item.setName(m_sValue);
			 }
			 else if (m_sCurrentElement.equals("URL"))
			 {
				 // setURL also works out the item's file name and DRMZ flag from the URL.
				 m_item.setURL(m_sValue);
			 }
			 else if (m_sCurrentElement.equals("ThumbURL"))
			 {
				 m_item.setThumbURL(m_sValue);
			 }
			 else if (m_sCurrentElement.equals("Subtitle"))
			 {
				 m_item.setSubtitle(m_sValue);
			 }
			 else if (m_sCurrentElement.equals("ISBN"))
			 {
				 m_item.setISBN(m_sValue);
			 }
			 else if (m_sCurrentElement.equals("PublisherName"))
			 {
				 m_item.setPublisherName(m_sValue);
			 }
			 else if (m_sCurrentElement.equals("PublisherURL"))
			 {
				 m_item.setPublisherURL(m_sValue);
			 }
			 else if (m_sCurrentElement.equals("Authors"))
			 {
				 m_item.setAuthors(m_sValue);
			 }
			 else if (m_sCurrentElement.equals("AuthorURL"))
			 {
				 m_item.setAuthorURL(m_sValue);
			 }
			 else if (m_sCurrentElement.equals("Language"))
			 {
				 m_item.setLanguage(m_sValue);
			 }
			 else if (m_sCurrentElement.equals("Edition"))
			 {
				 m_item.setEdition(m_sValue);
			 }
			 else if (m_sCurrentElement.equals("Description"))
			 {
				 m_item.setDescription(m_sValue);
			 }
			 else if (m_sCurrentElement.equals("Review"))
			 {
				 m_item.setReview(m_sValue);
			 }
			 else if (m_sCurrentElement.equals("PrintLength"))
			 {
				 m_item.setPrintLength(m_sValue);
			 }
			 else if (m_sCurrentElement.equals("PublicationDate"))
			 {
				 m_item.setPublicationDate(m_sValue);
			 }
			 else if (m_sCurrentElement.equals("Price"))
			 {
				 m_item.setPrice(m_sValue);
			 }
			 else if (m_sCurrentElement.equals("CurrencyCode"))
			 {
				 m_item.setCurrencyCode(m_sValue);
			 }
			 m_sValue = "";
			 m_sCurrentElement = "";
		 }

		 @Override
		 public void characters(char ch[], int start, int length) throws SAXException
		 {
			 // SAX may deliver one element's text in several chunks, so the chunks are appended.
			 m_sValue = m_sValue + new String(ch, start, length);
		 }
		 
	}

/*
 * Application subclass that loads the native "javelin" library at startup and holds process-wide
 * reader state: current directory and catalog flag, document metadata, outline trees, bookmarks,
 * notes, document info, catalog items, a memory stream and a group of public extras. Components
 * call its setters, then read the values back through getters. Nothing here persists the state,
 * and getAppContext returns null until onCreate has run.
 */
package com.fennotia.academy147pro;

import android.app.Application;
import android.content.Context;

import com.radaee.pdf.Document;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;

public class JavelinApp extends Application
{
	public final int VIEWER_VERTICAL	= 0;
	public final int VIEWER_HORIZONTAL	= 1;
	public final int VIEWER_SCROLLING	= 2;
	public final int VIEWER_SINGLE		= 3;
	public final int VIEWER_SINGLE_EX	= 4;
	public final int VIEWER_REFLOW		= 5;
	
	private static Context m_context;
	private boolean m_bInitialised = false;
	private boolean m_bViewUsed = false;
	private int m_nViewType = -1;	
	private String m_sCurrentDocMeta = "";
	private String m_sCurrentDocumentName = "";
	private String m_sCurrentDirectory = "";
	private CatalogItem m_currentCatalogItem = null;
	private boolean m_inCatalog = false;

	private JavelinOutline m_currentOutline = null;
	private JavelinOutline m_subOutline = null;
	private byte[] m_dec = null;
	private DocInfo m_di = null;
	private Bookmark[] m_bookmarks = null;
	private Note[] m_notes = null;

	public void setInitialised(boolean bFlag){m_bInitialised = bFlag;}
	public boolean isInitialised(){return(m_bInitialised);}

	public static Context getAppContext()
	{
		return(m_context);
	}

	public void onCreate()
	{
		super.onCreate();
		// Application.onCreate runs before any activity is created, so the library is loaded
		// before screens start.
		System.loadLibrary("javelin");
		m_context = getApplicationContext();
	}

	public String getCurrentDirectory()
	{
		// Falls back lazily to the document home directory when the field is null or empty, and
		// stores that value.
		if(m_sCurrentDirectory == null || m_sCurrentDirectory.length() == 0)
			m_sCurrentDirectory = JavelinFiles.getDocumentHomeDirectoryName();

		return(m_sCurrentDirectory);
	}

	public void setCurrentDirectory(String dir)
	{
		m_sCurrentDirectory = dir;
		// The catalog flag is recomputed on each change, so isCatalog always matches the directory
		// set last.
		m_inCatalog = JavelinFiles.isDirectoryACatalog(dir);
	}

	public boolean isCatalog()
	{
		return(m_inCatalog);
	}

	public int getViewType()
	{
		return(m_nViewType);
	}

	public String getDocMeta(Document doc)
	{
		String sDocMeta = "";

		if(doc != null)
		{
			// Joins five fields with "//": title, page count, author, producer, creator, e.g.
			// "T//12//A//P//C"; a null doc gives "".
			sDocMeta = doc.GetMeta("Title") + "//" +
			String.format("%d", doc.GetPageCount()) + "//" +
			doc.GetMeta("Author") + "//" +
			doc.GetMeta("Producer") + "//" +
			doc.GetMeta("Creator");
		}
		
		return(sDocMeta);
	}

	public String getCurrentDocMeta()
	{
		return(m_sCurrentDocMeta);
	}

	public void setCurrentDocMeta(Document doc)
	{
		m_sCurrentDocMeta = getDocMeta(doc);
	}

	public JavelinOutline getCurrentOutlines()
	{
		return(m_currentOutline);
	}

	public void setCurrentOutlines(String sDocName, JavelinOutline outline)
	{
		// Same name with a null outline changes nothing, so a null cannot erase the open
		// document's outline. Same name with an outline replaces the outline. A new name replaces
		// both name and outline, even with null. Objects.equals treats two null names as equal.
		if(Objects.equals(m_sCurrentDocumentName, sDocName) && outline==null)
		{
		}
		else if(Objects.equals(m_sCurrentDocumentName, sDocName)) 
		{
			m_currentOutline = outline;
			m_sCurrentDocumentName = sDocName;		
		}
		else if(!Objects.equals(m_sCurrentDocumentName, sDocName))
		{
			m_currentOutline = outline;
			m_sCurrentDocumentName = sDocName;
		}
	}

	public void deleteOutlines()
	{
		m_sCurrentDocumentName = "";
		m_currentOutline = null;

		// Requests finalization and collection after the outline reference is dropped; these are
		// only requests to the runtime.
		System.runFinalization();
		Runtime.getRuntime().gc();		
		System.gc();
	}

	public void setSubOutline(JavelinOutline outline)
	{
		m_subOutline = outline;
	}

	public JavelinOutline getSubOutline()
	{
		return m_subOutline;
	}

	public JavelinOutline[] getChildren(int nLevel)
	{
		if(m_currentOutline == null)
			return null;

		JavelinOutline[] ol = null;

		// Only level 0 is handled, returning the outline's direct children. No outline, no
		// children or any other level gives null.
		if(nLevel == 0)
		{
			int nChildCount = m_currentOutline.getChildrenCount();
			if(nChildCount != 0)
			{
				ol = new JavelinOutline[nChildCount];
				for(int i = 0; i < nChildCount; i++)
					ol[i] = m_currentOutline.getChild(i);
			}			
		}
		else
		{
			// nLevel not zero
		}

		return ol;
	}

	public void setDec(byte[] dec)
	{
	}

	public byte[] getDec()
	{
		return m_dec;
	}

	// DocInfo...													
	public DocInfo getDocInfo()
	{
		return m_di;
	}

	public void setDocInfo(DocInfo di)
	{
		m_di = di;
	}

	// The current catalog item...
	public CatalogItem getCurrentCatalogItem()
	{
		return m_currentCatalogItem;
	}

	public void setCurrentCatalogItem(CatalogItem ci)
	{
		m_currentCatalogItem = ci;
	}

	public void setBookmarks(Hashtable<Integer, String> table)
	{
		if(table == null)
		{
			m_bookmarks = null;
		}
		else
		{
			// Each entry becomes new Bookmark(value, key), e.g. {5: "Intro"} gives
			// Bookmark("Intro", 5). Order follows Hashtable key enumeration, which is unspecified,
			// not page order.
			m_bookmarks = new Bookmark[table.size()];
			int i = 0;

			Enumeration<Integer> keys = table.keys();

			while( keys.hasMoreElements() )
			{
				Integer key   = keys.nextElement();
				String  value = table.get( key );
				m_bookmarks[i++] = new Bookmark( value, key );
			}
		}
	}


	public Bookmark[] getBookmarks()
	{
		return m_bookmarks;
	}


	/**
	 * Public fields that callers may read directly; putExtra sets all four together and
	 * deleteExtra clears all four.
	 */
	public PDFInfo m_pi = null;
	public DocInfo m_di1 = null;
	public DocumentCounters m_dc = null;
	public CatalogItem m_ci = null;

	public void putExtra(
	PDFInfo pi,		
	DocInfo di,		
	DocumentCounters dc,
	CatalogItem ci
	)
	{
		m_pi = pi;
		m_di1 = di;
		m_dc = dc;
		m_ci = ci;
	}

	public void deleteExtra()
	{
		putExtra(null,null,null,null);
	}

	private MemoryStream m_ms = null;
	public MemoryStream getMs()
	{
		return(m_ms);
	}

	public void setMs(MemoryStream ms)
	{
		m_ms = ms;
		// Only clearing the stream requests finalization and GC, so its buffer can be reclaimed
		// sooner; a non-null stream just replaces the reference.
		if(m_ms == null)
		{
			System.runFinalization();
			Runtime.getRuntime().gc();		
			System.gc();
		}
	}

	// Notes
	public void setNotes(Note[] notes)
	{
		m_notes = notes;
	}

	public Note[] getNotes()
	{
		return m_notes;
	}

	private void createPDFViewer(int nViewerType)
	{
	}
}

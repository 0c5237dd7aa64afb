/*
 * Feeds a catalog's items to an Android adapter view as IconView tiles. The constructor loads the
 * catalog XML that sits beside sFile and shares its base name, then puts a parent-directory entry
 * at position 0. Both view methods pick one icon per item: an existing thumbnail image first, then
 * a stock drawable chosen by file extension. They pass the item's type flags to the view for every
 * item except the parent entry. getViewWithCoverSetting also follows
 * JavelinGlobal.displayCovers().
 */
package com.fennotia.academy147pro;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.File;

public class CatalogAdapter extends BaseAdapter
{
	private Catalog m_catalog = null;
	private String m_sCurrentDirectory = "";
	private Context m_ctx = null;
	

	public CatalogAdapter(String sFile, Context ctx)
	{
		CatalogItem catItemCurrentDir = new CatalogItem(); 
		catItemCurrentDir.setParentDir(JavelinFiles.getFilePath(sFile));
		// For example, if getFilePath gives "/books" and the base name is "main", the catalog read
		// is "/books/main.xml".
		String sCatalog = JavelinFiles.getFilePath(sFile) + "/" + JavelinFiles.getFileNameWithoutPathAndExtension(sFile) + ".xml";
		m_catalog = new Catalog(sCatalog);
		// Used as the folder in which thumbnails are looked for.
		m_sCurrentDirectory = sFile;
		m_ctx = ctx;
		// Inserted after loading, so setItems never sees this entry.
		m_catalog.getItems().insertElementAt(catItemCurrentDir, 0);
	}
	
	public Catalog getCatalog()
	{
		return m_catalog;
	}

	@Override
	public int getCount()
	{
		return m_catalog.getItems().size();
	}

	@Override
	public Object getItem(int arg0)
	{
		return m_catalog.getItems().elementAt(arg0);
	}
 
	@Override
	public long getItemId(int arg0)
	{
		// The position also serves as the item id.
		return arg0;
	}



	@Override
	public View getView(int pos, View convertView, ViewGroup parent)
	{
		// convertView is not reused; every call builds a new IconView.
		CatalogItem item = m_catalog.getItems().elementAt(pos);
		
		String sItemName;
		int nIconId = 0;
		if (item.getType() == CatalogItem.TYPE_PARENT_DIR)
		{
			nIconId = R.drawable.updir;
			sItemName = new String("..");
		}
		 
		else
		{
			sItemName = item.getName();
		}
		
		IconView imv = null;
		if (nIconId != 0)
		{
			imv = new IconView(m_ctx, nIconId, "", sItemName);
		}
		else
		{
			// Any query string is removed before the extension is taken, so "a.PDF?x=1" gives
			// "pdf".
			String sExt = JavelinFiles.getFileExtension(item.getFileName().split("\\?")[0]).toLowerCase();
			
			String sThumb = "";
			if (item.getThumbURL().length() == 0)
			{
				// With no thumbnail URL, the PNG shares the item's base name; for example,
				// "Intro.pdf" in "/books/main" gives "/books/main/Intro.png".
				sThumb = m_sCurrentDirectory + "/" + JavelinFiles.getFileNameWithoutPathAndExtension(item.getFileName()) + ".png";
			}
			else
			{
				sThumb = m_sCurrentDirectory + "/" + JavelinFiles.getFileName(item.getThumbURL());
			}
			
			if (JavelinFiles.fileExists(sThumb))
			{
				imv = new IconView(m_ctx, 0, sThumb, sItemName);
				// Only set when the file exists, so getThumb can stay null for items without a
				// thumbnail.
				item.setThumb(sThumb);
			}
			else if (sExt.equals("pdf"))
			{
				imv = new IconView(m_ctx, R.drawable.book, "", sItemName);
			}
			else if (sExt.equals("xml") || sExt.equals("zip"))
			{
				imv = new IconView(m_ctx, R.drawable.folder, "", sItemName);
			}
			else
			{
				// Any other extension falls back to the protected-book icon.
				imv = new IconView(m_ctx, R.drawable.book_protected, "", sItemName);
			}
		}
		
		if (item.getType() != CatalogItem.TYPE_PARENT_DIR)
		{
			imv.setItemType(item.getType());
		}
		
		return imv;
	}
	
	
	
	
	
	
	
	
	public View getViewWithCoverSetting(int pos, View convertView, ViewGroup parent)
	{
    	// A supplied view is returned unchanged, whatever item pos now holds.
    	if (convertView != null)
    	{
    		return convertView;
    	}
		
		CatalogItem item = m_catalog.getItems().elementAt(pos);
		String sItemName;
		int nIconId = 0;
		
		if (item.getType() == CatalogItem.TYPE_PARENT_DIR)
		{
			sItemName = new String("..");
			nIconId =  R.drawable.updir;
		}
		else
		{
			sItemName = item.getName();
            Log.d("ccc", "Pos: " + pos + " name: " + sItemName);
		}
          
        IconView imv = null;
        // Position 0 always gets the up-directory tile, matching the entry the constructor
        // inserted there.
        if (pos == 0)
        {
            imv = new IconView(m_ctx, R.drawable.updir, "", "..");
        }
        else
		{
            boolean bCovers = JavelinGlobal.displayCovers(); 
			if (nIconId != 0)
			{
				imv = new IconView(m_ctx, nIconId, "", sItemName);
			}
			else
			{
				String sExt = JavelinFiles.getFileExtension(item.getFileName()).toLowerCase();
		
				String sThumb = "";
				if (item.getThumbURL().length() == 0)
				{
					sThumb = m_sCurrentDirectory + "/" + JavelinFiles.getFileNameWithoutPathAndExtension(item.getFileName()) + ".png";
				}
				else
				{
					sThumb = m_sCurrentDirectory + "/" + JavelinFiles.getFileName(item.getThumbURL());
				}
			
				// Thumbnails are shown only when covers are enabled; otherwise the extension
				// decides, even if a PNG exists.
				if (bCovers && JavelinFiles.fileExists(sThumb))
				{
					imv = new IconView(m_ctx, 0, sThumb, sItemName);
					item.setThumb(sThumb);
				}
				else if (sExt.equals("pdf"))
				{
					imv = new IconView(m_ctx, R.drawable.book, "", sItemName);
				}
				else if (sExt.equals("xml") || sExt.equals("zip"))
				{
					imv = new IconView(m_ctx, R.drawable.folder, "", sItemName);
				}
				else
				{
					imv = new IconView(m_ctx, R.drawable.book_protected, "", sItemName);
				}
			}
        }

		if (item.getType() != CatalogItem.TYPE_PARENT_DIR)
		{
			imv.setItemType(item.getType());
		}
		
		return imv;
	}
	
	/**
	 * Get icon resource for a file
	 * @param pathname File pathname 
	 * @return Icon resource id
	 */
	private int getIconId(String pathname)
	{
		// Missing paths and unknown extensions both map to R.drawable.unknown, and the extension
		// checks ignore case.
		File f = new File(pathname);
		
		if (!f.exists())
		{
			return R.drawable.unknown;
		}
		if (f.isDirectory())
		{
			return R.drawable.folder;
		}
		if (f.getName().toLowerCase().endsWith(".pdf"))
		{
			return R.drawable.book;
		}
		if (f.getName().toLowerCase().endsWith(".drmx"))
		{
			return R.drawable.book_protected;
		}
		if (f.getName().toLowerCase().endsWith(".drmz"))
		{
			return R.drawable.book_protected;
		}
		
		return R.drawable.unknown;
	}
	
}

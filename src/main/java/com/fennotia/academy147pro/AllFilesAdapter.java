/*
 * Backs a list view of MyFile entries in which directories appear as section headers and files
 * appear as rows with a name, details, full path, thumbnail and three-dots button. getItemViewType
 * sorts each entry into one of two view types. getView inflates the matching layout only when no
 * recycled view is given, and caches that layout's child views in a ViewHolder stored as the
 * view's tag. The three icon bitmaps are static: the first constructor call decodes them and every
 * later adapter shares them. A file's thumbnail comes from a PNG beside it when one exists,
 * otherwise from the protected or plain book icon.
 */
package com.fennotia.academy147pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * Adapter for displaying list of files.
 * 
 * @category Files
 *
 */
public class AllFilesAdapter extends ArrayAdapter<MyFile>
{
	/**
	 * Caches the child views of one row so recycled rows skip findViewById; header rows fill only
	 * textView and leave the other view fields null.
	 */
	public static class ViewHolder
	{
	    public TextView textView, txtValue,  txtFullPath;
	    public boolean bDir = false;
	    public ImageView imageDoc;
	    public ImageView imageDots;
	}
	
	private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;
	/**
	 * Static, so all adapter instances share one decoded copy; they stay null until the first
	 * constructor runs.
	 */
	private static Bitmap m_bmpDRM=null,m_bmpPDF=null;;
	private static Bitmap m_bmpDots=null;

	
	
	List<MyFile> m_files = null;
	private Context m_context = null;
	
	public AllFilesAdapter(Context context, int textViewResourceId, List<MyFile> objects) 
	{
		super(context, textViewResourceId, objects);
		m_files = objects;
		m_context = context;
		if (m_bmpDRM==null) m_bmpDRM=BitmapFactory.decodeResource(context.getResources(), R.drawable.book_protected);
		if (m_bmpPDF==null) m_bmpPDF=BitmapFactory.decodeResource(context.getResources(), R.drawable.book);
		if (m_bmpDots==null) m_bmpDots=BitmapFactory.decodeResource(context.getResources(), R.drawable.dots3);
	}
	
	@Override
	public int getCount() 
	{
		if(m_files==null) return 0;
		return m_files.size();
	}

	@Override
	public boolean isEmpty() 
	{  
		if(m_files==null) return true;
		if (0==m_files.size()) return true;
		return false;
	}
	
	@Override
	public MyFile getItem(int position)
	{
		// Returns null instead of throwing for a missing list or an index outside 0..size-1, e.g.
		// position 5 in a 5-entry list.
		if (m_files==null) return null;
		
		if ( (position<0) || (position>=m_files.size()) ) return null;
		
	  return m_files.get(position);
	}
	
	@Override
    public int getItemViewType(int position) 
    {
		if (m_files==null) return TYPE_ITEM;
		MyFile f = m_files.get(position);
		if(f.isDir()) return TYPE_HEADER;
        return TYPE_ITEM;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		
		if (m_files==null) return null;
		MyFile f = m_files.get(position);
		if (f==null) return null;
		ViewHolder holder;
	    // The type must match the layout convertView was built with, because the list view only
	    // hands back recycled views of the same type.
	    int type = getItemViewType(position);
		
		LayoutInflater mInflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view = convertView;
		
		if (view == null)
		{
			holder = new ViewHolder();   
			    switch (type) 
			    {
		        case TYPE_ITEM:
		            view = mInflater.inflate(R.layout.lv_item, null);
		            holder.textView = (TextView) view.findViewById(R.id.textView_large);
		            holder.txtValue = (TextView) view.findViewById(R.id.textView_small);
		            holder.txtFullPath = (TextView) view.findViewById(R.id.textView_fullpath);
		            holder.imageDoc = (ImageView) view.findViewById(R.id.imageDoc);
		            holder.imageDots = (ImageButton) view.findViewById(R.id.imageButton_dots);
		            holder.imageDots.setImageBitmap(m_bmpDots);

		            break;
		        case TYPE_HEADER:
		            view = mInflater.inflate(R.layout.header_item, null);
		            holder.textView = (TextView) view.findViewById(R.id.textSeparator); 
		            holder.bDir = true;
		            break;            
			    }                 
			view.setTag(holder);                             
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}
		
		if (f.isDir())
		{
			holder.textView.setText(f.path());
		}
		else
		{
			holder.textView.setText(f.fileName());
			holder.txtValue.setText(f.getDetails());
			holder.txtFullPath.setText(f.path());
			String szFileName = JavelinFiles.getFileName(f.path());
			// Looks for a PNG named from JavelinFiles' extension-less form of the path; when it
			// exists it is decoded again on every bind.
			String szPNG = JavelinFiles.getFullFileNameWithoutExtension(f.path())+".png";
			File fPNG = new File(szPNG);
			if (fPNG.exists())
			{
			    Bitmap bm = BitmapFactory.decodeFile(szPNG);
			    holder.imageDoc.setImageBitmap(bm);
			}
			else
			{
				String sExt = JavelinFiles.getFileExtension(szFileName).toLowerCase();
				// Matching is case-insensitive because the extension was lowercased, so .DRMZ and
				// .drmz both get the protected icon and every other extension gets the plain book
				// icon.
				if (sExt.equals("drmz"))
				{
				    holder.imageDoc.setImageBitmap(m_bmpDRM);
				}
				else
				{
				    holder.imageDoc.setImageBitmap(m_bmpPDF);
				}
			}
		}
		
		
		return view;
	}

	@Override
	public int getViewTypeCount() 
	{
		// Two types, TYPE_ITEM (0) and TYPE_HEADER (1); the list view requires every value from
		// getItemViewType to be below this count.
		return 2;
	}

}

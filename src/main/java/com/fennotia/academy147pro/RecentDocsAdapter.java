/*
 * Feeds a list view with recent-document entries. Each stored string may carry a "///" suffix,
 * which is cut off before the path is split into a name shown large, a folder shown small and an
 * icon. The icon is a PNG stored beside the document under the same base name when one exists;
 * otherwise it is a shared protected-book or plain-book bitmap chosen by the extension. getCount,
 * getItem and getView all read the list passed to the constructor, so changes to that list show on
 * the next refresh.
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

public class RecentDocsAdapter extends ArrayAdapter<String>
    {
    /**
     * Static and shared by every adapter, so each construction decodes and reassigns all three
     * bitmaps.
     */
    private static Bitmap m_bmpDRM;
    private static Bitmap m_bmpPDF;
    private static Bitmap m_bmpDots;

    private List<String> m_list = null;
    private Context m_context = null;

    public RecentDocsAdapter(Context context, int textViewResourceId, List<String> list )
        {
        super(context, textViewResourceId, list);

        m_list = list;
        m_context = context;

        m_bmpDRM  = BitmapFactory.decodeResource(context.getResources(), R.drawable.book_protected);// try to get the image
        m_bmpPDF = BitmapFactory.decodeResource(context.getResources(), R.drawable.book);// try to get the image
        m_bmpDots = BitmapFactory.decodeResource(context.getResources(), R.drawable.dots3);// try to get the image
        }

    /**
     * A null list counts as zero rows, so the list view draws nothing instead of failing.
     */
    @Override
    public int getCount(){ return ((m_list == null) ? 0 : m_list.size()); }

    public boolean isEmpty(){ return (m_list == null) || (m_list.size() == 0); }

    @Override
    public String getItem(int position){
        if (m_list == null) return null;
        if ((position < 0) || (position >= m_list.size())) return null;

        return m_list.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
        {
        if (m_list == null) return null;

        String sEntry;

        View view = null;

        // Inflate the view using the list item layout
        LayoutInflater vi = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is not reused.
        view = vi.inflate(R.layout.lv_item, parent, false);

        TextView textviewLarge = (TextView)view.findViewById(R.id.textView_large);// get a handle to the top textview item
        TextView textviewSmall = (TextView)view.findViewById(R.id.textView_small);// get a handle to the bottom textview item
        ImageView iView = (ImageView) view.findViewById(R.id.imageDoc);// get a reference to the document image
        ImageButton ibMore = (ImageButton)view.findViewById(R.id.imageButton_dots);

        sEntry = m_list.get(position);

        // strip the "///" suffix from the stored entry
        int n = sEntry.indexOf("///");
        // Example: "/sdcard/Books/a.pdf///3" becomes "/sdcard/Books/a.pdf", which feeds the name,
        // path and thumbnail steps below.
        if (n >= 0) sEntry = sEntry.substring(0, n);

        String sFullFileName = sEntry;

        String sFileName = JavelinFiles.getFileName(sFullFileName);
        // The thumbnail is looked for at the name-without-extension path returned by JavelinFiles,
        // with ".png" appended.
        String sBitmapName = JavelinFiles.getFullFileNameWithoutExtension(sFullFileName) + ".png";
        File fileBMP = new File(sBitmapName);

        textviewLarge.setText(sFileName );
        textviewSmall.setText(JavelinFiles.getFilePath(sFullFileName));

        if (fileBMP.exists())
            iView.setImageBitmap( BitmapFactory.decodeFile(sBitmapName) );
        else
            {
            // The extension is compared in lower case, so "DRMZ" and "drmz" both get the protected
            // icon and any other extension gets the plain book.
            String sExt = JavelinFiles.getFileExtension(sFileName).toLowerCase();

            if (sExt.equals("drmz"))
                iView.setImageBitmap(m_bmpDRM);
            else
                iView.setImageBitmap(m_bmpPDF);
            }

        ibMore.setImageBitmap(m_bmpDots);

        return view;
        }
    }

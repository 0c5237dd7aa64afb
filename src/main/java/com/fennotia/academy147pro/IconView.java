/*
 * Builds a vertical tile with an icon above a caption of at most two lines. The constructor takes
 * the image from a resource id when it is nonzero, otherwise from a thumbnail file scaled by its
 * orientation. setFullFileName can later replace that image with a PNG cover found next to the
 * file. select and deselect only change how an overlong caption is cut off.
 */
package com.fennotia.academy147pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconView extends LinearLayout
{
	private JavelinIconView mIcon;
	private TextView mFileName;
	private String m_sFullFileName = "";
	private String m_sIconName = "";
	
	Paint m_paint = new Paint(Paint.LINEAR_TEXT_FLAG);

	private Context _ctx = null;
	
	public IconView(Context context, int iconResId, String sThumbFile, String fileName)
	{
		super(context);
		_ctx = context;
		setOrientation(VERTICAL);
		setPadding(3, 3, 3, 3);
		setGravity(Gravity.CENTER_HORIZONTAL);

		mIcon = new JavelinIconView(context);
		mIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// A frame is drawn whenever a thumbnail path was given, even if that file later fails to
		// decode.
		if(sThumbFile == null || sThumbFile.length() == 0)
			mIcon.setDrawFrame(false);
		else
			mIcon.setDrawFrame(true);

		// A nonzero resource id takes priority over sThumbFile; a thumbnail that decodes to null
		// leaves the icon empty.
		if(iconResId != 0)
			setBitmap(GlobalBitmaps.getBitmap(_ctx, iconResId));			
		else
		{
			Bitmap b = BitmapFactory.decodeFile(sThumbFile);
			if(b != null)
			{
				// Images taller than wide become 100x141 and all others, squares included, become
				// 141x100, so aspect ratio is not kept exactly, e.g. 600x900 is stretched to
				// 100x141.
				if(b.getHeight() > b.getWidth())
					setBitmap(Bitmap.createScaledBitmap(b, 100, 141, false));
				else
					setBitmap(Bitmap.createScaledBitmap(b, 141, 100, false));
			}
		}

		// Weights 4 and 1 split any spare height between icon and caption four fifths to one
		// fifth.
		addView(mIcon, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 4));

		mFileName = new TextView(context);
		mFileName.setMaxLines(2);
		mFileName.setGravity(Gravity.CENTER);
		mFileName.setTextColor(Color.BLACK);
		mFileName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mFileName.setText(fileName);
		
		addView(mFileName, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
	}

	public void select()
	{
		mFileName.setEllipsize(TextUtils.TruncateAt.MARQUEE);		
	}

	public void deselect()
	{
		mFileName.setEllipsize(TextUtils.TruncateAt.END);		
	}

	private void setIconResId(int iconResId)
	{
		mIcon.setImageResource(iconResId);
		mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	private void setBitmapFile(String sFileName)
	{
		Bitmap b = BitmapFactory.decodeFile(sFileName);
		if(b != null)
		{
			if(b.getHeight() > b.getWidth())
				setBitmap(Bitmap.createScaledBitmap(b, 100, 141, false));
			else
				setBitmap(Bitmap.createScaledBitmap(b, 141, 100, false));
			// FIT_CENTER is set only when the file decoded; images set by the constructor keep
			// CENTER_INSIDE.
			mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
	}

	public void setBitmap(Bitmap bitmap)
	{
		mIcon.setImageBitmap(bitmap);
		// Reapplies the same weight-4 params the constructor uses, so the icon keeps its share of
		// the tile after a new image.
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 4);
		mIcon.setLayoutParams(params);
	}

	public void setFileName(String fileName)
	{
		mFileName.setText(fileName);
	}
	
	public String getFullFileName()
	{
		return(m_sFullFileName);
	}

	public void setFullFileName(String sFullFileName)
	{
		// Stored even when no cover is found; getFullFileName returns it either way.
		m_sFullFileName = sFullFileName;

		boolean bHasCover = false;
		// First candidate is whatever getFullFileNameWithoutExtension returns plus ".png", e.g.
		// "/books/a" gives "/books/a.png".
		String sCoverFileName = JavelinFiles.getFullFileNameWithoutExtension(sFullFileName) + ".png";		
		if(JavelinFiles.fileExists(sCoverFileName))
		{
			m_sIconName = sCoverFileName;			
			setBitmapFile(sCoverFileName);
			bHasCover = true;
		}

		// The second candidate, the full path plus ".png" (e.g. "/books/a.pdf.png"), is tried only
		// if the first is missing; if neither exists, the image and m_sIconName stay as they were.
		if(!bHasCover)
		{
			sCoverFileName = sFullFileName + ".png";			
			if(JavelinFiles.fileExists(sCoverFileName))
			{
				m_sIconName = sCoverFileName;			
				setBitmapFile(sCoverFileName);
				bHasCover = true;
			}
		}
	}

	public void setItemType(int nType)
	{
		mIcon.setType(nType);
	}
}

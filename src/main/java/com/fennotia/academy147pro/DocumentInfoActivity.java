/*
 * Shows details of a document in one of three panels: PDF metadata, usage counters beside their
 * DocInfo values, and catalog data. Its inputs are fields on the JavelinApp application object, so
 * the caller must set them before starting the activity, and any of them may be null. onCreate
 * inflates and fills all three panels, picks the first one to show in the order catalog, counters,
 * PDF, and loads a thumbnail. After that, the three image buttons switch panels through onClick.
 */
package com.fennotia.academy147pro;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

public class DocumentInfoActivity extends Activity implements View.OnClickListener {

	/**
	 * Containers for the three panels; onCreate and onClick toggle only their visibility.
	 */
	LinearLayout 	m_pdf=null,m_drmz=null,m_cat=null;
	TextView		m_title=null;
	private PDFInfo m_pi=null;
	private DocInfo m_di=null;
	private DocumentCounters m_dc=null;
	private CatalogItem m_ci=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_document_info);
		
		JavelinApp app=(JavelinApp)getApplication();
		m_pi=app.m_pi;
		m_di=app.m_di1;
		m_dc=app.m_dc;
		m_ci=app.m_ci;
		
		ImageButton ib=(ImageButton)findViewById(R.id.imageButton_pdf);
		ib.setOnClickListener(this);
		
		ib=(ImageButton)findViewById(R.id.imageButton_drmz);
		ib.setOnClickListener(this);
		
		ib=(ImageButton)findViewById(R.id.imageButton_cat);
		ib.setOnClickListener(this);
		
		m_pdf=(LinearLayout) findViewById(R.id.pdf_layout);

		LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// inflate with a non-null root attaches the layout and returns the root, so l is the m_pdf
		// container itself. A populate method that hides l therefore hides the whole container.
		LinearLayout l=(LinearLayout)inflater.inflate(R.layout.pdf_layout, m_pdf);
		populatePDF(l,m_pi);
		
		// As above, l here is the m_drmz container.
		l=(LinearLayout)inflater.inflate(R.layout.drmz_layout,m_drmz= (LinearLayout)findViewById(R.id.drmz_layout));
		populateDRMZ(l,m_di,m_dc);
		
		//Catalog
		l=(LinearLayout)inflater.inflate(R.layout.cat_layout,m_cat= (LinearLayout)findViewById(R.id.catalog_layout));
		// l is now the m_cat container, which the catalog branch below makes visible again.
		populateCat(l,m_ci);
		
		m_title=(TextView)findViewById(R.id.textView_title_main);
		// Catalog data take precedence over counters, and counters over PDF info. If all three
		// inputs are null, no branch runs, the populate calls have already hidden all three
		// containers, and the title keeps its layout text.
		if (m_ci!=null)
		{
			m_pdf.setVisibility(View.INVISIBLE);
			m_drmz.setVisibility(View.INVISIBLE);
			m_cat.setVisibility(View.VISIBLE);
			m_title.setText("Catalog Info");
			l.setVisibility(View.VISIBLE);
		}
		else if (m_di!=null && m_dc!=null)
		{
			m_pdf.setVisibility(View.INVISIBLE);
			m_drmz.setVisibility(View.VISIBLE);
			m_cat.setVisibility(View.INVISIBLE);
			m_title.setText("Counters");
		}
		else if (m_pi!=null)
		{
			m_pdf.setVisibility(View.VISIBLE);
			m_drmz.setVisibility(View.INVISIBLE);
			m_cat.setVisibility(View.INVISIBLE);
			m_title.setText("Document Info");
		}
		
		//Bitmap
		ImageView image=(ImageView)findViewById(R.id.imageView_docIcon);
		
		 // Thumbnail source: the catalog thumb path first, otherwise a PNG beside the PDF with the
		 // same base name, so book.pdf looks for book.png.
		 if (m_ci!=null && m_ci.getThumb()!=null)
		 {
			 Bitmap b=BitmapFactory.decodeFile(m_ci.getThumb());
			 setBitmap(image,b);
		 }
		 else if (m_pi!=null && m_pi.m_sFilename!=null && m_pi.m_sFilename.length()>0)
		 {
			 String fname=JavelinFiles.getFullFileNameWithoutExtension(m_pi.m_sFilename)+".png";
			 if (JavelinFiles.fileExists(fname))
			 {
				 Bitmap b=BitmapFactory.decodeFile(fname);
				 setBitmap(image,b);
			 }
		 }
		ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.hide();
	}
	
	/**
	 * Scales to a fixed 100 by 141 when the bitmap is taller than wide, otherwise to 141 by 100,
	 * without keeping the exact aspect ratio.
	 */
	private void setBitmap(ImageView image,Bitmap b)
	{
		// Undecodable or missing image file
		if (b==null)
			return;
		int w=100,h=141;
		if (b.getHeight()>b.getWidth())
		{
			image.setImageBitmap(Bitmap.createScaledBitmap(b, w, h, false));
		}
		else
		 {
			 image.setImageBitmap(Bitmap.createScaledBitmap(b, h, w, false));
		 }
		
		
	}
	/**
	 * Views are looked up across the whole activity, not inside l. The description view gets
	 * ScrollingMovementMethod so that long text scrolls within the TextView.
	 */
	private void populateCat(LinearLayout l,CatalogItem ci)
	{
		if (ci==null)
		{
			l.setVisibility(View.INVISIBLE);
			return;
		}
		
		TextView tv=(TextView)findViewById(R.id.textView_cat_description);
		tv.setMovementMethod(new ScrollingMovementMethod());
		
		setMyText(R.id.textView_cat_title,ci.getName() );
		setMyText(R.id.textView_cat_subtitle,ci.getSubtitle() );
		setMyText(R.id.textView_cat_authors,ci.getAuthors() );
		setMyText(R.id.textView_cat_edition,ci.getEdition() );
		setMyText(R.id.textView_cat_pages,ci.getPrintLength() );
		setMyText(R.id.textView_cat_publisher,ci.getPublisherName() );
		setMyText(R.id.textView_cat_publisher_url,ci.getPublisherURL() );
		setMyText(R.id.textView_cat_year,ci.getPublicationDate() );
		setMyText(R.id.textView_cat_isbn,ci.getISBN() );
		setMyText(R.id.textView_cat_description,ci.getDescription() );
	}
	
	private void populateDRMZ(LinearLayout l,DocInfo di,DocumentCounters dc)
	{
		if (di==null || dc==null)
		{
			l.setVisibility(View.INVISIBLE);
			return;
		}
		
		setMyText(R.id.textView_docID,String.valueOf(di.dwDocID));
		// Each row shows the local counter beside the matching DocInfo field; an open count of 3
		// and a dwOpeningCount of 10 display as 3 / 10.
		setMyText(R.id.textView_opened,String.format("%d / %d",dc.getOpenCounter(),di.dwOpeningCount) );
		setMyText(R.id.textView_printed,String.format("%d / %d",dc.getPrintCounter(),di.dwPrintingCount) );
		setMyText(R.id.textView_pageCnt,String.format("%d / %d",dc.getPageCounter(),di.dwPagesToPrint) );
		
		setMyText(R.id.textView_validFrom,JavelinGlobal.getStringDate( di.dwStartDate ));
		setMyText(R.id.textView_validTo,JavelinGlobal.getStringDate(di.dwExpiryDate));
		
		
	}
private void populatePDF(LinearLayout l,PDFInfo pi)
{
	if (pi==null)
	{
		l.setVisibility(View.INVISIBLE);
		return;
	}
	// The title bypasses setMyText's null check, so the PDF layout must contain textView_title.
	TextView tv=(TextView)findViewById(R.id.textView_title);
	tv.setText(pi.m_sTitle);
	setMyText(R.id.textView_subject,pi.m_sSubject);
	setMyText(R.id.textView_author,pi.m_sAuthor);
	setMyText(R.id.textView_creator,pi.m_sCreator);
	setMyText(R.id.textView_producer,pi.m_sProducer);
	setMyText(R.id.textView_name,pi.m_sFilename);
	
	setMyText(R.id.textView_created,JavelinGlobal.convertPDFDate(pi.m_sCreationDate));
	setMyText(R.id.textView_modified,JavelinGlobal.convertPDFDate(pi.m_sModDate));
	setMyText(R.id.textView_pages,String.valueOf(pi.m_nPages));
	
	// Groups digits in threes, so a size of 1234567 shows as 1,234,567 with the locale's
	// separator; no unit is added.
	DecimalFormat df=new DecimalFormat("###,###,###");
	
	setMyText(R.id.textView_size,df.format( pi.m_nSize));
}

/**
 * IDs not present in the current layout are skipped without error.
 */
private void setMyText(int id,String val)
{
	TextView tv=(TextView)findViewById(id);
	if (tv!=null)
		tv.setText(val);
}

	/**
	 * Returns true without inflating anything, so the menu has no items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Uses the same panel and title pairs as onCreate. It does not check whether the chosen panel
	 * was filled with data.
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId())
		{
		case 	R.id.imageButton_pdf:
			m_cat.setVisibility(View.INVISIBLE);
			m_pdf.setVisibility(View.VISIBLE);
			m_drmz.setVisibility(View.INVISIBLE);
			m_title.setText("Document Info");
			break;
		case 	R.id.imageButton_drmz:
			m_cat.setVisibility(View.INVISIBLE);
			m_pdf.setVisibility(View.INVISIBLE);
			m_drmz.setVisibility(View.VISIBLE);
			m_title.setText("Counters");
			break;
		case 	R.id.imageButton_cat:
			m_cat.setVisibility(View.VISIBLE);
			m_pdf.setVisibility(View.INVISIBLE);
			m_drmz.setVisibility(View.INVISIBLE);
			m_title.setText("Catalog Info");
			break;
		}
		
	}

}

/* Stand-in for the PDF library the app links with (not available): the reader view. The renderer
 * is not rebuilt; this plain view holds an open Document and a current page, draws a blank page
 * with its number, and turns pages on taps at the left and right thirds. */
package com.radaee.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;

public class PDFLayoutView extends View {
	private Document m_doc = null;
	private int m_nPage = 0;
	private Paint m_pagePaint = null;
	private Paint m_textPaint = null;

	public PDFLayoutView(Context context) {
		super(context);
	}

	public PDFLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void open(Document doc) {
		m_doc = doc;
		m_nPage = 0;
		invalidate();
	}

	/**
	 * Lets go of the document without closing it; the caller owns it.
	 */
	public void close() {
		m_doc = null;
		m_nPage = 0;
		invalidate();
	}

	public Document getDocument() {
		return m_doc;
	}

	public int getCurrentPage() {
		return m_nPage;
	}

	/**
	 * Ignored without a document or for a page outside 0..count-1.
	 */
	public void gotoPage(int page) {
		if (m_doc==null) return;
		if (page<0 || page>=m_doc.GetPageCount()) return;
		m_nPage = page;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (m_pagePaint==null) {
			m_pagePaint = new Paint();
			m_pagePaint.setColor(Color.WHITE);
			m_pagePaint.setStyle(Paint.Style.FILL);
			m_textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			m_textPaint.setColor(Color.GRAY);
			m_textPaint.setTextSize(32);
			m_textPaint.setTextAlign(Paint.Align.CENTER);
		}
		int w = getWidth();
		int h = getHeight();
		canvas.drawColor(Color.DKGRAY);
		if (m_doc==null) return;

		// A blank page with a small margin, in the A4 proportion where it fits.
		int margin = 16;
		float pw = w - 2*margin;
		float ph = h - 2*margin;
		if (pw<=0 || ph<=0) return;
		if (ph>pw*1.414f) ph = pw*1.414f;
		else pw = ph/1.414f;
		float left = (w - pw)/2;
		float top = (h - ph)/2;
		canvas.drawRect(left, top, left + pw, top + ph, m_pagePaint);

		String s = "Page " + (m_nPage + 1) + " / " + m_doc.GetPageCount();
		float y = h/2f - (m_textPaint.descent() + m_textPaint.ascent())/2;
		canvas.drawText(s, w/2f, y, m_textPaint);
	}

	/**
	 * A tap at the left third goes one page back, at the right third one page on.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (m_doc==null) return super.onTouchEvent(event);
		if (event.getActionMasked()==MotionEvent.ACTION_UP) {
			float x = event.getX();
			int w = getWidth();
			if (x<w/3f) gotoPage(m_nPage - 1);
			else if (x>w*2/3f) gotoPage(m_nPage + 1);
		}
		return true;
	}
}

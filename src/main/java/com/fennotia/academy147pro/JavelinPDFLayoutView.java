/*
 * Draws the PDF view as its base class does and then paints a semi-transparent text watermark of
 * one or two centred lines near the bottom on each frame. setWatermark stores the watermark and
 * drops the cached Paint, so the next draw rebuilds it from the new color. Drawing is skipped when
 * the watermark is null, its text is empty or its m_nType is 0.
 */
package com.fennotia.academy147pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.radaee.reader.PDFLayoutView;

public class JavelinPDFLayoutView extends PDFLayoutView {
	private Watermark m_wm = null;
	private Paint m_paint = null;
	private int m_save_w = 0;
	private int m_save_h = 0;
	private int m_wm_y = 0;
		
	public JavelinPDFLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JavelinPDFLayoutView(Context context) {
		super(context);
	}
	
	public void setWatermark(Watermark wm) {
		m_wm = wm;
		m_paint = null;
    }

	@Override
    protected void onDraw(Canvas canvas) {
		// The base view draws first so the watermark lands on top of the page content.
		super.onDraw(canvas);
        drawWatermark(canvas);
	}
		
	private void drawWatermark(Canvas canvas) {
				
		if (m_wm==null) return;
        if (m_wm.getFullText().length()==0) return;

        if (m_wm.m_nType==0) return;
        
        // Height over width. For a 1080x1920 canvas this is about 1.78, which is above 1.56, so
        // the text starts 100 pixels above the view's bottom instead of 50.
        double aspectRatio = (double)canvas.getHeight()/(double)canvas.getWidth();
        
		if (m_paint==null) {
			m_paint = new Paint();
			int r, g, b;
			r = (m_wm.m_nColor & 0x00ff0000)>>16;
			g = (m_wm.m_nColor & 0x0000ff00)>>8;
			b = m_wm.m_nColor & 0x000000ff;
			m_paint.setARGB(128, r,g,b);
			m_paint.setTextSize(24);
		}
		
		int starting_y = getHeight();
        m_save_h = starting_y;
        
        
        if (aspectRatio > 1.56)
        	starting_y -= 100;
        else 
        	starting_y -= 50;
        
		String s = m_wm.getFullText();
		int i = s.indexOf('\n');
		float linelen;
		
		if (i==-1) {
			linelen = m_paint.measureText(m_wm.getFullText());
			canvas.drawText(m_wm.getFullText(), (canvas.getWidth() - linelen) / 2, starting_y, m_paint); 
		} 
		else {
			String line1 = s.substring(0,i);
			linelen = m_paint.measureText(line1);
			float x = (canvas.getWidth()- linelen)/2;
			float y = starting_y;
			canvas.drawText(line1, x, y, m_paint);
			// The second line goes one font line height below the first, taken from the paint's
			// descent minus ascent.
			starting_y += (int) (m_paint.descent() - m_paint.ascent());			
			m_paint.descent();
			m_paint.ascent();
			String line2 = s.substring(i+1);
			linelen = m_paint.measureText(line2);
			canvas.drawText(line2,(canvas.getWidth() - linelen)/2,starting_y, m_paint);		
		}
	}	
}

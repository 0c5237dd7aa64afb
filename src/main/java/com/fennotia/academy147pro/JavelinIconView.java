/*
 * An image view that draws its image normally and then, while JavelinGlobal.displayCovers()
 * returns true, paints a small filled marker in its top-right corner. The marker's colour comes
 * from the type bits stored through setType. One Paint object is reused for every marker draw.
 */
package com.fennotia.academy147pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class JavelinIconView extends AppCompatImageView {
    Paint m_paint = new Paint(Paint.LINEAR_TEXT_FLAG);
    private boolean m_bImageFromFile = false;
    /**
     * TYPE_NONE means no marker; any other value without TYPE_AUTHORISED or TYPE_EXISTS draws a red marker.
     */
    private  int m_nType = CatalogItem.TYPE_NONE;
    private int m_nWidth = 0;
    private int m_nHeight = 0;
    private boolean m_bDrawFrame = false;

    /**
     * The marker runs from width-45 to width-30 across and from 0 to 15 down. A 200-pixel-wide
     * view therefore gets a 15x15 square at x 155..170. Views narrower than 30 pixels place it
     * wholly off the left edge.
     */
    private final int MARKER_LEFT_INSET = 45;
    private final int MARKER_RIGHT_INSET = 30;
    private final int MARKER_HEIGHT = 15;

    public JavelinIconView(Context context) {
        super(context);
    }

    public JavelinIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JavelinIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Lets a caller mark the image as file-based before any bitmap arrives; setImageBitmap sets
     * the same flag anyway.
     */
    public JavelinIconView(Context context, boolean bImageFromFile) {
        super(context);
        m_bImageFromFile = bImageFromFile;
    }
    public void setDrawFrame(boolean bDrawFrame) {
        m_bDrawFrame = bDrawFrame;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // The bitmap must be non-null, because its dimensions are read right after the superclass
        // call.
        super.setImageBitmap(bitmap);
        m_nHeight = bitmap.getHeight();
        m_nWidth = bitmap.getWidth();
        m_bImageFromFile = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The superclass paints the image first, so the marker lands on top of it.
        super.onDraw(canvas);
        final int width = getWidth();
        getHeight();
        if( JavelinGlobal.displayCovers()) {
            // small colored marker in the top-right corner, depending on the type bits
            if( (m_nType & CatalogItem.TYPE_AUTHORISED)==CatalogItem.TYPE_AUTHORISED) {
                // TYPE_AUTHORISED (green) wins over TYPE_EXISTS (yellow) when both are set.
                m_paint.setStyle(Paint.Style.FILL);
                m_paint.setColor(0xff009000);
                canvas.drawRect(width-MARKER_LEFT_INSET,0,width-MARKER_RIGHT_INSET,MARKER_HEIGHT,m_paint);
            }
            else if( (m_nType & CatalogItem.TYPE_EXISTS)==CatalogItem.TYPE_EXISTS) {
                m_paint.setStyle(Paint.Style.FILL);
                m_paint.setColor(0xffffcc00);
                canvas.drawRect(width - MARKER_LEFT_INSET, 0, width - MARKER_RIGHT_INSET, MARKER_HEIGHT, m_paint);
            }
            else if( m_nType !=CatalogItem.TYPE_NONE) {
                m_paint.setStyle(Paint.Style.FILL);
                m_paint.setColor(0xffc00000);
                canvas.drawRect(width - MARKER_LEFT_INSET, 0, width - MARKER_RIGHT_INSET, MARKER_HEIGHT, m_paint);
            }
        }
    }

    public int getType() {
        return m_nType;
    }

    /**
     * Only stores the value. The marker changes on the next draw, and this setter does not request
     * one.
     */
    public void setType(int nType) {
        m_nType = nType;
    }
}

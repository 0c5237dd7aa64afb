/*
 * Callback interface through which a reader reports URL taps, page changes, touch coordinates and
 * the end of search matches.
 */
package com.fennotia.academy147pro;

public interface ReaderEventListener
    {
    public void onURLTapped( String sURL );
    public void onPageChanged( int nPageNum );
    public void onPageTouched(float nX, float nY);
    public void onNoMoreMatches();
    }

package com.fennotia.academy147pro;

/**
 * Header of a .drmz document (see JavelinFiles.getHeader for the layout), plus the working fields
 * the browser fills in while it opens the document.
 */
public class DocInfo
{
	public int dwDocID          = 0;
	/**
	 * Length of the header: the scrambled PDF starts here.
	 */
	public int nOffset          = 0;
	/**
	 * Dates as yyyyMMdd.
	 */
	public int dwStartDate      = 0;
	public int dwExpiryDate     = 0;
	/**
	 * Days the document stays valid after its authorisation; 0 means the expiry date applies.
	 */
	public int nExpiresAfter    = 0;
	/**
	 * -1 means unlimited.
	 */
	public int dwOpeningCount   = 0;
	public int dwPagesToPrint   = 0;
	public int dwPrintingCount  = 0;
	public String szDocName     = "";
	public String szWatermark   = "";

	public String szFullFileName = "";
	/**
	 * The whole file once read, dropped after unscrambling.
	 */
	public byte[] enc           = null;
	public CatalogItem ci       = null;
}

package com.fennotia.academy147pro;

/**
 * One catalog entry. Items sort by name.
 */
public class CatalogItem implements Comparable<CatalogItem>
{
	/**
	 * TYPE_PARENT_DIR is zero, so it cannot be tested as a bit; compare it with ==. The other
	 * values are flags combined with OR.
	 */
	public static final int TYPE_PARENT_DIR = 0;
	public static final int TYPE_CATALOG_ITEM = 1;
	public static final int TYPE_EXISTS = 2;
	public static final int TYPE_AUTHORISED = 4;
    public static final int TYPE_NONE = 0x1000;
	
	private String m_sName = "";
	private String m_sFileName = "";
	private String m_sFullFileName = "";
	private String m_sURL = "";
	private String m_sThumbURL = "";
	/**
	 * Derived from the thumbnail URL, whereas m_sThumb holds the local path the adapter found on
	 * disk.
	 */
	private String m_sThumbFileName = "";
	private String m_sSubtitle = "";
	private String m_sISBN = "";
	private String m_sPublisherName = "";
	private String m_sPublisherURL = "";
	private String m_sAuthors = "";
	private String m_sAuthorURL = "";
	private String m_sLanguage = "";
	private String m_sEdition = "";
	private String m_sDescription = "";
	private String m_sReview = "";
	/**
	 * Print length and price are kept as text, defaulting to "0".
	 */
	private String m_sPrintLength = "0";
	private String m_sPublicationDate = "";
	private String m_sPrice = "0";
	private String m_sCurrencyCode = "GBP";
	private String m_sParentDir = null;
    private String m_sThumb = null;

	/**
	 * New items are TYPE_CATALOG_ITEM until setType or setParentDir changes them.
	 */
	private int m_nType = CatalogItem.TYPE_CATALOG_ITEM;
	private boolean m_bDRMZ = false;
	
	public boolean isDRMZ() 
	{
		return m_bDRMZ;
	}

	/**
	 * @return the name
	 */
	public String getName() 
	{
		return m_sName;
	}

	/**
	 * @param value to set for the name
	 */
	public void setName(String value) 
	{
		m_sName = value;
	}
	
	/**
	 * @return the URL where the book can be downloaded from
	 */
	public String getURL()
	{
		return m_sURL;
	}
	
	/**
	 * Also derives the file name from the URL, and that in turn may set the DRMZ flag.
	 */
	public void setURL(String value)
	{
		m_sURL = value;
		setFileName(JavelinFiles.getFileName(value));
	}
	
	/**
	 * Get type of item
	 * @return Type of item
	 */
	public int getType()
	{
		return m_nType;
	}

	/**
	 * Set type of item using flags CatalogItem.TYPE_XXXXX
	 * Values can be combined using OR including TYPE_XXXXX flags that 
	 * indicate a state for this item e.g. this item could represent a
	 * catalog document so type flags would indicate:
	 *    TYPE_CATALOG_ITEM = This is a secondary document referenced from main document
	 *    TYPE_EXISTS       = The user has already downloaded the catalog document
	 * @param type Item type
	 */
	public void setType(int type)
	{
		m_nType = type;
	}
	
	@Override
	public String toString()
	{
		return m_sName;
	}
	
	/**
	 * @return the parentDir
	 */
	public String getParentDir() {
		return m_sParentDir;
	}

	/**
	 * @param parentDir the parentDir to set
	 */
	public void setParentDir(String parentDir) 
	{
		m_sParentDir = parentDir;
		// Marks this item as the parent-directory entry by replacing its whole type.
		setType(CatalogItem.TYPE_PARENT_DIR);
	}


	/**
	 * @return the thumbnail URL
	 */
	public String getThumbURL() {
		return m_sThumbURL;
	}

	/**
	 * @param value the thumbnail URL to set
	 */
	public void setThumbURL(String value) {
		// Also derives the thumbnail file name from the URL.
		m_sThumbURL = value;
		setThumbFileName(JavelinFiles.getFileName(value));
	}

	/**
	 * @return the subtitle
	 */
	public String getSubtitle() {
		return m_sSubtitle;
	}

	/**
	 * @param value the subtitle to set
	 */
	public void setSubtitle(String value) {
		m_sSubtitle = value;
	}

	/**
	 * @return the ISBN
	 */
	public String getISBN() {
		return m_sISBN;
	}

	/**
	 * @param value the ISBN to set
	 */
	public void setISBN(String value) {
		m_sISBN = value;
	}

	/**
	 * @return the publisherName
	 */
	public String getPublisherName() {
		return m_sPublisherName;
	}

	/**
	 * @param value the publisherName to set
	 */
	public void setPublisherName(String value) {
		m_sPublisherName = value;
	}

	/**
	 * @return the publisherURL
	 */
	public String getPublisherURL() {
		return m_sPublisherURL;
	}

	/**
	 * @param value the publisherURL to set
	 */
	public void setPublisherURL(String value) {
		m_sPublisherURL = value;
	}

	/**
	 * @return the authors
	 */
	public String getAuthors() {
		return m_sAuthors;
	}

	/**
	 * @param value the authors to set
	 */
	public void setAuthors(String value) {
		m_sAuthors = value;
	}

	/**
	 * @return the authorURL
	 */
	public String getAuthorURL() {
		return m_sAuthorURL;
	}

	/**
	 * @param value the authorURL to set
	 */
	public void setAuthorURL(String value) {
		m_sAuthorURL = value;
	}

	/**
	 * @return the language
	 */
	public String getLanguage() {
		return m_sLanguage;
	}

	/**
	 * @param value the language to set
	 */
	public void setLanguage(String value) {
		m_sLanguage = value;
	}

	/**
	 * @return the edition
	 */
	public String getEdition() {
		return m_sEdition;
	}

	/**
	 * @param value the edition to set
	 */
	public void setEdition(String value) {
		m_sEdition = value;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return m_sDescription;
	}

	/**
	 * @param value the description to set
	 */
	public void setDescription(String value) {
		m_sDescription = value;
	}

	/**
	 * @return the review
	 */
	public String getReview() {
		return m_sReview;
	}

	/**
	 * @param value the review to set
	 */
	public void setReview(String value) {
		m_sReview = value;
	}

	/**
	 * @return the printLength
	 */
	public String getPrintLength() {
		return m_sPrintLength;
	}

	/**
	 * @param value the printLength to set
	 */
	public void setPrintLength(String value) {
		m_sPrintLength = value;
	}

	/**
	 * @return the publicationDate
	 */
	public String getPublicationDate() {
		return m_sPublicationDate;
	}

	/**
	 * @param value the publicationDate to set
	 */
	public void setPublicationDate(String value) {
		m_sPublicationDate = value;
	}

	/**
	 * @return the price
	 */
	public String getPrice() {
		return m_sPrice;
	}

	/**
	 * @param value the price to set
	 */
	public void setPrice(String value) {
		m_sPrice = value;
	}

	/**
	 * @return the currencyCode
	 */
	public String getCurrencyCode() {
		return m_sCurrencyCode;
	}

	/**
	 * @param value the currencyCode to set
	 */
	public void setCurrencyCode(String value) {
		m_sCurrencyCode = value;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return m_sFileName;
	}

	/**
	 * @param value the fileName to set
	 */
	public void setFileName(String value) {
		
		// Only ever sets the DRMZ flag. A later name with another extension leaves it true. The
		// extension, taken before any query string, is lowercased before comparing.
		String sDrmzExt = JavelinFiles.drmz();
	 	String sExt = JavelinFiles.getFileExtension(value.split("\\?")[0]).toLowerCase();
	 	boolean bIsDRMZ = (sExt.equals(sDrmzExt));
	 	if (bIsDRMZ)
	 	{
	 		m_bDRMZ = true;
	 	}
		
		m_sFileName = value;
	}
	
	/**
     * @return the thumbnail file name
     */
    public String getThumbFileName() 
    {
        return m_sThumbFileName;
    }
    
    /**
     * @param value the thumbnail file name to set
     */
    public void setThumbFileName(String value) {
        m_sThumbFileName = value;
    }

    @Override
	public int compareTo(CatalogItem item) 
	{
		// Orders by name only, with the case-sensitive String comparison, so "Zeta" sorts before
		// "alpha".
		return m_sName.compareTo(item.getName()); 
	}

	/**
	 * Get file name of thumb nail
	 * @return the thumbnail file name
	 */
    public String getThumb()
	{
        return m_sThumb;
	}

	/**
	 * Set by the adapter to the thumbnail path it found on disk.
	 */
	public void setThumb(String value)
	{
        m_sThumb = value;
	}

    /**
     * @return the m_sFullFileName
     */
    public String getFullFileName()
    {
        return m_sFullFileName;
    }

    /**
     * @param value the m_sFullFileName to set
     */
    public void setFullFileName(String value)
    {
        this.m_sFullFileName = value;
    }
}

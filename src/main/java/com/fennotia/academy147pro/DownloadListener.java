package com.fennotia.academy147pro;

/**
 * Callbacks of a web service call: the response lengths, messages, progress and the outcome.
 */
public interface DownloadListener
{
	void Length(long lHeaderLen, long lDLLen);

	void Message(String sMessage);

	/**
	 * Returning true asks the caller to stop reading.
	 */
	boolean Progress(float fl);

	void DownloadComplete(String sResult, String sHash, String sError);
}

/*
 * Single-method callback interface that hands implementers a file name string.
 */
package com.fennotia.academy147pro;

public interface NewDownloadInterface
{
	public void newDownloadComplete(String sFilename);
}

/*
 * Callback contract for a download: a name on success, or an error message on failure.
 */
package com.fennotia.academy147pro;

public interface FileDownloadListener {
	void FileDownloaded(String name);
	void FileDownloadError(String error);
}

/*
 * Callback contract for rename, delete and remove actions, each given the affected file's path.
 */
package com.fennotia.academy147pro;

public interface FileActionsInterface {
	void onRenameFile(String path);
	void onDeleteFile(String path);
	void onRemoveFile(String path);
}

package com.fennotia.academy147pro;

public interface FileActionsInterface {
	void onRenameFile(String name);
	void onDeleteFile(String name);
	void onRemoveFile(String name);
}

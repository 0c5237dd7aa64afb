package com.fennotia.academy147pro;

/**
 * Interface definition for a callback to be invoked when a directory is selected.
 */
public interface ChosenDirectoryListener 
{
	/**
	 * Directory has been selected 
	 * @param chosenDir Selected directory
	 */
	public void onChosenDir(String chosenDir);
}

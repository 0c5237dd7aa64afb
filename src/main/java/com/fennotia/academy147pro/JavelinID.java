/*
 * Keeps a per-install identifier, "JAV" plus a random UUID, as plain text in javelin.id under the
 * document home directory. Two check values derived from it sit in an app-private file and in
 * default shared preferences. The constructor accepts the external ID only if both stored values
 * match ones recomputed from it and the current Build fields; otherwise, or when the file can't be
 * read, it creates a new ID and stores it in all three places.
 */
package com.fennotia.academy147pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

public class JavelinID
{
	private String m_sID = "";
	
	private final String TAG = "JID";
	private final boolean WRITE_LOG = false;
	private final String LOG = "ID.txt";
	
	private JavelinID()
	{
	}
	
	public JavelinID(Context cx)
	{
		// Checks run in order: external file, then preference value, then internal file; the first
		// failure replaces the ID.
		String sIDByExternal = getFromExternal(cx);
		if(sIDByExternal == null)
		{
			// getFromExternal returns null only when reading threw, e.g. the file does not exist.
			createNewID(cx);
		}
		else
		{
			String sIDByInternal = getFromInternal(cx);
			String sIDBySharedPrefs = getFromSharedPrefs(cx);
			
			writeLog(LOG, "JavelinID:   " + sIDByExternal);
			String sCalcPref = JavelinGlobal.calcDigest(get1(sIDByExternal));
			writeLog(LOG, "calcPref:   " + sCalcPref);
			writeLog(LOG, "storedPref: " + sIDBySharedPrefs);
			
			// Both stored values read as "" when absent, so a missing one is compared as an empty
			// string.
			if(!sIDBySharedPrefs.equals(sCalcPref))
			{
				writeLog(LOG, "ERROR: Wrong pref hash");
				createNewID(cx);				
			}
			else
			{
				String sCalcInt = JavelinGlobal.calcDigest(get2(sIDByExternal));
				writeLog(LOG, "calcInt:   " + sCalcInt);
				writeLog(LOG, "storedInt: " + sIDByInternal);

				if(!sIDByInternal.equals(sCalcInt))
				{
					writeLog(LOG, "ERROR: wrong int hash");
					createNewID(cx);
				}
				else
					m_sID = sIDByExternal;
			}
		}
	}
	
	private void writeLog(String sLog, String s)
	{
	}
	
	private void createNewID(Context cx)
	{
		UUID uuid = UUID.randomUUID();
		// e.g. "JAV" plus the 36-character UUID text gives a 39-character ID.
		String sNewID = "JAV" + uuid.toString();

		// A store whose write fails keeps stale data, so the next constructor run finds a mismatch
		// and creates a new ID.
		saveToExternal(cx, sNewID);
		saveToInternal(cx, sNewID);
		saveToSharedPrefs(cx, sNewID);
		
		m_sID = sNewID;

		writeLog(LOG, "New ID: " + m_sID);
	}

	public String getID()
	{
		return m_sID;
	}
	
	public String getID(Context cx)
	{
		// m_sID is empty here only if an empty ID was read from the file and accepted.
		if(m_sID.length() > 0)
		{
			return m_sID;

		}
		
		createNewID(cx);
		return m_sID;
	}
	
	private String getFromExternal(Context cx)
	{
		String sID = null;
		
		try
		{
			StringBuilder sb = new StringBuilder();
			File file = new File(JavelinFiles.getDocumentHomeDirectoryName() + "/javelin.id");
			FileInputStream inputStream = new FileInputStream(file);
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String receiveString = "";

			// readLine drops line breaks, so a multi-line file's lines are joined with no
			// separator.
			while((receiveString = bufferedReader.readLine()) != null)
				sb.append(receiveString);

			inputStream.close();
			sID = sb.toString();
			bufferedReader.close();
		}
		catch(FileNotFoundException e)
		{
			Log.d(TAG, e.getMessage());
			writeLog(LOG, e.getMessage());
		}
		catch(IOException e)
		{
			Log.d(TAG, e.getMessage());
			writeLog(LOG, e.getMessage());
		}

		return sID;
	}
	
	private boolean saveToExternal(Context cx, String sID)
	{
		boolean bResult = false;
		
		try 
		{
			File etc=new File(JavelinFiles.getDocumentHomeDirectoryName() + "/javelin.id");
			
			// Whichever branch runs, FileOutputStream then leaves a file holding only sID.
			if(!etc.exists())
				etc.createNewFile();
			else
				etc.delete();
			
			FileOutputStream out = new FileOutputStream(etc, false);
			// getBytes() encodes with the platform default charset.
			out.write(sID.getBytes());
			out.close();
			
			bResult = true;
		}
		catch(FileNotFoundException e)
		{
			Log.d(TAG, e.getMessage());
			writeLog(LOG, e.getLocalizedMessage());
		}
		catch(IOException e)
		{
			Log.d(TAG, e.getMessage());
			writeLog(LOG, e.getLocalizedMessage());
		}

		return bResult;
	}
	
	private String getFromInternal(Context cx)
	{
		String sID = "";
		
	    try
	    {
	        // Any failure, including a missing file, leaves the result as "".
	        FileInputStream inputStream = cx.openFileInput(JavelinFiles.namey());
	        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
	        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
	        StringBuilder sb = new StringBuilder();
	        String receiveString = "";
	        while((receiveString = bufferedReader.readLine()) != null)
	            sb.append(receiveString);
	        bufferedReader.close();

	        sID = sb.toString();
	    }
	    catch(Exception ex)
	    {
	    }
	    
	    return sID;
	}
	
	private boolean saveToInternal(Context cx, String sID)
	{
		boolean bResult = false;
		
		try
		{
	        // The internal file stores calcDigest of get2(sID), never the ID itself.
	        String sKeyInt = JavelinGlobal.calcDigest(get2(sID));
	        
	        FileOutputStream outputStream = null;
	        outputStream = cx.openFileOutput(JavelinFiles.namey(), Context.MODE_PRIVATE);
	        outputStream.write(sKeyInt.getBytes());
	        outputStream.close();
	        bResult = true;
		}
		catch(Exception ex)
		{
			bResult = false;
		}
		
		return bResult;
	}
	
	private String getFromSharedPrefs(Context cx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cx);
		String sIDPref = prefs.getString(JavelinFiles.names(), "");
		return sIDPref;		
	}

	private boolean saveToSharedPrefs(Context cx, String sID)
	{
		boolean bResult = true;
		
		try
		{
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(cx).edit();
			
			// Preferences store calcDigest of get1(sID) under the key JavelinFiles.names().
			String sKeyPref = JavelinGlobal.calcDigest(get1(sID));

			editor.putString(JavelinFiles.names(), sKeyPref);
			// commit writes synchronously, so the value is saved before this method returns.
			editor.commit();
		}
		catch(Exception ex)
		{
			bResult = false;
		}

		return bResult;
	}
	
	/**
	 * Joins the ID with Build.MANUFACTURER and MODEL, then repeats it, e.g. "JAVx" with M and N
	 * gives "JAVx__MN0000JAVx__MN". A change in either Build field makes the stored preference
	 * value stop matching.
	 */
	private String get1(String sID)
	{
		String s = "";
		s = sID + "__" + Build.MANUFACTURER + Build.MODEL;
		s += "0000" + s;
		return(s);
	}
	
	/**
	 * Same pattern with PRODUCT, BOARD and "+++++", e.g. "JAVx__PB+++++JAVx__PB"; this feeds the
	 * internal file's check value.
	 */
	private String get2(String sID)
	{
		String s = "";
		s = sID + "__" + Build.PRODUCT + Build.BOARD;
		s += "+++++" + s;
		return(s);
	}
}

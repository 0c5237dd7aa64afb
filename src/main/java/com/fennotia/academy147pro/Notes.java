/*
 * Keeps notes grouped by page number in a table from page to list, and stores the whole table as
 * one serialized, scrambled blob. save serializes the table, passes the bytes through
 * Encryption.scrambleBufferWithKey with the key from JavelinGlobal and writes them with
 * JavelinFiles. load reads the bytes back, applies the same call with the same key and
 * deserializes them. Every failure path in load leaves an empty table, so a caller can keep using
 * the object after a false return.
 */
package com.fennotia.academy147pro;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class Notes
{
	private Hashtable<Integer, ArrayList<Note>> m_db = new Hashtable<Integer, ArrayList<Note>>();
	
	public Notes()
	{
		
	}
	
	public boolean load(Context context, String sFilename)
	{
		if (!JavelinFiles.fileExists(sFilename))
		{
			m_db = new Hashtable<Integer, ArrayList<Note>>();
			return false;
		}
		
        StringBuilder error = new StringBuilder();
        byte[] bytes = JavelinFiles.readBinary(sFilename, error);
        
        if (bytes == null)
        {
        	m_db = new Hashtable<Integer, ArrayList<Note>>();
            return false;
        }
        
        bytes = Encryption.scrambleBufferWithKey(bytes, JavelinGlobal.getKey(context));
	
		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			ObjectInputStream    ois = new ObjectInputStream(bis);
			
			m_db = (Hashtable<Integer, ArrayList<Note>>)ois.readObject();
			
			doTest();
			
			ois.close();
			bis.close();
			
			return true;
		}
		catch (Exception ex)
		{
			m_db = new Hashtable<Integer, ArrayList<Note>>();
			
			return false;
		}
	}
	
	/**
	 * Walks every stored value through getAllNotes, so a deserialized table whose contents are not
	 * lists of notes fails here, inside load's try, and is reset to empty.
	 */
	private void doTest()
	{
		getAllNotes();
	}
	
	public boolean save(Context context, String sFilename)
	{
		try 
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream    oos = new ObjectOutputStream(bos);
			
			oos.writeObject(m_db);
			oos.flush();
			bos.flush();
			
			byte[] buffer = Encryption.scrambleBufferWithKey(bos.toByteArray(), JavelinGlobal.getKey(context));
			
			oos.close();
			bos.close();
			
			JavelinFiles.write(buffer, sFilename);
			
			return true;
		} 
		catch (IOException ex) 
		{
			// Only an IOException from the streams leads to false; the outcome of
			// JavelinFiles.write does not affect the return value.
			return false;
		}
	}
	
	/**
	 * Returns true only when a list was already stored for this page and has now been replaced; a
	 * Hashtable rejects a null list with a NullPointerException.
	 */
	public boolean putNotes(int nPage, ArrayList<Note> alNotes)
	{
		ArrayList<Note> alReturn = m_db.put(nPage, alNotes);
		
		if (alReturn != null)
		{
			return true;
		}
		
		return false;
	}
	
	public boolean removeNotesOnPage(int nPage)
	{
		ArrayList<Note> alReturn = m_db.remove(nPage);
		
		if (alReturn != null)
		{
			return true;
		}
		
		return false;
	}
	
	public void removeAll()
	{
		m_db.clear();
	}
	
	/**
	 * Flattens all pages into one array; the order follows Hashtable iteration, not page number.
	 */
	public Note[] getAllNotes()
	{
		Vector<Note> vec = new Vector<Note>();
		
		for (Iterator<ArrayList<Note>> it = m_db.values().iterator(); it.hasNext(); )
		{
			ArrayList<Note> notes = it.next();
			
			if (notes != null)
			{
				for (int i = 0; i < notes.size(); i++)
				{
					vec.add(notes.get(i));
				}
			}
		}
		
		return vec.toArray(new Note[0]);
	}
}

/*
 * Keeps an ordered list of document entries, newest first, saved with Java serialization to a file
 * in the document home directory. Entries are paths that may carry a "///" suffix. indexOf can
 * treat entries with the same path before "///" as one document, which lets addFile, removeFile
 * and renameFile replace or drop an entry whatever suffix it holds. Only renameFile writes to disk
 * by itself; after addFile, removeFile or removeAll a caller must call flush for the change to
 * last. A failed load leaves the empty list made in the constructor.
 */
package com.fennotia.academy147pro;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class RecentDocuments
    {
    private ArrayList<String> m_files;
    private String m_sFileName;

    /**
     * The file path is the document home directory joined with sBaseName; if the file is missing
     * or unreadable the list simply starts empty.
     */
    RecentDocuments( String sBaseName )
        {
        m_files = new ArrayList<String>();
        m_sFileName = "";

        String sFullRecent = JavelinFiles.getDocumentHomeDirectoryName() + "/" + sBaseName;

        load(sFullRecent);

        m_sFileName = sFullRecent;
        }

    private boolean load( String sFullName )
        {
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        boolean bResult = false;

        try
            {
            fis = new FileInputStream(sFullName);
            ois = new ObjectInputStream(fis);

            // If reading or the cast fails, the exception is swallowed, m_files keeps its previous
            // value and false is returned.
            m_files = (ArrayList<String>) ois.readObject();
            bResult = true;
            }
        catch(Exception e){}
        finally{
            try
                {
                // Closing the object stream also closes the file stream under it, so the file
                // stream is closed directly only when the object stream was never made.
                if (ois != null) ois.close();
                else if (fis != null) fis.close();
                }
            catch(Exception e){}
            }

        return bResult;
        }

    private boolean save( String sFullName )
        {
        ObjectOutputStream oos = null;
        boolean bResult = false;

        try
            {
            FileOutputStream fos = new FileOutputStream(sFullName);
            oos = new ObjectOutputStream(fos);

            oos.writeObject( m_files);

            bResult = true;
            }
        catch(Exception e){}
        finally{
            try
                {
                if (oos != null) oos.close();
                }
            catch(Exception e){}
            }

        return bResult;
        }

    /**
     * Without "///" an exact match is required. With it, the first entry with the same path part
     * matches whatever its suffix.
     */
    public int indexOf( String sOldFile )
        {
        int n = sOldFile.indexOf("///");
        if (n == -1)
            {
            return m_files.indexOf( sOldFile );
            }

        // match on the part before the "///" suffix
        String sMatch = sOldFile.substring(0, n);

        // Example: looking up "/a.pdf///0" matches a stored "/a.pdf///12" but not
        // "/a.pdf.bak///0", because the "///" after the path is part of the prefix.
        for( int i=0; i < m_files.size(); i++ )
            { if (m_files.get(i).startsWith(sMatch + "///")) return i; }

        return -1;
        }

    public int removeFile( String sOldFile )
        {
        // Appending "///0" forces the suffix-insensitive match, so this path is removed whatever
        // suffix it was stored with; only the first match goes, and the remaining count is
        // returned.
        sOldFile += "///0";
        int n = indexOf(sOldFile);

        if (n >= 0)
            m_files.remove( n );

        return m_files.size();
        }


    /**
     * The new name keeps the old suffix, or gets "///0" if there was none. The entry is found as in
     * indexOf, whatever its stored suffix; when none is found, the new name is appended at the
     * end instead. Saves straight away.
     */
    public void renameFile( String sOldFile, String sNewFileName )
        {
        String sNewFull;
        String sOldBase;

        String sSuffix = "///0";
        int n = sOldFile.indexOf("///");

        // Example: renaming "/a.pdf///5" to "/b.pdf" stores "/b.pdf///5", while renaming "/a.pdf"
        // stores "/b.pdf///0".
        if (n != -1) sSuffix = sOldFile.substring(n);
        else sOldFile += sSuffix;

        int nIndex = indexOf( sOldFile );

        if (nIndex != -1)
            {
            sNewFull = sNewFileName + sSuffix;
            sOldBase = m_files.set(nIndex, sNewFull);
            }
        else
            {
            sNewFull = sNewFileName + sSuffix;
            // An unknown entry is appended at the end rather than the front, so the rename does
            // not make it the newest entry.
            m_files.add( sNewFull );
            }

        flush();
        }

    public void removeAll()
        {
        if (m_files != null) m_files.clear();
        }

    public int addFile(String sNewEntry)
        {
        // Any earlier entry for the same document moves to the front. If sNewEntry has no "///",
        // only an exact duplicate is removed before the insert.
        int n  = indexOf(sNewEntry);
        if (n >= 0)
            {
            m_files.remove( n );
            }

        m_files.add(0, sNewEntry);

        return m_files.size();
        }

    public int size()
        {
        return m_files.size();
        }

    public String[] getFilesArray()
        {

        // The result is a new array, so callers can change it without touching the stored list.
        Object[] objs = m_files.toArray();
        String[] result = new String[objs.length];

        for( int i=0; i < objs.length; i++ )
            result[i] = (String)objs[i];

        return result;
        }

    /**
     * Returns the live list, so a caller's changes alter what flush later writes.
     */
    public List<String> getFilesList(){ return m_files;}

    public void flush()
        {
        save( m_sFileName );
        }

    public String getFile( String sStartWith )
        {
        // Returns the first entry in list order that starts with sStartWith, or "" when none does
        // or the list is null.
        if (m_files != null)
            {
            for( int i=0; i < m_files.size(); i++ )
                {
                String sBase = m_files.get(i);
                if (sBase.startsWith(sStartWith) )
                    return sBase;
                }
            }

        return "";
        }

    public void printAll()
        {
        if (m_files != null)
            {
            for( int i=0; i < m_files.size(); i++ )
                {
                String sBase = m_files.get(i);
                }
            }
        }
    }

/*
 * Stores a document's bookmarks as a Java-serialized Hashtable<Integer, String> in a side file
 * named after the document plus ".nfo". load and getBookmarks return an empty table, never null,
 * when that file is missing, unreadable or cannot be deserialized. save writes the table through
 * JavelinFiles.write, or deletes the side file when given null.
 */
package com.fennotia.academy147pro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

public class JavelinBM {

    public static Hashtable<Integer, String> getBookmarks(String sDocName)
    {
        return(load(sDocName));
    }

    public static Hashtable<Integer, String> load(String sDocName)
    {
        // e.g. "/books/a.pdf" reads "/books/a.pdf.nfo".
        String sName = sDocName + ".nfo";

        if(!JavelinFiles.fileExists(sName))
            return(new Hashtable<Integer, String>());

        StringBuilder sb = new StringBuilder();
        byte[] bytes = JavelinFiles.readBinary(sName, sb);
        if(bytes == null)
            return(new Hashtable<Integer, String>());
        Hashtable<Integer, String> h = null;

        try
        {
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bis);
            // An unchecked cast: a file holding some other serialized type throws
            // ClassCastException here, which the catch below turns into an empty table.
            h = (Hashtable<Integer, String>) ois.readObject();

            ois.close();
            bis.close();
        }
        catch(Exception e)
        {
            // failed to generate the hashtable...
            h =	new Hashtable<Integer, String>();
        }

        return(h);
    }

    public static boolean save(String sFileName, Hashtable<Integer, String> h)
    {
        String sName = sFileName + ".nfo";

        // Null means no bookmarks, so the file is removed; true is returned whatever delete
        // reports.
        if(h == null)
        {
            (new File(sName)).delete();
            return true;
        }
        else
        {
            try
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(h);
                oos.flush();
                bos.flush();
                // Bytes are taken after flushing so the whole serialized stream is included.
                byte[] bytes = bos.toByteArray();
                oos.close();
                bos.close();
                // Returns true once the bytes are handed to JavelinFiles.write; false comes only
                // from an IOException during serialization.
                JavelinFiles.write(bytes, sName);
                return true;
            }
            catch (IOException ex)
            {
            }
        }

        return false;
    }
}

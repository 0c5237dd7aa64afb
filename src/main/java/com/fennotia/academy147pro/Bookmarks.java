/*
 * Keeps page bookmarks for each document in a single bookmark database file, bookmarks.db, under
 * JavelinFiles.getDocumentHomeDirectoryName(). Every public operation goes through open(), which
 * shares one static BMDatabase and returns null when it cannot be opened or created; the
 * operations then return null or false. Each one opens a record for the given document file, works
 * on its items by index, and closes the record before returning.
 */
package com.fennotia.academy147pro;

import com.radaee.pdf.BMDatabase;

import java.util.Hashtable;

public class Bookmarks
{
    public static final String FILE_NAME = JavelinFiles.getDocumentHomeDirectoryName() + "/bookmarks.db";

    /**
     * Shared by all callers; null means it is not yet opened, has been closed, or the last open
     * failed.
     */
    private static BMDatabase m_db = null;

    private static BMDatabase open()
    {
        if (m_db == null)
        {
            m_db = new BMDatabase();
            if (!m_db.OpenOrCreate(FILE_NAME))
            {
                // Dropping the failed handle makes the next call try to open the file again.
                m_db = null;
            }
        }
        return m_db;
    }

    public static void close()
    {
        if (m_db != null)
        {
            m_db.Close();
        }
        // Cleared even when already null, so the next open() reopens the file.
        m_db = null;
    }

    public static Hashtable<Integer, String> getBookmarks(String sFile)
    {
        BMDatabase db = open();
        if (db != null)
        {
            Hashtable<Integer, String> table = new Hashtable<Integer, String>();

            long rec = db.RecOpen(sFile);
            int idx, count = db.RecGetCount(rec);

            for (idx = 0; idx < count; idx++)
            {
                String name = db.RecItemGetName(rec, idx);
                int page = db.RecItemGetPage(rec, idx);
                // Keyed by page, so if two items share a page, the name at the later index wins.
                table.put(page, name);
            }
            db.RecClose(rec);

            return table;
        }

        // null, not an empty table, means the database could not be opened.
        return null;
    }

    public static boolean add(String sFile, String name, int nPage)
    {
        // Removes at most one earlier bookmark on the same page before the insert, so the new name
        // replaces it.
        deletePage(sFile, nPage);

        BMDatabase db = open();
        if (db != null)
        {
            db.RecClose(db.RecOpen(sFile));
            long rec = db.RecOpen(sFile);
            boolean res = db.RecItemInsert(rec, name, nPage);
            db.RecClose(rec);
            return res;
        }
        return false;
    }

    public static boolean deleteName(String sFile, String name)
    {
        BMDatabase db = open();
        if (db != null)
        {
            long rec = db.RecOpen(sFile);
            int idx, count = db.RecGetCount(rec);
            for (idx = 0; idx < count; idx++)
            {
                String n = db.RecItemGetName(rec, idx);
                // Only the first item with a matching name is removed, and a null name never
                // matches.
                if (n.equals(name))
                {
                    db.RecItemRemove(rec, idx);
                    db.RecClose(rec);
                    return true;
                }
            }
            db.RecClose(rec);
        }
        return false;
    }

    public static boolean deletePage(String sFile, int nPage)
    {
        BMDatabase db = open();
        if (db != null)
        {
            long rec = db.RecOpen(sFile);
            int idx, count = db.RecGetCount(rec);
            for (idx = 0; idx < count; idx++)
            {
                int page = db.RecItemGetPage(rec, idx);
                if (nPage == page)
                {
                    // The removal is first tried through a second handle on the same file; if that
                    // reports failure, it is retried through the scanning handle.
                    long r = db.RecOpen(sFile);
                    boolean res = db.RecItemRemove(r, idx);
                    db.RecClose(r);
                    if (!res)
                    {
                        db.RecItemRemove(rec, idx);
                    }
                    db.RecClose(rec);
                    // true means a matching page was found, whatever the removal calls returned.
                    return true;
                }
            }
            db.RecClose(rec);
        }
        return false;
    }

}

/*
 * Appends timestamped text lines to logfile.txt in the document home directory. When the file's
 * last-modified month differs from the current month, the file is first renamed to a
 * logfile<year>_<month>.txt archive. writeLine formats and filters repeated messages, then hands
 * them to write, which does the rotation and append under a static lock. writeLineX instead goes
 * through the java.util.logging root logger with a FileHandler on the same path. The file-writing
 * methods catch and drop exceptions, so callers never see I/O failures.
 */
package com.fennotia.academy147pro;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class JavelinLogger {

    /**
     * An empty name gives the root logger, so a handler added here also receives records from
     * every other logger in the process.
     */
    private static Logger m_logger = Logger.getLogger("");
    private static FileHandler fileTxt;

    private static ReentrantLock m_lock = new ReentrantLock();
    private static Condition m_condition = m_lock.newCondition();

    private static String m_sLastMessage = "";
    /**
     * A start time near the epoch makes the first message look very old, so it is never skipped as
     * a repeat.
     */
    private static Date m_dtLastTime = new Date(12345L);
    private static SimpleDateFormat m_sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");

    private static final String FILE_NAME = "/logfile.txt";

    public static String getLogFilename() {
        return JavelinFiles.getDocumentHomeDirectoryName()+FILE_NAME;
    }

    public static void writeLineX(String s) {
        // Resetting INFO on each call overrides any level set for the root logger elsewhere.
        m_logger.setLevel(Level.INFO);
        try {
            final String fileName = getLogFilename();
            File f = new File(fileName);
            boolean bOpen = true;
            if (f.exists()) {
                final Date dtModified = new Date(f.lastModified());
                final Date dtNow = new Date();
                // Only the month is compared, not the year. A new FileHandler replaces this
                // process's one when the file was absent or was just archived; the first call
                // in a process attaches one that appends to the current file.
                if (dtModified.getMonth() == dtNow.getMonth()
                        )
                    bOpen = false;
                else {
                    // getYear counts from 1900 and getMonth from 0, so month index 2 becomes _3,
                    // with no zero padding.
                    final String archiveFilename = JavelinFiles.getDocumentHomeDirectoryName() + "/logfile" + (dtModified.getYear() + 1900) + "_" + (dtModified.getMonth() + 1) + ".txt";
                    f.renameTo(new File(archiveFilename));
                }
            }
            //open new file
            if (bOpen || fileTxt == null) {
                if (fileTxt != null) {
                    m_logger.removeHandler(fileTxt);
                    fileTxt.close();
                }
                // The true argument appends, so an existing current-month file keeps its earlier
                // lines.
                fileTxt = new FileHandler(fileName, true);
                m_logger.addHandler(fileTxt);
            }
            m_logger.info(s);
        } catch (Exception e) {
        }
    }

    public static void writeLine(Class<?> clazz, final String msg) {
        // Uses the default-locale date format instead of m_sdf and applies no repeat filter.
        String s = new Date().toLocaleString() + "> " + msg + "\r\n";
        write(s);
    }

    public static synchronized void writeLine(final String msg) {
        Date dtNow = new Date();
        // A repeat of the last message after 19 seconds is dropped, while after 20 seconds it is
        // written. The timestamp is not updated on a skip, so the window counts from the last
        // written copy.
        long lSeconds = (dtNow.getTime() - m_dtLastTime.getTime())/1000;
        // skip a repeated message within 20 seconds
        if( m_sLastMessage.equals(msg) && lSeconds<20 )
            return;
        String s = m_sdf.format(dtNow) + "> " + msg + "\r\n";
        write(s);
        m_dtLastTime = dtNow;
        m_sLastMessage = msg;
    }

    public static void write(final String str) {
        try {
            // The lock serializes rotation and append across threads, and signalAll afterwards
            // wakes any threads waiting on m_condition.
            m_lock.lock();
            final String fileName = getLogFilename();
            File f = new File(fileName);
            Date dtNow = new Date();
            if (f.exists()) {
                Date dtModified = new Date(f.lastModified());
                if (dtModified.getMonth() == dtNow.getMonth()
                    )
                    ;
                else {
                    final String archiveFilename = JavelinFiles.getDocumentHomeDirectoryName() + "/logfile" + (dtModified.getYear() + 1900) + "_" + (dtModified.getMonth() + 1) + ".txt";
                    f.renameTo(new File(archiveFilename));
                }
            }

            // Append mode reopens the existing file, or creates a new one when rotation has just
            // moved it away.
            FileWriter out = new FileWriter(fileName, true);
            out.append(str);
            out.close();
            m_condition.signalAll();
        } catch (Exception e) {
        } finally {
            m_lock.unlock();
        }
    }

    /**
     * Overwrites the given file with the raw bytes; this is separate from the log file and not
     * covered by the lock.
     */
    public static void write(byte[] data, String filename) {

        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(filename));
            os.write(data);
        } catch (Exception e) {
        } finally {
            try {
                // If the FileOutputStream could not be opened, os is still null and the exception
                // from close is caught here.
                os.close();
            } catch (Exception ee) {
            }
        }
    }
}

/*
 * Keeps per-document counters in a TreeMap keyed by document ID. The map is saved as a serialized
 * object passed through Encryption.scrambleBufferWithKey and written to a primary file and to a
 * backup copy in the document home directory. Each public call loads the whole map, changes it and
 * saves it back, so nothing is cached between calls. A loaded map is accepted only if the digest
 * kept in private app storage matches one recomputed from the map, or equals the device pseudo ID.
 * Otherwise the backup is tried, and if that also fails an empty map is used.
 */
package com.fennotia.academy147pro;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class DocumentDB_New {
    /**
     * FILENAME is the digest file in the app's private storage, opened through openFileOutput and
     * openFileInput. BACKUP sits beside the primary file in the document home directory.
     */
    private static final String FILENAME = "DB_hash_codex",BACKUP = "dbbackup.bin";
    private static final String LOG_FILE = "DBLog.txt";
    private static final boolean DEBUG=false;
	/**
	 * Returns null when the document ID has no entry.
	 */
	public static DocumentCounters getCounters(Context context, long docID)
	{
		TreeMap<Long,DocumentCounters> map=load(context,"Doc_DB.bin");
		if (map!=null)
			return (DocumentCounters)map.get(docID);
		
		return null;
	}
	
	/**
	 * Returns true only when an entry for docID already existed and was replaced; a first insert
	 * returns false. counters must not be null, because its toString is called for the log line
	 * before saving.
	 */
	public static boolean    putCounters(Context context,long docID,DocumentCounters counters)
	{
		TreeMap<Long,DocumentCounters> map=load(context,"Doc_DB.bin");
		if (map!=null)
		{
			DocumentCounters dc=map.put(docID, counters);
			writeLog(LOG_FILE,String.format("DocID: %d %s\n",docID,counters.toString()));
			save(context,map,"Doc_DB.bin");
			
			return (dc!=null);
		}
		
		return false;
	}
	
    /**
     * Saves even when nothing was removed, and returns whether an entry for docID existed.
     */
    public static boolean removeItem(Context context, long docID)
    {
        TreeMap<Long,DocumentCounters> map=load(context,"Doc_DB.bin");
        if (map!=null)
        {
            DocumentCounters c=map.remove(docID);
            save(context,map,"Doc_DB.bin");

            return (c!=null);
        }

        return false;
    }
    
    /**
     * Saving the cleared map also rewrites the digest and the backup, so the next load sees the
     * empty state rather than restoring old data.
     */
    public static void        removeAll(Context context)
    {
        TreeMap<Long,DocumentCounters> map=load(context, "Doc_DB.bin");
        if (map!=null)
        {
            map.clear();

            save(context,map,"Doc_DB.bin");
        }
    }
	
	/**
	 * Concatenates one piece per entry in ascending key order, so the digest does not depend on
	 * insertion order. For key 7 with open 3, page 10, print 1 and code X the piece is
	 * {7[3][10][1]/X}. Any change to a counter or code changes the string and therefore the
	 * digest.
	 */
	private static String getHashCode(TreeMap<Long,DocumentCounters> map)
	{
		String hashString="";
		
		Set<Entry<Long,DocumentCounters>> set = map.entrySet();
		Iterator<Entry<Long,DocumentCounters>> i = set.iterator();
        while(i.hasNext())
        {
        	Map.Entry<Long,DocumentCounters> t=(Map.Entry<Long,DocumentCounters>)i.next();
        	DocumentCounters dc=t.getValue();
        	String numeric=String.format("{%d[%d][%d][%d]/%s}", t.getKey(),dc.getOpenCounter(),dc.getPageCounter(),dc.getPrintCounter(),dc.getCode() );
        	hashString+=numeric;
        }
        
        return JavelinGlobal.getMD( hashString );
	}
	
    private static TreeMap<Long,DocumentCounters> load(Context context,String fileName)
    {
    	String file=JavelinFiles.getDocumentHomeDirectoryName()+"/"+fileName;

    	SimpleDateFormat format=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    	Date date=new Date();
    	String message="Loading DocumentDB_New from file:" + file + "\n";
    	
    	// A missing primary file goes straight to the backup path.
    	if (!JavelinFiles.fileExists(file))
    	{
    		writeLog(LOG_FILE,message + "DocumentDB_New doesn't exist! Will try with backup.\n");
    		return loadFromBackup(context,fileName);
    	}
    	
    	writeLog(LOG_FILE, message);

        writeLog(LOG_FILE, "DocumentDB_New successfully loaded");

    	StringBuilder sb=new StringBuilder();
    	byte buff[]=JavelinFiles.readBinary( file, sb);
        if (buff == null) {
            writeLog(LOG_FILE, "Encryption returned error: " + sb.toString() + ". Will try with backup...\n");
            return loadFromBackup(context, fileName);
        }

    	// The same scrambling call and key that save applies are applied again here to recover the
    	// serialized bytes. If the key differs, deserialization fails and the catch below falls
    	// back to the backup.
    	byte buff2[]=Encryption.scrambleBufferWithKey(buff, JavelinGlobal.getKey_New(context));
    	try {
             ByteArrayInputStream bais = new ByteArrayInputStream( buff2 );
             ObjectInputStream in = new ObjectInputStream( bais );
             TreeMap<Long, DocumentCounters> countersDB = (TreeMap<Long, DocumentCounters>) in.readObject();
             in.close();

             // readHashCode returns the device pseudo ID when the digest file cannot be read. That
             // is why a second comparison against that ID follows: with no digest file, the map is
             // still accepted.
             String currentHash=readHashCode(context);
             String databaseHashCode=getHashCode(countersDB);

             writeLog(LOG_FILE,"Hash From File: "+currentHash);
             writeLog(LOG_FILE,"Hash From DB  : "+databaseHashCode);
             if (currentHash.equals(databaseHashCode)==false)
             {
                 writeLog(LOG_FILE, "Hashes don't match");

                 writeLog(LOG_FILE, "Using deviceID: " + JavelinGlobal.getUniquePsuedoID(context));
                 if (currentHash.equals(JavelinGlobal.getUniquePsuedoID(context))==false) {

                     writeLog(LOG_FILE, "Still mismatch. Will try with backup.");

                     return loadFromBackup(context, fileName);
                 }
             }
             writeLog(LOG_FILE,"Hashes OK!");

             return countersDB;
        }
        catch(Exception e)
        {
            // A failure in reading, casting or hashing the map lands here, including a null map
            // reaching getHashCode, and defers to the backup.
            String log="ERROR:\n"+e.toString();
            log+="\n\n";
            writeLog(LOG_FILE, log + "Unable to decrypt. Will try with backup\n");


            return loadFromBackup(context,fileName);
        }
    }

    /**
     * Applies the same decode and digest checks as load, but to the backup file. Every failure
     * returns a new empty map rather than null, so a caller that then saves writes that empty map
     * to both files.
     */
    private static TreeMap<Long,DocumentCounters> loadFromBackup(Context context,String fileName)
    {
        String file=JavelinFiles.getDocumentHomeDirectoryName()+"/"+BACKUP;

        SimpleDateFormat format=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date=new Date();
        String message="Loading BACKUP DocumentDB from file:" + file + "\n";

        if (!JavelinFiles.fileExists(file))
        {
            writeLog(LOG_FILE,message + "DocumentDB doesn't exist!\n");
            return new TreeMap<Long,DocumentCounters>();
        }

        writeLog(LOG_FILE, message);

        writeLog(LOG_FILE, "BACKUP DocumentDB successfully loaded");

        StringBuilder sb=new StringBuilder();
        byte buff[]=JavelinFiles.readBinary( file, sb);
        if (buff==null)
        {
            writeLog(LOG_FILE,"Encryption returned error: "+sb.toString() +"\n");

            return new TreeMap<Long,DocumentCounters>();
        }

        byte buff2[]=Encryption.scrambleBufferWithKey(buff, JavelinGlobal.getKey_New(context));
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream( buff2 );
            ObjectInputStream in = new ObjectInputStream( bais );
            TreeMap<Long, DocumentCounters> countersDB = (TreeMap<Long, DocumentCounters>) in.readObject();
            try {
                in.close();
            } catch (Exception e) {
            }

            String currentHash=readHashCode(context);
            String databaseHashCode=getHashCode(countersDB);

            writeLog(LOG_FILE,"Hash From File: "+currentHash);
            writeLog(LOG_FILE,"Hash From DB  : "+databaseHashCode);
            if (currentHash.equals(databaseHashCode)==false)
            {
                writeLog(LOG_FILE,"Hashes don't match");
                writeLog(LOG_FILE,"Using deviceID: " + JavelinGlobal.getUniquePsuedoID(context));
                if(currentHash.equals(JavelinGlobal.getUniquePsuedoID(context))==false)
                {

                    writeLog(LOG_FILE, "Still mismatch");
                    writeLog(LOG_FILE, "");
                    return new TreeMap<Long,DocumentCounters>();
                }

            }
            writeLog(LOG_FILE,"Hashes OK! Will use BACKUP file.");

            // After the backup passes its checks, it is copied over the primary file so the next
            // load reads the primary directly.
            JavelinFiles.copyFile(new File(file), new File(JavelinFiles.getDocumentHomeDirectoryName()+"/"+fileName));
            return countersDB;
        }
        catch(Exception e)
        {
            String log="ERROR:\n"+e.toString();
            log+="\n\n";
            writeLog(LOG_FILE,log+"Unable to decrypt. Will allocate new Database\n");

            return new TreeMap<Long,DocumentCounters>();
        }
    }

    /**
     * Serializes the whole map, scrambles it once, and writes the same bytes to the primary file
     * and the backup, with the digest written in between. An exception at any step returns false,
     * and the steps already done are not undone.
     */
    private static boolean save(Context context,TreeMap<Long,DocumentCounters> map,String fileName)
    {
            String file=JavelinFiles.getDocumentHomeDirectoryName()+"/"+fileName;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(baos);
            out.writeObject(map);
            // Flushing the object stream pushes every serialized byte into baos before toByteArray
            // takes the buffer.
            out.flush();
            baos.flush();

            byte buff[] = Encryption.scrambleBufferWithKey(baos.toByteArray(), JavelinGlobal.getKey_New(context));
            out.close();

            JavelinFiles.write(buff, file);

            writeHashCode(context,map);

            //Write Backup
            JavelinFiles.write( buff,JavelinFiles.getDocumentHomeDirectoryName()+"/"+BACKUP );

            return true;
            }
            catch(Exception e)
            {
                writeLog(LOG_FILE,"ERROR while saving document DB!");
                writeLog(LOG_FILE,e.toString());
            }

        return false;
    }

    /**
     * Copies one file to another within the document home directory, logging a failure instead of
     * throwing it.
     */
    private static void writeBackup(Context context,String src,String dest)
    {
        String from=JavelinFiles.getDocumentHomeDirectoryName()+"/"+src;
        String to=JavelinFiles.getDocumentHomeDirectoryName()+"/"+dest;
        try {
            JavelinFiles.copyFile(new File(from), new File(to));
            writeLog(LOG_FILE,"Backed up to "+to);
        }
        catch(Exception e)
        {
            writeLog(LOG_FILE,"BACKUP ERROR: "+e.toString());
        }
    }

    /**
     * Overwrites the digest file in private mode. Exceptions are swallowed, so save still returns
     * true when the digest could not be written.
     */
    private static void writeHashCode(Context context,TreeMap<Long,DocumentCounters> map)
    {
        String logRet="";
        try {
            FileOutputStream fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
            String hashCode=getHashCode(map);

            logRet += "Saved Hash: " + hashCode + "\n";

            fos.write(hashCode.getBytes());
            fos.close();
            logRet+="OK\n";
        }
        catch (Exception e) {
        }
        finally
        {
            writeLog(LOG_FILE,logRet);
        }
    }

    /**
     * Reads at most 1024 bytes in a single read and decodes them as UTF-8. An empty file yields an
     * empty string, while any exception, such as a missing file, yields the device pseudo ID.
     */
    private static String readHashCode(Context context)
    {
        try {
            FileInputStream inputStream = context.openFileInput(FILENAME);
            byte buff[]=new byte[1024];
            int len=inputStream.read(buff);
            if (len>0) {
                return new String(buff,0,len,"UTF-8");
            }

            return "";
        } catch (Exception e) {
            String message=e.getLocalizedMessage();
            message=e.toString();
            message=e.getMessage();
            return JavelinGlobal.getUniquePsuedoID(context);
        }
    }

    private static void doTest()
    {

    }


    private static void writeLog(String name,String log)
	{
	}
}
